/*
 * Callback that receives the Throwable when an operation fails.
 */
package im.chat.util;

public interface ThrowableCallback {

    void onError(Throwable e);
}
