/*
 * Reports whether the device has an active, connected Wi-Fi or mobile network, through one shared
 * instance obtained with getInstance.
 */
package com.obdedor.weather.Classes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class Networkstatus {

	static Context context;
	private static Networkstatus instance = new Networkstatus();
	

	/**
	 * Each call overwrites the shared static context, but isOnline queries the context passed to
	 * it instead.
	 */
	public static Networkstatus getInstance(Context ctx) {
		context = ctx;
		return instance;
	}

	ConnectivityManager connectivityManager; 
	 
	/**
	 * Set from the current network on every isOnline call.
	 */
	boolean connected = false;
 

	/**
	 * Returns false when there is no active network, when it is unavailable or not connected, or
	 * when the lookup throws.
	 */
	public Boolean isOnline(Context con) {
		connected = false;
		try {
			connectivityManager = (ConnectivityManager) con
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable()
					&& networkInfo.isConnected()) {
				// Only Wi-Fi and mobile networks count; any other connected type counts as offline.
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
						&& networkInfo.isConnectedOrConnecting()) {
					connected = true;
				}
				if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
						&& networkInfo.isConnectedOrConnecting()) {
					connected = true;
				}
			}
		} catch (Exception e) {
			Log.e("Internet Connection Not Present", e.getMessage()); 
		}  
		return connected;
	}

}
