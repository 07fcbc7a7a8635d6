/*
 * Reports connectivity changes through two overridable hooks, fed by a callback on the system's
 * default network, and also offers a one-off isConnected check. Subclasses override the hooks and
 * then call startListening and later stopListening; the listening flag makes repeated calls
 * harmless and keeps registration and unregistration paired.
 */
package digital.layers.Portal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

public class NetworkListener {

    private final ConnectivityManager mConManager;
    private boolean listening = false;

    protected void onAvailable() {
    }

    protected void onUnavailable() {
    }

    NetworkListener(@NonNull Context context) {
        mConManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isConnected() {
        NetworkInfo info = mConManager.getActiveNetworkInfo();
        // A network that is still connecting also counts, so this can return true before traffic
        // actually flows.
        return info != null && info.isConnectedOrConnecting();
    }

    public void startListening() {
        if (this.listening) return;
        mConManager.registerDefaultNetworkCallback(mNetworkCallback);
        this.listening = true;
    }

    public void stopListening() {
        if (!this.listening) return;
        this.listening = false;
        mConManager.unregisterNetworkCallback(mNetworkCallback);
    }

    private final ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            NetworkListener.this.onAvailable();
        }

        @Override
        public void onLost(Network network) {
            NetworkListener.this.onUnavailable();
        }
    };

}
