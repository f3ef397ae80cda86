/*
 * Exposes setChanged publicly so PushHandler can mark a change before notifying observers.
 */
package app.conn.push;

import java.util.Observable;

public class PushObservable extends Observable {

    /**
     * 公开该方法，以便在通知观察者前标记为已改变。
     */
    @Override
    public synchronized void setChanged() {
        super.setChanged();
    }
}
