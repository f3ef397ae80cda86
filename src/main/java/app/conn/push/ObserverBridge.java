/*
 * Adapts a java.util.Observer update to a PushObserver by casting the payload to JSONObject and
 * calling onPush.
 */
package app.conn.push;

import java.util.Observable;

import org.json.JSONObject;

public final class ObserverBridge {

    public static void forwardUpdate(PushObserver observer, Observable o, Object data) {
        JSONObject obj = (JSONObject) data;
        observer.onPush(obj);
    }

}
