// Stand-in for AMap's LocationManagerProxy: hands requests on to the platform LocationManager ("lbs" = network, else the provider as given).
package com.amap.api.location;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class LocationManagerProxy {
	private final LocationManager manager;
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		// Each call builds a new proxy with its own listener map, unlike AMap, which returns one
		// shared instance; removeUpdates and destory reach only listeners registered through the
		// same object.
		return new LocationManagerProxy(context);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		String p = "lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
		LocationListener l = new LocationListener() {
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
				listener.onStatusChanged(provider, status, extras);
			}

			public void onProviderEnabled(String provider) {
				listener.onProviderEnabled(provider);
			}

			public void onProviderDisabled(String provider) {
				listener.onProviderDisabled(provider);
			}
		};
		removeUpdates(listener);
		listeners.put(listener, l);
		manager.requestLocationUpdates(p, minTime, minDistance, l, Looper.getMainLooper());
		final Location last = manager.getLastKnownLocation(p);
		if (last != null) {
			// Like a first fix, the last known one arrives after this call has returned.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if (listeners.containsKey(listener)) {
						listener.onLocationChanged(new AMapLocation(last));
					}
				}
			});
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener l = listeners.remove(listener);
		if (l != null) {
			manager.removeUpdates(l);
		}
	}

	// Spelt as the callers spell it.
	public void destory() {
		for (LocationListener l : listeners.values()) {
			manager.removeUpdates(l);
		}
		listeners.clear();
	}
}
