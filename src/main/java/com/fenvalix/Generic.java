package com.fenvalix;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class Generic {


	public boolean WifiEnabled(Context context)
	{
		WifiManager mainWifi;
		mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return mainWifi.isWifiEnabled();
	}

	/**
	 * Enabled Wi-Fi counts as access even without an association. Otherwise a connected mobile
	 * network, or Wi-Fi in the CONNECTING state, counts.
	 */
	public boolean InternetAccess(Activity activity) {
		ConnectivityManager connec = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean bState = false;
		// A device without a mobile radio, such as a Wi-Fi-only tablet, has no mobile network info.
		NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (WifiEnabled(activity.getBaseContext())) {
			// wifi enabled counts as access
			bState = true;
		}
		else if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
				connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTING) {
			bState = true;
		}
		return bState;
	}	

}
