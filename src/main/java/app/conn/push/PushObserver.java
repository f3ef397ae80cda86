/*
 * Observer for push payloads; the default update passes each notification through ObserverBridge,
 * which casts it and calls onPush.
 */
package app.conn.push;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * 用于接收推送消息数据。
 */
public interface PushObserver extends Observer {

    void onPush(JSONObject message);

    @Override
    default void update(Observable o, Object arg) {
        ObserverBridge.forwardUpdate(this, o, arg);
    }

}
