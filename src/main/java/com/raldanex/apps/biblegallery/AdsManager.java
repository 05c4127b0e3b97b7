package com.raldanex.apps.biblegallery;

import android.app.Activity;

/**
 * Stand-in for the ad network, which is not part of this build: banners and interstitials are
 * not shown. The enabled flag is real: billing sets it, and it picks std or hi images and the
 * hi-res offer.
 */
public class AdsManager {
	private static boolean enabled = false;

	public static boolean isEnabled() { return enabled; }

	public static void setEnabled(boolean value) { enabled = value; }

	public static void initAds(Activity activity) {}

	public static void buildAdRequest() {}

	public static void dismissWaitAndShow() {}

	public static void maybeShowInterstitial(String file) {}

	public static void hideBanner() {}

	public static void pauseBanner() {}

	public static void resumeBanner() {}
}
