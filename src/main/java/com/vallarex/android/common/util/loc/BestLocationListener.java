package com.vallarex.android.common.util.loc;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Observable;

/**
 * Keeps the best location known so far, fed by the GPS and network providers, by their last known
 * fixes and by the location service (updateLocation). Each time the best location changes the
 * observers are notified with that Location as the data.
 */
public class BestLocationListener extends Observable implements LocationListener {
	/**
	 * A fix older than this, compared with the best one, is never taken over it; one newer by more
	 * than this always is. Also the age limit of an accurate-enough fix.
	 */
	public static final long SIGNIFICANT_TIME_MS = 1000 * 60 * 2;
	/**
	 * Largest accuracy radius, in metres, that isAccurateEnough accepts.
	 */
	public static final float ACCURATE_ENOUGH_METERS = 200;
	/**
	 * A newer fix may be less accurate than the best one by at most this many metres.
	 */
	private static final float SIGNIFICANTLY_LESS_ACCURATE_METERS = 200;

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private static BestLocationListener instance;

	private Location lastKnownLocation;

	public static synchronized BestLocationListener getInstance() {
		if (instance == null)
			instance = new BestLocationListener();
		return instance;
	}

	private BestLocationListener() {
	}

	/**
	 * Starts updates from the GPS and network providers, delivered on the calling thread's Looper.
	 */
	public void register(LocationManager locationManager) {
		for (String provider : PROVIDERS) {
			locationManager.requestLocationUpdates(provider, 0, 0, this);
		}
	}

	public void unregister(LocationManager locationManager) {
		locationManager.removeUpdates(this);
	}

	/**
	 * Offers the providers' last known fixes as candidates for the best location.
	 */
	public void updateLastKnownLocation(LocationManager locationManager) {
		for (String provider : PROVIDERS) {
			updateLocation(locationManager.getLastKnownLocation(provider));
		}
	}

	public synchronized Location getLastKnownLocation() {
		return lastKnownLocation;
	}

	public synchronized void clearLastKnownLocation() {
		lastKnownLocation = null;
	}

	/**
	 * A fix with an accuracy of at most ACCURATE_ENOUGH_METERS, taken within the last
	 * SIGNIFICANT_TIME_MS.
	 */
	public boolean isAccurateEnough(Location location) {
		return location != null
				&& location.hasAccuracy()
				&& location.getAccuracy() <= ACCURATE_ENOUGH_METERS
				&& location.getTime() >= System.currentTimeMillis() - SIGNIFICANT_TIME_MS;
	}

	/**
	 * Takes the location if it is better than the best one so far and then notifies the observers
	 * with it. Null is ignored.
	 */
	public void updateLocation(Location location) {
		if (location == null)
			return;
		synchronized (this) {
			if (!isBetterLocation(location, lastKnownLocation))
				return;
			lastKnownLocation = location;
			setChanged();
		}
		notifyObservers(location);
	}

	/**
	 * Newer by more than SIGNIFICANT_TIME_MS wins, older by more loses; otherwise the more accurate
	 * one wins, and a newer one also wins unless it is much less accurate.
	 */
	private static boolean isBetterLocation(Location location, Location best) {
		if (best == null)
			return true;
		long timeDelta = location.getTime() - best.getTime();
		if (timeDelta > SIGNIFICANT_TIME_MS)
			return true;
		if (timeDelta < -SIGNIFICANT_TIME_MS)
			return false;
		float accuracyDelta = accuracyOf(location) - accuracyOf(best);
		if (accuracyDelta < 0)
			return true;
		if (timeDelta > 0 && accuracyDelta <= SIGNIFICANTLY_LESS_ACCURATE_METERS)
			return true;
		return false;
	}

	private static float accuracyOf(Location location) {
		return location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE;
	}

	@Override
	public void onLocationChanged(Location location) {
		updateLocation(location);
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
