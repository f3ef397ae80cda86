package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import app.atom.model.AtomSdk;
import app.connection2.IpAddressManager;
import app.network.NetworkManager;
import app.sdk.foreground.ForegroundTracker;
import io.flutter.embedding.engine.dart.DartExecutor;
import p.a.serviceinfo.ConfigStore;

/** The Dart side of luban_comm for the long-link tests: start-up, init and start. */
final class LubanComm {
    private LubanComm() {
    }

    /** Start-up as the app does it, then luban_comm init, until the time config gave the link address. */
    static DartExecutor init() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ForegroundTracker.getInstance().init(app);
        AtomSdk.getAppEnv().init(app);
        NetworkManager.getInstance().init(app);
        DartExecutor dart = Dart.startApp();
        Dart.call(dart, "nvwa_serviceinfo", "init", Dart.fromJson("{\"baseUrl\":\"http://127.0.0.1:18080/serviceinfo/production\"}"));
        for (int i = 0; i < 200 && ConfigStore.getInstance().getUrl("CONNECT_CONFIG_REFRESH").isEmpty(); i++) {
            Dart.idle(25);
        }
        assertEquals(true, Dart.call(dart, "luban_comm", "init", null).value);
        for (int i = 0; i < 400 && IpAddressManager.getIpList("tcp").isEmpty(); i++) {
            Dart.idle(25);
        }
        return dart;
    }

    static JSONObject start(DartExecutor dart, String uid) throws Exception {
        Dart.Reply reply = Dart.call(dart, "luban_comm", "start", Dart.fromJson("{\"uid\":\"" + uid + "\"}"));
        return new JSONObject(String.valueOf(reply.value));
    }
}
