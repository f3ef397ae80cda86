/*
 * Extends the timed TimeConfig refresh so that foreground and background transitions and
 * connectivity broadcasts also trigger it. Each trigger calls scheduleRefresh only while the
 * fetcher is started and NetworkUtil reports a usable network, and passing true counts an unknown
 * network state as available. start hooks up the receiver and the listener before the base class
 * starts its timer, and stop unhooks them before stopping it.
 */
package app.timeconfig.fetch;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.timeconfig.net.NetworkUtil;
import app.sdk.foreground.ForegroundListener;
import app.sdk.foreground.ForegroundTracker;

public class NetworkAwareTimeConfigFetcher extends TimeConfigFetcher {

    private final Context context;
    private final ForegroundListener listener;
    private final NetworkChangeReceiver receiver;

    public NetworkAwareTimeConfigFetcher(Context context, String configUrl) {
        super(configUrl);
        this.context = context;
        this.listener = createNetworkListener();
        this.receiver = new NetworkChangeReceiver();

        this.receiver.setListener(createReceiverCallback());
    }

    private void removeNetworkListener() {
        ForegroundTracker.getInstance().removeListener(this.listener);
    }

    private void unregisterReceiver() {
        try {
            this.context.unregisterReceiver(this.receiver);
        } catch (Throwable ignore) {}
    }

    private void addNetworkListener() {
        ForegroundTracker.getInstance().addListener(this.listener);
    }

    private void registerReceiver() {
        try {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.setPriority(Integer.MAX_VALUE);
            this.context.registerReceiver(this.receiver, filter);
        } catch (Throwable ignore) {
        }
    }

    private ForegroundListener createNetworkListener() {
        return new ForegroundListener() {
            @Override
            public void onForeground() {
                // scheduleRefresh clears pending timer posts, so each trigger here restarts the
                // interval countdown.
                if (isStarted() && NetworkUtil.isNetworkAvailable(context, true)) {
                    scheduleRefresh();
                }
            }

            @Override
            public void onBackground() {
                if (isStarted() && NetworkUtil.isNetworkAvailable(context, true)) {
                    scheduleRefresh();
                }
            }
        };
    }

    private NetworkChangeReceiver.NetworkChangeListener createReceiverCallback() {
        return () -> {
            if (isStarted() && NetworkUtil.isNetworkAvailable(context, true)) {
                scheduleRefresh();
            }
        };
    }

    @Override
    public synchronized void start() {
        registerReceiver();
        addNetworkListener();
        super.start();
    }

    @Override
    public synchronized void stop() {
        unregisterReceiver();
        removeNetworkListener();
        super.stop();
    }
}
