package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import app.atom.model.AtomSdk;
import app.connection2.IpAddressManager;
import app.network.NetworkManager;
import app.sdk.foreground.ForegroundTracker;
import app.timeconfig.TimeConfigManager;
import io.flutter.embedding.engine.dart.DartExecutor;
import p.a.serviceinfo.ConfigStore;
import standin.server.StandInServer;

/** The Dart side of luban_comm for the long-link tests: start-up, service info, init and start. */
final class LubanComm {
    private LubanComm() {
    }

    /** Start-up as the app does it. */
    static DartExecutor startApp() throws Exception {
        // ForegroundTracker, the AtomSdk app env and NetworkManager are initialised with the
        // Robolectric application before the Dart side starts, so its plugins find them ready.
        Application app = RuntimeEnvironment.getApplication();
        ForegroundTracker.getInstance().init(app);
        AtomSdk.getAppEnv().init(app);
        NetworkManager.getInstance().init(app);
        return Dart.startApp();
    }

    static void serviceInfo(DartExecutor dart) {
        // Then waits up to 200 rounds of Dart.idle(25) for CONNECT_CONFIG_REFRESH to have a URL.
        Dart.call(dart, "nvwa_serviceinfo", "init", Dart.fromJson("{\"baseUrl\":\"http://127.0.0.1:18080/serviceinfo/production\"}"));
        for (int i = 0; i < 200 && ConfigStore.getInstance().getUrl("CONNECT_CONFIG_REFRESH").isEmpty(); i++) {
            Dart.idle(25);
        }
    }

    /**
     * In the app's usual order: switched on, the service info, the time config fetched (for
     * HTTP-DNS), then luban_comm init, until the link address is there.
     */
    static DartExecutor init() throws Exception {
        DartExecutor dart = startApp();
        Dart.call(dart, "luban_launcher", "setAuthStatus", true);
        serviceInfo(dart);
        // Waits up to 400 rounds for the time config. If it never loads, luban_comm init still
        // runs, and the assert or address wait below shows the failure.
        for (int i = 0; i < 400 && !TimeConfigManager.getInstance().isConfigLoaded(); i++) {
            Dart.idle(25);
        }
        assertEquals(true, Dart.call(dart, "luban_comm", "init", null).value);
        // The link is usable once IpAddressManager holds at least one tcp address, waited for up
        // to 400 rounds.
        for (int i = 0; i < 400 && IpAddressManager.getIpList("tcp").isEmpty(); i++) {
            Dart.idle(25);
        }
        return dart;
    }

    /** A call of the long-link stand-in's operator (POST /link/CALL), as inke_network post makes it. */
    static JSONObject operator(DartExecutor dart, String call, String body) throws Exception {
        // body is spliced into the JSON as it stands, so it must already be JSON text such as
        // "{}", not a plain string.
        Dart.Reply reply = Dart.call(dart, "inke_network", "post", Dart.fromJson("{\"url\":\"" + StandInServer.BASE
                + "/link/" + call + "\",\"body\":" + body + "}"));
        // A null reply value becomes the text "null", which JSONObject rejects with an exception.
        return new JSONObject(String.valueOf(reply.value));
    }

    static JSONObject start(DartExecutor dart, String uid) throws Exception {
        // The uid travels as a JSON string, so values beyond the int range pass unchanged.
        Dart.Reply reply = Dart.call(dart, "luban_comm", "start", Dart.fromJson("{\"uid\":\"" + uid + "\"}"));
        return new JSONObject(String.valueOf(reply.value));
    }
}
