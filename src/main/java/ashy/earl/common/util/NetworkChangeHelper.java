/*
 * Single process-wide watcher of connectivity. get builds the instance on the application context
 * under the class lock; the first addNetworkListener registers one receiver for connectivity
 * broadcasts, and each broadcast queries the current active network and passes its connected flag,
 * type name and extra info to every listener. hasActiveNetwork gives the same connected test on
 * demand.
 */
package ashy.earl.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ashy.earl.common.app.App;

/**
 * 监控网络变化. Uses {@link App#getAppContext()}, so App.appOnCreate must have run.
 */
public class NetworkChangeHelper {
    private static NetworkChangeHelper sSelf;

    private final Context mAppContext;
    private final ModifyList<NetworkListener> mListeners = new ModifyList<>();
    /**
     * Set on the first add so later adds do not register the receiver again.
     */
    private boolean mReceiverRegisted = false;

    public interface NetworkListener {
        void onNetworkChanged(boolean hasActiveNetwork, String type, String name);
    }

    private NetworkChangeHelper(Context appContext) {
        mAppContext = appContext;
    }

    public static NetworkChangeHelper get() {
        synchronized (NetworkChangeHelper.class) {
            if (sSelf == null) {
                sSelf = new NetworkChangeHelper(App.getAppContext().getApplicationContext());
            }
            return sSelf;
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = activeNetwork();
            // The broadcast's extras are ignored; a fresh query decides, and no network or a
            // disconnected one gives false with null type and name.
            boolean has = info != null && info.isConnected();
            String type = has ? info.getTypeName() : null;
            String name = has ? info.getExtraInfo() : null;
            // ModifyList iterates a snapshot, so a listener added during a callback is first
            // called on the next broadcast.
            for (NetworkListener l : mListeners) {
                l.onNetworkChanged(has, type, name);
            }
        }
    };

    /**
     * The connectivity receiver is registered with the first listener.
     */
    public void addNetworkListener(NetworkListener l) {
        mListeners.add(l);
        if (!mReceiverRegisted) {
            mReceiverRegisted = true;
            mAppContext.registerReceiver(mReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public boolean hasActiveNetwork() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) mAppContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
