/*
 * One static, volatile slot shared by the network code; volatile makes a context stored on one
 * thread visible on others. setContext keeps exactly what it is given, and a later call replaces
 * it.
 */
package app.base.network.util;

import android.content.Context;

/**
 * Holds the context the network stack works with. NetworkManager.init and the launcher's
 * NetworkConfig store it; the client builder, the redirect checks and the lazy init read it.
 */
public final class AppContextProvider {

    private static volatile Context context;

    private AppContextProvider() {
    }

    /**
     * Null until a context has been stored.
     */
    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        AppContextProvider.context = context;
    }
}
