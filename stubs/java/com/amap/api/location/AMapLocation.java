// Stand-in for AMap's AMapLocation: a platform Location fix handed on by LocationManagerProxy.
package com.amap.api.location;

import android.location.Location;

/**
 * Has none of AMap's address getters, such as getCity or getProvince; only the plain Location
 * fields are there.
 */
public class AMapLocation extends Location {
	public AMapLocation(Location l) {
		super(l);
	}
}
