/*
 * Drives the finance plugins through the Dart executor and checks both the Dart replies and the
 * requests FinanceService recorded. start() must run before any finance call, because the calls
 * need the service URLs in ConfigStore. FinanceService.ACCOUNTS and REQUESTS are static. Only the
 * exchange test clears ACCOUNTS, and lastRequest searches REQUESTS newest-first so that older
 * entries do not answer for the current call. Replies are compared as their full text, so field
 * order in the JSON matters.
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;
import p.a.serviceinfo.ConfigStore;
import standin.server.FinanceService;

@RunWith(RobolectricTestRunner.class)
public class FinanceTest {
    /**
     * One parameter set serves all three purchase kinds. The order-create assertion shows its
     * camelCase keys reaching the server as snake_case fields, with googleSkuId nested as
     * google_detail.product_id.
     */
    private static final String PAY = "{\"googleSkuId\":\"sku_1\",\"money\":99,\"buzId\":\"b\",\"chargeId\":\"c1\",\"confId\":\"conf\",\"currencyType\":\"USD\",\"coinKind\":\"gold\"}";

    /**
     * Auth goes on first, then nvwa_serviceinfo is pointed at the local server.
     */
    private static DartExecutor start() throws Exception {
        DartExecutor dart = Dart.startApp();
        Dart.call(dart, "luban_launcher", "setAuthStatus", true);
        Dart.call(dart, "nvwa_serviceinfo", "init", Dart.fromJson("{\"baseUrl\":\"http://127.0.0.1:18080/serviceinfo/production\"}"));
        // Waits for the coin-record URL for at most 200 rounds of Dart.idle(25). If it never
        // comes, the later asserts fail instead of the test hanging.
        for (int i = 0; i < 200 && ConfigStore.getInstance().getUrl("FINANCECENTER_COIN_RECORD_LIST").isEmpty(); i++) {
            Dart.idle(25);
        }
        return dart;
    }

    private static String call(DartExecutor dart, String channel, String method, String json) {
        // A null json sends a null argument, which isSupport needs. The reply comes back as text
        // such as "success true".
        return Dart.call(dart, channel, method, json == null ? null : Dart.fromJson(json)).toString();
    }

    /**
     * Returns the newest recorded request whose "path" equals path, or null when none does. The
     * purchase test uses the null to show that no ACK was sent.
     */
    private static JsonObject lastRequest(String path) {
        for (int i = FinanceService.REQUESTS.size() - 1; i >= 0; i--) {
            if (FinanceService.REQUESTS.get(i).get("path").getAsString().equals(path)) {
                return FinanceService.REQUESTS.get(i);
            }
        }
        return null;
    }

    @Test
    public void exchangeMovesCoinsAndTheBalanceAndHistoryShowIt() throws Exception {
        // Resets the balances and grants 100 gold, so exchanging 30 leaves 70 gold and 30 diamond.
        FinanceService.ACCOUNTS.clear();
        FinanceService.credit("", "gold", 100, "grant");
        DartExecutor dart = start();
        assertEquals("success {\"dm_error\":0}", call(dart, "nvwa_finance_core", "init", "{}"));
        String exchanged = call(dart, "nvwa_finance_core", "exchangeCurrency", "{\"from_kind\":\"gold\",\"to_kind\":\"diamond\",\"num\":30,\"extra\":\"x\"}");
        assertEquals(exchanged, true, exchanged.contains("\"gold\":70") && exchanged.contains("\"dm_error\":0"));
        assertEquals("success {\"data\":{\"coin_list\":[{\"coin_kind\":\"gold\",\"coin_name\":\"gold\",\"num\":70},"
                + "{\"coin_kind\":\"diamond\",\"coin_name\":\"diamond\",\"num\":30}]},\"dm_error\":0}",
                call(dart, "nvwa_finance_core", "fetchAccountInfo", "{}"));
        // A page_size of 1 returns only the newest gold record: the -30 exchange with its extra
        // "x". has_more is true because the +100 grant is still behind it.
        String page = call(dart, "nvwa_finance_core", "fetchCurrencyHistoryRecord", "{\"coin_kind\":\"gold\",\"page_size\":1}");
        assertEquals(page, true, page.contains("\"num\":-30") && page.contains("\"extra\":\"x\"") && page.contains("\"has_more\":true"));
        // page_token "1" skips that record, leaving only the grant of 100, so has_more turns
        // false.
        String next = call(dart, "nvwa_finance_core", "fetchCurrencyHistoryRecord", "{\"coin_kind\":\"gold\",\"page_token\":\"1\",\"page_size\":1}");
        assertEquals(next, true, next.contains("\"num\":100") && next.contains("\"has_more\":false"));
    }

    @Test
    public void aPurchaseCreatesTheServerOrderAndEndsUnpaidWhenTheUserCancels() throws Exception {
        DartExecutor dart = start();
        assertEquals("success {\"dm_error\":0}", call(dart, "nvwa_finance_ext_google", "init", "{}"));
        assertEquals("success true", call(dart, "nvwa_finance_ext_google", "isSupport", null));
        String cancelled = "success {\"error_msg\":\"User canceled the purchase\",\"dm_error\":1}";
        // The cancelled recharge still created the server order first, recorded with type 1.
        assertEquals(cancelled, call(dart, "nvwa_finance_ext_google", "recharge", PAY));
        assertEquals("{\"money\":99,\"google_detail\":{\"product_id\":\"sku_1\"},\"currency_type\":\"USD\",\"conf_id\":\"conf\","
                + "\"charge_id\":\"c1\",\"buz_id\":\"b\",\"manner\":\"google\",\"coin_kind\":\"gold\",\"type\":1,"
                + "\"path\":\"FINANCECENTER_PAYMENT_ORDER_CREATE\"}", lastRequest("FINANCECENTER_PAYMENT_ORDER_CREATE").toString());
        // The one-payment-at-a-time flag is cleared by the failure: the next kinds run, not -100.
        assertEquals(cancelled, call(dart, "nvwa_finance_ext_google", "purchaseOneShotVipPackage", PAY));
        // The one-shot VIP package creates its order with type 2, and the subscription with type
        // 3.
        assertEquals(2, lastRequest("FINANCECENTER_PAYMENT_ORDER_CREATE").get("type").getAsInt());
        assertEquals(cancelled, call(dart, "nvwa_finance_ext_google", "subscribeVip", PAY));
        assertEquals(3, lastRequest("FINANCECENTER_PAYMENT_ORDER_CREATE").get("type").getAsInt());
        // No ORDER_ACK request was recorded, since every payment here ended cancelled.
        assertEquals(null, lastRequest("FINANCECENTER_PAYMENT_ORDER_ACK"));
    }

    @Test
    public void aSecondPaymentWhileOneRunsIsRefused() throws Exception {
        DartExecutor dart = start();
        call(dart, "nvwa_finance_ext_google", "init", "{}");
        java.util.List<Integer> done = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Starts a payment directly through GooglePayManager, with an empty SkuExtended and a
        // Robolectric activity, and leaves it running.
        app.core.pay.google.GooglePayManager.Companion.getInstance().recharge(new app.payment.google.params.SkuExtended(),
                org.robolectric.Robolectric.buildActivity(android.app.Activity.class).get(), new app.pay.callback.PurchaseResultListener() {
                    public void onSuccess(app.pay.model.coin.BalanceResult result) {
                    }

                    public void onFailure(int code, String msg) {
                        done.add(code);
                    }
                });
        // While that payment runs, the Dart recharge is refused with dm_error -100 and a message
        // saying the payment flow has not finished.
        assertEquals("success {\"error_msg\":\"支付流程尚未结束，请勿重复发起支付操作\",\"dm_error\":-100}",
                call(dart, "nvwa_finance_ext_google", "recharge", PAY));
        // Waits up to 400 rounds for the first payment to end. It fails with code 1, the same code
        // the cancels above report.
        for (int i = 0; i < 400 && done.isEmpty(); i++) {
            Dart.idle(25);
        }
        assertEquals("[1]", done.toString());
    }
}
