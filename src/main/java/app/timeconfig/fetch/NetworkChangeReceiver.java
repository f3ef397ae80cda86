/*
 * Forwards connectivity-change broadcasts to one listener, which can be swapped or cleared at any
 * time; other broadcasts are ignored.
 */
package app.timeconfig.fetch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Receives connectivity broadcasts and tells its listener that the network changed.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public interface NetworkChangeListener {
        void onNetworkChanged();
    }

    /**
     * Volatile and copied to a local in onReceive, so a listener cleared in the meantime is not
     * called after the null check.
     */
    private volatile NetworkChangeListener listener;

    public void setListener(NetworkChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkChangeListener current = listener;
        if (current != null && intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            current.onNetworkChanged();
        }
    }
}
