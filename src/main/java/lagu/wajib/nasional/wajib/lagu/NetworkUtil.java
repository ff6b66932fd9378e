/*
 * Asks the system ConnectivityManager, through the context AudioCacheApplication stores, whether
 * the active network is connected. A missing manager or no active network counts as unavailable.
 */
package lagu.wajib.nasional.wajib.lagu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {
    private NetworkUtil() {
    }

    /**
     * True when the system reports a connected network.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AudioCacheApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
