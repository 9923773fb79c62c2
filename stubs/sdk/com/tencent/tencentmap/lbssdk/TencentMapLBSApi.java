// Stand-in for the Tencent location service SDK (not served by any registry): the app only stops
// location updates, and this stand-in never sends any, so stopping them does nothing.
package com.tencent.tencentmap.lbssdk;

public class TencentMapLBSApi {
	private static final TencentMapLBSApi instance = new TencentMapLBSApi();

	public static TencentMapLBSApi getInstance() {
		return instance;
	}

	public void removeLocationUpdate() {
	}
}
