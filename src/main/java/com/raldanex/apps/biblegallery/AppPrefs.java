/*
 * Keeps app settings, counters, dates and config intervals in static fields shared by all callers.
 * load must run before anything reads them or calls save: it binds the private appPrefs file,
 * resets the navigation fields, clears shownFiles and reads every other field, with a default for
 * each missing key. save writes those same persisted fields back in one batch. thumbColumns is
 * neither reset by load nor written.
 */
package com.raldanex.apps.biblegallery;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and counters as static fields, read from and written to SharedPreferences.
 * level, category, curPos, itemId, thumbColumns and the seen-image list live only in memory.
 */
public class AppPrefs {
	/**
	 * Null until load runs; save returns early while it is.
	 */
	private static SharedPreferences prefs;

	public static int level = 0;
	public static String category = "Famous painters";
	public static int curPos = 0;
	public static long itemId = 0;
	public static int thumbColumns = 1;
	/**
	 * Holds 30 slots; after load each one holds an empty string rather than null.
	 */
	public static String[] shownFiles = new String[30];

	// user preferences
	public static int thumbScale, animation, doubleTapZoomValue;
	public static boolean showImageNameInGrid, bottomBarShow;

	// counters and dates
	public static long firstLaunch, imagesFirstShowedDate, lastSuccessfulDownloadDate;
	/**
	 * Epoch milliseconds, as firstLaunch's default shows; the others default to 0.
	 */
	public static long lastShowBuyDate, lastShowCrossDate, lastShowDeveloperDate, lastShowRateusDate, lastShowUpdateDate;
	public static int imagesShowed, imagesShowedForever, rateusLaunchCounter, rateusLaunchDelta, launchCounterForever;
	public static int lastShowedCrossId, lastShowedSaleId, lastShowedDeveloperId;
	public static boolean lastPurchaseState, crossSuccessfulClick, dontShowCross, rateusSuccessfulClick, dontShowUpdate;

	// intervals in days, replaced by the downloaded config
	public static int downloadEvery, showUpdateEvery, showUpdateAfterDays, showBuyEvery, showBuyAfterDays;
	public static int showCrossAfterDays, showCrossEveryStandard, showCrossEveryIfSuccessful;

	/**
	 * Calling it again re-reads the file and also resets level, category, curPos, itemId and
	 * shownFiles, which throws away the current navigation.
	 */
	public static void load(Context context) {
		prefs = context.getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
		level = 0;
		category = "Famous painters";
		curPos = 0;
		itemId = 0;
		java.util.Arrays.fill(shownFiles, "");

		thumbScale = prefs.getInt("thumbScale", 0);
		animation = prefs.getInt("animation", 0);
		// Defaults are zoom value 3, thumbScale and animation 0, and both the name and the bottom
		// bar shown.
		doubleTapZoomValue = prefs.getInt("doubleTapZoomValue", 3);
		showImageNameInGrid = prefs.getBoolean("showImageNameInGrid", true);
		bottomBarShow = prefs.getBoolean("bottomBarShow", true);

		// Without a stored value this is the current time, which is kept only once save runs;
		// until then each load yields a new first-launch time.
		firstLaunch = prefs.getLong("firstLaunch", System.currentTimeMillis());
		imagesFirstShowedDate = prefs.getLong("imagesFirstShowedDate", 0);
		lastSuccessfulDownloadDate = prefs.getLong("lastSuccessfulDownloadDate", 0);
		lastShowBuyDate = prefs.getLong("lastShowBuyDate", 0);
		lastShowCrossDate = prefs.getLong("lastShowCrossDate", 0);
		lastShowDeveloperDate = prefs.getLong("lastShowDeveloperDate", 0);
		lastShowRateusDate = prefs.getLong("lastShowRateusDate", 0);
		lastShowUpdateDate = prefs.getLong("lastShowUpdateDate", 0);
		imagesShowed = prefs.getInt("imagesShowed", 0);
		imagesShowedForever = prefs.getInt("imagesShowedForever", 0);
		rateusLaunchCounter = prefs.getInt("rateusLaunchCounter", 0);
		// Starts at 5, unlike the other counters, which start at 0.
		rateusLaunchDelta = prefs.getInt("rateusLaunchDelta", 5);
		launchCounterForever = prefs.getInt("launchCounterForever", 0);
		lastShowedCrossId = prefs.getInt("lastShowedCrossId", 0);
		lastShowedSaleId = prefs.getInt("lastShowedSaleId", 0);
		// Stored under the key prevInterstitialShowed, and save uses the same key, so both sides
		// must change together or the stored id is lost.
		lastShowedDeveloperId = prefs.getInt("prevInterstitialShowed", 0);
		lastPurchaseState = prefs.getBoolean("lastPurchaseState", false);
		crossSuccessfulClick = prefs.getBoolean("crossSuccessfulClick", false);
		dontShowCross = prefs.getBoolean("dontShowCross", false);
		rateusSuccessfulClick = prefs.getBoolean("rateusSuccessfulClick", false);
		dontShowUpdate = prefs.getBoolean("dontShowUpdate", false);

		// These defaults hold until a downloaded config replaces them, e.g. downloadEvery 1,
		// showBuyEvery 7 and showBuyAfterDays 3.
		downloadEvery = prefs.getInt("downloadEvery", 1);
		showUpdateEvery = prefs.getInt("showUpdateEvery", 7);
		showUpdateAfterDays = prefs.getInt("showUpdateAfterDays", 3);
		showBuyEvery = prefs.getInt("showBuyEvery", 7);
		showBuyAfterDays = prefs.getInt("showBuyAfterDays", 3);
		showCrossAfterDays = prefs.getInt("showCrossAfterDays", 2);
		showCrossEveryStandard = prefs.getInt("showCrossEveryStandard", 5);
		showCrossEveryIfSuccessful = prefs.getInt("showCrossEveryIfSuccessful", 30);
	}

