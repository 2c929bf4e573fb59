/*
 * Tries the GPS provider and then the network provider, registering for updates on each enabled
 * one until a last known fix turns up. Once GPS yields a fix, the network provider is neither
 * registered nor read. Later fixes from any registered provider replace the stored one, and
 * stopUsingGPS unregisters this listener from all of them.
 */
package com.obdedor.weather.widget;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Reads the device's fix from LocationManager's GPS and network providers, preferring GPS, and
 * keeps both providers updating until stopUsingGPS is called.
 */
public class GPSTracker implements LocationListener {

	/**
	 * Update hints: 60000 ms between updates and 10 m of movement.
	 */
	private static final long MIN_TIME_MS = 1000 * 60;
	private static final float MIN_DISTANCE_M = 10;

	private final LocationManager locationManager;
	private Location location;

	public GPSTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			if (location == null && locationManager.isProviderEnabled(provider)) {
				// Callbacks are delivered on the main looper, whatever thread builds the tracker.
				locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
				location = locationManager.getLastKnownLocation(provider);
			}
		}
	}

	public boolean canGetLocation() {
		return location != null;
	}

	public double getLatitude() {
		// Without a fix both coordinates are 0, which is a real position, so only canGetLocation
		// tells a missing fix apart.
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	public void stopUsingGPS() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		location = newLocation;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
