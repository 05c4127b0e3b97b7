/*
 * Holds mutable static settings: the local database path, remote URLs and default prices.
 * UpdateCheckTask overwrites contentUrl, alternativeLinkImages and the three prices from a cached
 * config file.
 */
package com.raldanex.apps.biblegallery;

public class AppConfig {
	
	public static String packageName = "com.raldanex.apps.biblegallery";
	public static String databaseDir = "/data/data/" + AppConfig.packageName + "/databases/";
	
	public static String configUrl = "https://download.vendor.example/restricted/cross/gallery_cross.txt";

	public static String contentUrl = "http://www.downloads.example/restricted/";
	
	public static String alternativeLinkImages = "";

	public static float priceFull = (float)3.95;
	public static float priceYear = (float)2.99;
	public static float priceMonth = (float)0.99;	
}
