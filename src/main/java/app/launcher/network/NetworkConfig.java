/*
 * Installs the app's OkHttpClient into NetworkManager during init. If none is present it builds
 * one from scratch; if one exists it rebuilds it so it carries the sign interceptor, the metrics
 * listener and the encrypt interceptor last. Both paths normally finish in
 * NetworkClientBuilder.build, which gets the Application and a supplier for the connect-config
 * refresh URL; a client already using HttpDnsResolver skips that step. The NetworkClientBuilder
 * switch starts off at init and is flipped by enable or setEnable.
 */
package app.launcher.network;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import app.base.network.util.AppContextProvider;
import app.encrypt.EncryptInterceptor;
import net.garrobex.NetworkClientBuilder;
import app.httpdns.HttpDnsResolver;
import app.network.NetworkManager;
import app.net.metrics.MetricsEventListener;
import app.network.ssl.SslConfig;
import p.a.serviceinfo.ConfigStore;
import app.sign.SignInterceptor;

public class NetworkConfig {
    public static void enable() {
        setEnable(true);
    }

    public static void initNetwork(final Context context) {
        // Starts disabled; Launcher.start or setAuthStatus turns it on later.
        NetworkClientBuilder.setEnable(false);
        // The interceptors and the redirect checks read the context from here.
        AppContextProvider.setContext(context);

        OkHttpClient protoClient = NetworkManager.getInstance().getOkHttpClient();

        if (protoClient == null) {
            protoClient = createClient(context);
        } else {
            protoClient = wrapClient(protoClient, context);
        }

        NetworkManager.getInstance().setOkHttpClient(protoClient);
    }

    public static void setEnable(boolean enable) {
        NetworkClientBuilder.setEnable(enable);
    }

    private static OkHttpClient createClient(final Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            // Falls back to the files dir when no cache dir is available, so the Cache below still
            // gets a directory.
            cacheDir = context.getFilesDir();
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // OkHttp runs application interceptors in the order added, so signing happens before
        // encryption.
        builder.addInterceptor(new SignInterceptor(context));
        builder.addInterceptor(new EncryptInterceptor());

        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(20, TimeUnit.SECONDS);
        builder.writeTimeout(20, TimeUnit.SECONDS);
        // 10 * 1024 * 1024 bytes is a 10 MiB response cache.
        builder.cache(new Cache(cacheDir.getAbsoluteFile(), 10 * 1024 * 1024));
        builder.sslSocketFactory(SslConfig.sslContext.getSocketFactory(), SslConfig.trustManager);
        builder.eventListenerFactory(MetricsEventListener.FACTORY);
        builder.hostnameVerifier(SslConfig.hostnameVerifier);

        // The cast requires the passed context to be the Application itself; an Activity or other
        // wrapper throws ClassCastException.
        return NetworkClientBuilder.build(
                (Application) context, builder, () -> ConfigStore.getInstance().getUrl("CONNECT_CONFIG_REFRESH"));
    }

    private static OkHttpClient wrapClient(OkHttpClient protoClient, final Context context) {
        boolean hasSignInterceptor = false;

        List<Interceptor> interceptors = protoClient.interceptors();
        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                if (interceptor instanceof SignInterceptor) {
                    hasSignInterceptor = true;
                    break;
                }
            }
        }

        EventListener.Factory factory = protoClient.eventListenerFactory();
        // Compares against the shared FACTORY instance, so only that exact factory counts as
        // present.
        boolean hasListener = MetricsEventListener.FACTORY.equals(factory);

        // Checked before rebuilding; a client already on HttpDnsResolver is built directly,
        // bypassing NetworkClientBuilder.
        boolean hasHttpDns = protoClient.dns() instanceof HttpDnsResolver;
        OkHttpClient.Builder builder = protoClient.newBuilder();

        if (!hasSignInterceptor) {
            builder.addInterceptor(new SignInterceptor(context));
        }

        if (!hasListener) {
            builder.eventListenerFactory(MetricsEventListener.FACTORY);
        }

        // Re-add all interceptors except the encrypt one, which is then appended last
        List<Interceptor> interceptorList = builder.interceptors();
        List<Interceptor> clone = new ArrayList<>(interceptorList);
        // interceptors() is the builder's live list, so clearing it and re-adding from the copy
        // drops nulls and every EncryptInterceptor, then one new EncryptInterceptor goes at the
        // end; [Encrypt, Log, Sign] becomes [Log, Sign, Encrypt].
        interceptorList.clear();

        for (Interceptor interceptor : clone) {
            if (interceptor == null) {
                continue;
            }

            if (interceptor instanceof EncryptInterceptor) {
                continue;
            }

            builder.addInterceptor(interceptor);
        }

        builder.addInterceptor(new EncryptInterceptor());

        if (hasHttpDns) {
            return builder.build();
        }

        return NetworkClientBuilder.build(
                (Application) context, builder, () -> ConfigStore.getInstance().getUrl("CONNECT_CONFIG_REFRESH"));
    }
}
