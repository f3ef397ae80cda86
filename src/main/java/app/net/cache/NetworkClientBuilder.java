/*
 * Builds OkHttp clients whose application interceptors end in a fixed order: retry, then signing,
 * then link-or-encrypt, then bridge, with a host-IP network interceptor. buildClient makes a fresh
 * client with timeouts, TLS settings from SslConfig and a disk cache. addInterceptors takes an
 * existing client and rearranges its interceptors, reusing the instances of these types it already
 * holds and creating the ones it lacks. Both paths use the same order, so retry wraps everything
 * after it and signing runs before encryption.
 */
package app.net.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import app.encrypt.EncryptInterceptor;
import app.base.network.util.AppContextProvider;
import app.network.ssl.SslConfig;
import p.a.t.d.bridge.registry.redirect.BridgeInterceptor;
import app.net.hostip.HostIpInterceptor;
import app.net.link.LinkInterceptor;
import app.net.retry.RetryInterceptor;
import app.sign.SignInterceptor;

public class NetworkClientBuilder {

    /**
     * 重新整理拦截器，应用拦截器按以下顺序添加：
     * <p>
     * - RetryInterceptor 负责处理网络请求重试
     * - SignInterceptor
     * - LinkInterceptor Link请求直接放行，否则交给 EncryptInterceptor 处理
     * - BridgeInterceptor
     * <p>
     * 其余已有的应用拦截器排在它们之前；网络拦截器中确保有 HostIpInterceptor
     *
     * @param newClient 自定的OkHttpClient
     * @return 添加了拦截器的新 OkHttpClient
     */
    public OkHttpClient addInterceptors(OkHttpClient newClient) {
        // newBuilder copies the client's settings. interceptors() and networkInterceptors() return
        // the builder's own mutable lists, so clearing or adding changes the builder and leaves
        // the passed client untouched.
        OkHttpClient.Builder newClientBuilder = newClient.newBuilder();

        List<Interceptor> networkInterceptors = newClientBuilder.networkInterceptors();
        List<Interceptor> interceptors = newClientBuilder.interceptors();
        // The old list is snapshotted before clearing because the loop below adds unknown
        // interceptors back into the same live list.
        List<Interceptor> oldInterceptors = new ArrayList<>(interceptors);
        interceptors.clear();

        // This is only a presence check by type. Network interceptors are never removed or
        // reordered.
        boolean hasHostIpInterceptor = false;
        for (Interceptor interceptor : networkInterceptors) {
            if (interceptor instanceof HostIpInterceptor) {
                hasHostIpInterceptor = true;
                break;
            }
        }
        SignInterceptor signInterceptor = null;
        EncryptInterceptor encryptInterceptor = null;
        BridgeInterceptor bridgeInterceptor = null;
        RetryInterceptor retryInterceptor = null;
        LinkInterceptor linkInterceptor = null;

        // Unknown interceptors are re-added first, in their original relative order, so they run
        // before the fixed sequence. If a known type appears twice, the last instance wins and the
        // earlier one is dropped. For example, [A, Sign1, B, Sign2] becomes A, B, Retry, Sign2,
        // Link, Bridge. Null entries are discarded.
        for (Interceptor oldInterceptor : oldInterceptors) {
            if (oldInterceptor == null) {
                continue;
            }
            if (oldInterceptor instanceof SignInterceptor) {
                signInterceptor = (SignInterceptor) oldInterceptor;
            } else if (oldInterceptor instanceof EncryptInterceptor) {
                encryptInterceptor = (EncryptInterceptor) oldInterceptor;
            } else if (oldInterceptor instanceof BridgeInterceptor) {
                bridgeInterceptor = (BridgeInterceptor) oldInterceptor;
            } else if (oldInterceptor instanceof RetryInterceptor) {
                retryInterceptor = (RetryInterceptor) oldInterceptor;
            } else if (oldInterceptor instanceof LinkInterceptor) {
                linkInterceptor = (LinkInterceptor) oldInterceptor;
            } else {
                newClientBuilder.addInterceptor(oldInterceptor);
            }
        }

        ////////////////////////////////////////////////////////////////
        // 应用拦截器
        ////////////////////////////////////////////////////////////////
        if (retryInterceptor == null) {
            retryInterceptor = new RetryInterceptor();
        }
        newClientBuilder.addInterceptor(retryInterceptor);

        if (signInterceptor != null) {
            newClientBuilder.addInterceptor(signInterceptor);
        } else {
            // If neither an existing instance nor an application context is available, the chain
            // is built with no signing step at all.
            Context context = AppContextProvider.getContext();
            if (context != null) {
                newClientBuilder.addInterceptor(new SignInterceptor(context));
            }
        }

        // An existing LinkInterceptor is kept with whatever delegate it was built with. An
        // existing EncryptInterceptor is used only as the delegate of a newly created
        // LinkInterceptor, and is never added to the list on its own.
        if (linkInterceptor == null) {
            if (encryptInterceptor == null) {
                encryptInterceptor = new EncryptInterceptor();
            }
            linkInterceptor = new LinkInterceptor(encryptInterceptor);
        }
        newClientBuilder.addInterceptor(linkInterceptor);

        if (bridgeInterceptor == null) {
            bridgeInterceptor = new BridgeInterceptor();
        }
        newClientBuilder.addInterceptor(bridgeInterceptor);


        ////////////////////////////////////////////////////////////////
        // 网络拦截器
        ////////////////////////////////////////////////////////////////
        // 确保添加了 HostIpInterceptor
        if (!hasHostIpInterceptor) {
            // An existing HostIpInterceptor keeps its position among the network interceptors.
            newClientBuilder.addNetworkInterceptor(new HostIpInterceptor());
        }

        return newClientBuilder.build();
    }


    public OkHttpClient buildClient(Context context) {
        File cache;
        // getExternalCacheDir can return null even when storage is mounted, which is why the files
        // directory is the last fallback.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cache = context.getExternalCacheDir();
        } else {
            cache = context.getCacheDir();
        }
        if (cache == null) {
            cache = context.getFilesDir();
        }
        // This is 10 × 1024 × 1024 = 10,485,760 bytes, the upper bound OkHttp's Cache keeps on
        // disk.
        long cacheSize = 10 * 1024 * 1024;

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(20, TimeUnit.SECONDS);
        builder.writeTimeout(20, TimeUnit.SECONDS);
        builder.connectionSpecs(SslConfig.connectionSpecs);//支持HTTPS 安全连接
        builder.sslSocketFactory(SslConfig.sslContext.getSocketFactory(), SslConfig.trustManager);
        builder.cache(new Cache(cache.getAbsoluteFile(), cacheSize));

        // This is the same order addInterceptors produces. Here signing is always present because
        // a context is required.
        builder.addInterceptor(new RetryInterceptor());
        builder.addInterceptor(new SignInterceptor(context));
        builder.addInterceptor(new LinkInterceptor(new EncryptInterceptor()));
        builder.addInterceptor(new BridgeInterceptor());

        builder.addNetworkInterceptor(new HostIpInterceptor());
        return builder.build();
    }

}
