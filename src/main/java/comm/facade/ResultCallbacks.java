package comm.facade;

import org.json.JSONObject;

/**
 * No-op target of {@link ResultCallback#DEFAULT}.
 */
public final class ResultCallbacks {

    /**
     * Empty body. Callers that pass a null callback get this, so the result is discarded.
     */
    public static void onResult(int code, String msg, JSONObject data) {
    }
}
