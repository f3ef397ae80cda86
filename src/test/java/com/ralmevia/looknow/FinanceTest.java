package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;
import p.a.serviceinfo.ConfigStore;
import standin.server.FinanceService;

@RunWith(RobolectricTestRunner.class)
public class FinanceTest {

    private static DartExecutor start() throws Exception {
        DartExecutor dart = Dart.startApp();
        Dart.call(dart, "luban_launcher", "setAuthStatus", true);
        Dart.call(dart, "nvwa_serviceinfo", "init", Dart.fromJson("{\"baseUrl\":\"http://127.0.0.1:18080/serviceinfo/production\"}"));
        for (int i = 0; i < 200 && ConfigStore.getInstance().getUrl("FINANCECENTER_COIN_RECORD_LIST").isEmpty(); i++) {
            Dart.idle(25);
        }
        return dart;
    }

    private static String core(DartExecutor dart, String method, String json) {
        return Dart.call(dart, "nvwa_finance_core", method, json == null ? null : Dart.fromJson(json)).toString();
    }

    @Test
    public void probe() throws Exception {
        DartExecutor dart = start();
        System.out.println(core(dart, "init", "{}"));
        System.out.println(core(dart, "fetchAccountInfo", "{}"));
        System.out.println(core(dart, "exchangeCurrency", "{\"from_kind\":\"gold\",\"to_kind\":\"diamond\",\"num\":30}"));
        System.out.println(core(dart, "fetchCurrencyHistoryRecord", "{\"coin_kind\":\"gold\",\"page_size\":2}"));
        System.out.println(Dart.call(dart, "nvwa_finance_ext_google", "init", Dart.fromJson("{}")));
        System.out.println(Dart.call(dart, "nvwa_finance_ext_google", "isSupport", null));
        System.out.println(Dart.call(dart, "nvwa_finance_ext_google", "recharge", Dart.fromJson("{\"googleSkuId\":\"coin_100\",\"money\":99,\"buzId\":\"b\",\"chargeId\":\"c1\",\"confId\":\"conf\",\"currencyType\":\"USD\",\"coinKind\":\"gold\"}")));
        System.out.println(FinanceService.REQUESTS);
    }
}
