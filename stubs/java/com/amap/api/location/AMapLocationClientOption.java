// Stand-in for the AMap (Gaode) location SDK: only the members the app calls.
package com.amap.api.location;

public class AMapLocationClientOption {
	public enum AMapLocationMode {
		Hight_Accuracy
	}

	/**
	 * The mode is stored but never read here.
	 */
	AMapLocationMode mode = AMapLocationMode.Hight_Accuracy;
	long interval = 2000;

	public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
		this.mode = mode;
		return this;
	}
}
