/*
 * Sends requests through NetworkManager to the /echo endpoint of StandInServer, which replies with
 * what it received as an Echo. The first test checks the query, headers, signature and body that
 * the app's interceptors added. The second test builds its own OkHttpClient to check
 * RetryInterceptor, with a later interceptor that throws RetryException on chosen passes. setUp
 * starts the server, then initialises the atom app env, then NetworkManager, so the signing secret
 * is available before the first request.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.atom.model.AtomSdk;
import app.net.model.RequestConfig;
import app.net.retry.RetryException;
import app.net.retry.RetryInterceptor;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import p.a.t.callback.ResponseCallback;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    /** What the stand-in's /echo saw. */
    public static class Echo {
        String method;
        String query;
        String body;
        Map<String, String> headers;
    }

    /**
     * A reply adds two entries, the trace id and then the Echo; an error adds a single string.
     * reply reads them in that order.
     */
    private final BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
    private final ResponseCallback<Echo> callback = new ResponseCallback<Echo>() {
        @Override
        public void onResponse(String traceId, Headers headers, Echo echo) {
            replies.add(traceId);
            replies.add(echo);
        }

        @Override
        public void onError(int code, String msg, Throwable error) {
            replies.add("error " + code + " " + msg);
        }
    };

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // App key (the package) and secret (the atom token) come from the app's settings.
        AtomSdk.getAppEnv().init(RuntimeEnvironment.getApplication());
        NetworkManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    private Echo reply() throws InterruptedException {
        Object traceId = replies.poll(10, TimeUnit.SECONDS);
        // An error string fails here, because it does not start with trace-. A timeout gives null,
        // which String.valueOf turns into the text null.
        assertEquals(true, String.valueOf(traceId).startsWith("trace-"));
        return (Echo) replies.poll(1, TimeUnit.SECONDS);
    }

    @Test
    public void getAndPostGoThroughTheAppsInterceptorsAndComeBackParsed() throws Exception {
        RequestConfig get = new RequestConfig();
        get.reqUrl = StandInServer.BASE + "/echo/get?a=1";
        NetworkManager.getInstance().getForObject(get, callback);
        Echo echo = reply();
        assertEquals("GET", echo.method);
        // sign_from=android comes after the caller's own query; it is the only query on the POST
        // below.
        assertEquals("a=1&sign_from=android", echo.query);
        // Set by the network interceptor the client builder adds.
        assertEquals("127.0.0.1", echo.headers.get("x-host-ip"));
        // Signed: HMAC-SHA1 with the secret over package + method + time + query (no body).
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(AtomSdk.getAppEnv().config().appSecret().getBytes(), "HmacSHA1"));
        // Recomputed from the echoed timestamp and query: for package p and time t, the signed
        // text is p + "GET" + t + "a=1&sign_from=android".
        byte[] sig = mac.doFinal((pkg + "GET" + echo.headers.get("client-timestamp") + echo.query).getBytes());
        assertEquals("ExampleV1 " + pkg + ":" + Base64.encodeToString(sig, Base64.NO_WRAP), echo.headers.get("authorization"));

        RequestConfig post = new RequestConfig();
        post.reqUrl = StandInServer.BASE + "/echo/post";
        // The JSON build type sends reqBody as a JSON object with a JSON content type.
        post.buildType = NetworkManager.BuildType.JSON;
        post.reqBody = new HashMap<>();
        post.reqBody.put("k", "v");
        NetworkManager.getInstance().postForObject(post, callback);
        echo = reply();
        assertEquals("POST", echo.method);
        assertEquals("sign_from=android", echo.query);
        assertEquals("{\"k\":\"v\"}", echo.body);
        assertEquals("application/json; charset=utf-8", echo.headers.get("content-type"));
    }

    @Test
    public void aRetryableFailureIsRetriedAndAFinalOneReachesTheCaller() throws Exception {
        AtomicInteger passes = new AtomicInteger();
        // RetryInterceptor is added first, so each retry runs the interceptor after it again and
        // increments passes.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new RetryInterceptor())
                .addInterceptor(chain -> {
                    int pass = passes.incrementAndGet();
                    // Pass 1 throws with the first flag true and the call then succeeds on pass 2.
                    // Pass 3 throws with that flag false and the exception reaches execute. The
                    // test expects the first flag to decide whether a retry happens.
                    if (pass == 1 || pass == 3) {
                        throw new RetryException(pass == 1, false, "pass " + pass);
                    }
                    return chain.proceed(chain.request());
                })
                .build();
        Request request = new Request.Builder().url(StandInServer.BASE + "/echo/retry").build();

        assertEquals(200, client.newCall(request).execute().code());
        assertEquals(2, passes.get());
        // The second call begins at pass 3 because both calls share the passes counter.
        RetryException thrown = assertThrows(RetryException.class, () -> client.newCall(request).execute());
        assertEquals("pass 3", thrown.getMessage());
    }
}
