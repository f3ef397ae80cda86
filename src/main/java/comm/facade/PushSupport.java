/*
 * Reports push as supported for every config, null included.
 */
package comm.facade;

public final class PushSupport {

    public static boolean isSupported(final NotificationConfig config) {
        return true;
    }
}
