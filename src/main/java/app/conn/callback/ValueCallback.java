/*
 * Single-method callback that receives one value; ConnChannel uses it to hand out each inbound
 * message.
 */
package app.conn.callback;

public interface ValueCallback<T> {
    void onValue(T value);
}
