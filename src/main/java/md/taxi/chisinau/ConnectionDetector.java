/*
 * Asks the system connectivity service for the active network and treats the device as online only
 * when one exists and reports itself connected.
 */
package md.taxi.chisinau;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network before the app goes online.
 */
public class ConnectionDetector {

	private Context context;

	public ConnectionDetector(Context context) {
		this.context = context;
	}

	public boolean isConnectingToInternet() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network, which means no network at all, counts as offline.
		return info != null && info.isConnected();
	}
}
