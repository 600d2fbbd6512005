/*
 * Wraps an activity to answer whether the device has a connected network.
 */
package whatsapp.image.status.whatsappimagestatus.global;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utility {

    private Activity mActivity;

    public Utility(Activity activity) {
        mActivity = activity;
    }

    public boolean haveInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, which counts as
        // offline, as an unconnected network does.
        return network != null && network.isConnected();
    }
}