	/**
	 * Commits with apply, which returns before the disk write ends; changes made after load but
	 * never followed by save are lost with the process.
	 */
	public void save() {
		if (prefs == null) return;
		prefs.edit()
			.putInt("thumbScale", thumbScale)
			.putInt("animation", animation)
			.putInt("doubleTapZoomValue", doubleTapZoomValue)
			.putBoolean("showImageNameInGrid", showImageNameInGrid)
			.putBoolean("bottomBarShow", bottomBarShow)
			.putLong("firstLaunch", firstLaunch)
			.putLong("imagesFirstShowedDate", imagesFirstShowedDate)
			.putLong("lastSuccessfulDownloadDate", lastSuccessfulDownloadDate)
			.putLong("lastShowBuyDate", lastShowBuyDate)
			.putLong("lastShowCrossDate", lastShowCrossDate)
			.putLong("lastShowDeveloperDate", lastShowDeveloperDate)
			.putLong("lastShowRateusDate", lastShowRateusDate)
			.putLong("lastShowUpdateDate", lastShowUpdateDate)
			.putInt("imagesShowed", imagesShowed)
			.putInt("imagesShowedForever", imagesShowedForever)
			.putInt("rateusLaunchCounter", rateusLaunchCounter)
			.putInt("rateusLaunchDelta", rateusLaunchDelta)
			.putInt("launchCounterForever", launchCounterForever)
			.putInt("lastShowedCrossId", lastShowedCrossId)
			.putInt("lastShowedSaleId", lastShowedSaleId)
			.putInt("prevInterstitialShowed", lastShowedDeveloperId)
			.putBoolean("lastPurchaseState", lastPurchaseState)
			.putBoolean("crossSuccessfulClick", crossSuccessfulClick)
			.putBoolean("dontShowCross", dontShowCross)
			.putBoolean("rateusSuccessfulClick", rateusSuccessfulClick)
			.putBoolean("dontShowUpdate", dontShowUpdate)
			.putInt("downloadEvery", downloadEvery)
			.putInt("showUpdateEvery", showUpdateEvery)
			.putInt("showUpdateAfterDays", showUpdateAfterDays)
			.putInt("showBuyEvery", showBuyEvery)
			.putInt("showBuyAfterDays", showBuyAfterDays)
			.putInt("showCrossAfterDays", showCrossAfterDays)
			.putInt("showCrossEveryStandard", showCrossEveryStandard)
			.putInt("showCrossEveryIfSuccessful", showCrossEveryIfSuccessful)
			.apply();
	}
}
