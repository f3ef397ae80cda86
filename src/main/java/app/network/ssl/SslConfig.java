/*
 * Builds the TLS pieces once, when the class loads: the platform trust manager, an SSLContext
 * around it, OkHttp's hostname verifier and the connection specs. Every client that uses these
 * fields shares the same objects.
 */
package app.network.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * TLS settings shared by the app's OkHttp clients: the platform's trust store and hostname
 * check (no pinning). The connection specs keep cleartext, so plain http:// hosts stay reachable.
 */
public final class SslConfig {

    /**
     * OkHttp tries the TLS specs in order for https URLs; CLEARTEXT is the one that admits http
     * URLs.
     */
    public static final List<ConnectionSpec> connectionSpecs = Arrays.asList(
            ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT);

    public static final X509TrustManager trustManager = platformTrustManager();

    /**
     * Static fields are set in text order, so this must stay below trustManager; moved above it,
     * it would be built with null.
     */
    public static final SSLContext sslContext = newSslContext(trustManager);

    public static final HostnameVerifier hostnameVerifier = OkHostnameVerifier.INSTANCE;

    private SslConfig() {
    }

    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust anchors.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
            // Throwing here fails SslConfig's initialisation, so every later use of the class
            // throws as well.
            throw new IllegalStateException("no X509TrustManager: " + Arrays.toString(factory.getTrustManagers()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SSLContext newSslContext(X509TrustManager trustManager) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // picks the default source.
            context.init(null, new TrustManager[]{trustManager}, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
