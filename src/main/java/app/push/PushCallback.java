/*
 * Receives push events tagged with an int source: notices with a reason, intercept checks and
 * messages.
 */
package app.push;

import android.content.Context;

import org.json.JSONObject;

public interface PushCallback {

    void onNotify(Context context, int source, String reason);

    boolean onIntercept(Context context, int source, JSONObject message);

    void onMessage(Context context, int source, JSONObject message);

}
