/*
 * Static helpers for a gallery app: screen metrics read from an activity's default display,
 * thumbnail size and column math that writes into shared static fields of main and AppPrefs, a
 * tag-based validator and value extractors for a config text, cache trimming around the current
 * item, and an image share flow. calcThumbSize stores AppPrefs.thumbColumns, which
 * updateColumnCounts then reads through countColumns, so calcThumbSize must run first. Sharing
 * starts in shareImage on the UI thread, downloads in ShareImageTask's background step into
 * main.cacheDir + "share/", and onPostExecute hands the file to a chooser through FileProvider.
 * Most I/O errors are swallowed, so failure shows up only as a missing file, a zero result or a
 * toast.
 */
package com.raldanex.apps.biblegallery;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Deprecated display and AsyncTask APIs are used throughout, and File.delete/mkdir results are
 * ignored; these warnings are silenced for the whole class.
 */
@SuppressWarnings({ "deprecation", "ResultOfMethodCallIgnored" })
public class GalleryHelper {
	
	
	// The method For Calculating the Max Screen Dimension
	public static int getMaxScreenDimension(Splash pContext) {
		// Returns the longer side in pixels, e.g. 1080x2340 gives 2340; on a square display the
		// width is returned.
		int iResult=0;
		DisplayMetrics dm = new DisplayMetrics();
		pContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int iHeight = dm.heightPixels;
		int iWidth = dm.widthPixels;
		if(iHeight>iWidth) iResult=iHeight;
		else iResult=iWidth;

		return iResult;
		
	}
	
	
	// The method For Calculating the Min Screen Dimension
	public static int getMinScreenDimension(Splash pContext) {
		// Returns the shorter side in pixels, e.g. 1080x2340 gives 1080.
		int iResult=0;
		DisplayMetrics dm = new DisplayMetrics();
		pContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int iHeight = dm.heightPixels;
		int iWidth = dm.widthPixels;
		if(iHeight<iWidth) iResult=iHeight;
		else iResult=iWidth;

		return iResult;	
	}
	
	
	// The method to get The Screen Density
	public static float getScreenDensity(Splash pContext) {
		// density is the display's scale factor against the 160 dpi baseline, e.g. 3.0 on a 480
		// dpi screen.
		DisplayMetrics dm = new DisplayMetrics();
		pContext.getWindowManager().getDefaultDisplay().getMetrics(dm);		
		return dm.density;	
	}

	
	
	// The method to get The Screen Width
	public static int getScreenWidth(Splash pContext) {
		// widthPixels follows the current orientation, so the value changes when the device
		// rotates.
		DisplayMetrics dm = new DisplayMetrics();
		pContext.getWindowManager().getDefaultDisplay().getMetrics(dm);		
		return dm.widthPixels;
	}

	
	
	// The method to get The Screen Width
	public static int getMainScreenWidth(main pContext) {
		DisplayMetrics dm = new DisplayMetrics();
		pContext.getWindowManager().getDefaultDisplay().getMetrics(dm);		
		return dm.widthPixels;
	}

	
	
	// The method To Check file Existence
	public static boolean fileExists(String filename) {
	    // The name is resolved under main.cacheDir; a directory of that name also counts as
	    // existing.
	    File file = new File(main.cacheDir, filename);
	    if (!file.exists()) return false;
	    return true;
	}
	
	
	
	// This checks config file validity
	public static boolean isConfigInvalid(String pData) {
		// Starts as invalid and becomes valid only at the assignment after every check passes.
		// Each block's text is cut between the first opening and the first closing tag, so only
		// the first occurrence of <main>, <price>, <sale> and <alert> is checked.
		boolean iResult=true;
		
		if(pData==null) {
			iResult=true;
		} else if(pData.length()==0) {
			iResult=true;
		} else if(!hasTagPair(pData, "<main>", "</main>")) {
			iResult=true;
		} else if((hasTagPair(pData, "<main>", "</main>"))) {
			
			String sBlock = "";
			// hasTagPair has just confirmed both tags exist with the opening one first, so these
			// substring bounds are valid.
			sBlock = pData.substring(pData.indexOf("<main>") + "<main>".length(), pData.indexOf("</main>"));
			
			if(!hasTagPair(sBlock, "<check_every>", "</check_every>")) iResult=true;
			else if(!hasTagPair(sBlock, "<current_version>", "</current_version>")) iResult=true;
			else if(!hasTagPair(sBlock, "<show_update_alert_every>", "</show_update_alert_every>")) iResult=true;
			else if(!hasTagPair(sBlock, "<show_update_alert_after_days>", "</show_update_alert_after_days>")) iResult=true;
			else if(!hasTagPair(sBlock, "<show_buy_alert_every>", "</show_buy_alert_every>")) iResult=true;
			else if(!hasTagPair(sBlock, "<show_buy_alert_after_days>", "</show_buy_alert_after_days>")) iResult=true;
			else if(!hasTagPair(sBlock, "<show_cross_alert_after_days>", "</show_cross_alert_after_days>")) iResult=true;
			else if(!hasTagPair(sBlock, "<show_cross_alert_if_not_pressed_every>", "</show_cross_alert_if_not_pressed_every>")) iResult=true;
			else if(!hasTagPair(sBlock, "<show_cross_alert_if_pressed_every>", "</show_cross_alert_if_pressed_every>")) iResult=true;
			
			else if(!hasTagPair(sBlock, "<alternative_link_content>", "</alternative_link_content>")) iResult=true;
			else if(!hasTagPair(sBlock, "<alternative_link_images>", "</alternative_link_images>")) iResult=true;
			
			
			else if(!hasTagPair(pData, "<price>", "</price>")) iResult=true;
			else if((hasTagPair(pData, "<price>", "</price>"))) {
			
				// <price>, and below it <sale> and <alert>, are searched in the whole text, not
				// inside <main>, so they may sit outside that block.
				sBlock = pData.substring(pData.indexOf("<price>") + "<price>".length(), pData.indexOf("</price>"));
				
				if(!hasTagPair(sBlock, "<price_full>", "</price_full>")) iResult=true;
				else if(!hasTagPair(sBlock, "<price_year>", "</price_year>")) iResult=true;
				else if(!hasTagPair(sBlock, "<price_month>", "</price_month>")) iResult=true;
				
				
				else if(!hasTagPair(pData, "<sale>", "</sale>")) iResult=true;
				else if((hasTagPair(pData, "<sale>", "</sale>"))) {
				
					sBlock = pData.substring(pData.indexOf("<sale>") + "<sale>".length(), pData.indexOf("</sale>"));
					
					if(!hasTagPair(sBlock, "<sale_disabled>", "</sale_disabled>")) iResult=true;
					else if(!hasTagPair(sBlock, "<sale_id>", "</sale_id>")) iResult=true;
					else if(!hasTagPair(sBlock, "<sale_notify>", "</sale_notify>")) iResult=true;
					else if(!hasTagPair(sBlock, "<sale_full>", "</sale_full>")) iResult=true;
					else if(!hasTagPair(sBlock, "<sale_year>", "</sale_year>")) iResult=true;
					else if(!hasTagPair(sBlock, "<sale_month>", "</sale_month>")) iResult=true;
					else if(!hasTagPair(sBlock, "<sale_start>", "</sale_start>")) iResult=true;
					else if(!hasTagPair(sBlock, "<sale_end>", "</sale_end>")) iResult=true;

					

					else if(!hasTagPair(pData, "<alert>", "</alert>")) iResult=true;
					else if((hasTagPair(pData, "<alert>", "</alert>"))) {
					
						sBlock = pData.substring(pData.indexOf("<alert>") + "<alert>".length(), pData.indexOf("</alert>"));
			
						if(!hasTagPair(sBlock, "<alert_disabled>", "</alert_disabled>")) iResult=true;
						else if(!hasTagPair(sBlock, "<alert_id>", "</alert_id>")) iResult=true;
						else if(!hasTagPair(sBlock, "<alert_caption>", "</alert_caption>")) iResult=true;
						else if(!hasTagPair(sBlock, "<alert_caption-pt>", "</alert_caption-pt>")) iResult=true;
						else if(!hasTagPair(sBlock, "<alert_caption-es>", "</alert_caption-es>")) iResult=true;
						else if(!hasTagPair(sBlock, "<alert_caption-fr", "</alert_caption-fr>")) iResult=true;
						else if(!hasTagPair(sBlock, "<alert_caption-ru>", "</alert_caption-ru>")) iResult=true;
						else if(!hasTagPair(sBlock, "<alert_text>", "</alert_text>")) iResult=true;
						else if(!hasTagPair(sBlock, "<alert_text-pt>", "</alert_text-pt>")) iResult=true;
						else if(!hasTagPair(sBlock, "<alert_text-es>", "</alert_text-es>")) iResult=true;
						else if(!hasTagPair(sBlock, "<alert_text-fr>", "</alert_text-fr>")) iResult=true;
						else if(!hasTagPair(sBlock, "<alert_text-ru>", "</alert_text-ru>")) iResult=true;
						else if(!hasTagPair(sBlock, "<alert_link>", "</alert_link>")) iResult=true;
						else if(!hasTagPair(sBlock, "<alert_image_link>", "</alert_image_link>")) iResult=true;
						else if(!hasTagPair(sBlock, "<alert_start>", "</alert_start>")) iResult=true;
						else if(!hasTagPair(sBlock, "<alert_end>", "</alert_end>")) iResult=true;
						
						else {
							
							// Consumes the local copy of pData one <cross> block at a time and
							// returns true at the first malformed one; a text with no <cross>
							// blocks at all passes this stage.
							while(pData.indexOf("<cross>")!=-1) {
								if(pData.indexOf("</cross>")==-1) return true;
								else if(!hasTagPair(pData, "<cross>", "</cross>")) return true;
								
								else {
									// Unlike the other blocks, this cut includes the closing
									// </cross> text, which does not affect the child tag checks.
									sBlock = pData.substring(pData.indexOf("<cross>") + "<cross>".length(), pData.indexOf("</cross>") + "</cross>".length());
									
									if(!hasTagPair(sBlock, "<id>", "</id>")) return true;
									else if(!hasTagPair(sBlock, "<app>", "</app>")) return true;
									else if(!hasTagPair(sBlock, "<app-pt>", "</app-pt>")) return true;
									else if(!hasTagPair(sBlock, "<app-es>", "</app-es>")) return true;
									else if(!hasTagPair(sBlock, "<app-fr>", "</app-fr>")) return true;
									else if(!hasTagPair(sBlock, "<description>", "</description>")) return true;
									else if(!hasTagPair(sBlock, "<description-pt>", "</description-pt>")) return true;
									else if(!hasTagPair(sBlock, "<description-es>", "</description-es>")) return true;
									else if(!hasTagPair(sBlock, "<description-fr>", "</description-fr>")) return true;
									else if(!hasTagPair(sBlock, "<description-ru>", "</description-ru>")) return true;
									else if(!hasTagPair(sBlock, "<link>", "</link>")) return true;
									else if(!hasTagPair(sBlock, "<icon>", "</icon>")) return true;
									else if(!hasTagPair(sBlock, "<screen1>", "</screen1>")) return true;
									else if(!hasTagPair(sBlock, "<screen2>", "</screen2>")) return true;
									else if(!hasTagPair(sBlock, "<screen3>", "</screen3>")) return true;
									
									
								}
								
								// Drops everything through the first </cross>, so the next pass
								// sees the following block and the loop ends once no <cross>
								// remains.
								pData = pData.substring(pData.indexOf("</cross>") + "</cross>".length(), pData.length());
								
							} // while for cross
							// Reached only after every fixed block and every <cross> block has
							// passed.
							iResult=false;
						}
						
					} // hasTagPair(pData, "<alert>", "</alert>")
					
					
					
					
				} // hasTagPair(pData, "<sale>", "</sale>")

				
				
			} // hasTagPair(pData, "<price>", "</price>")
			
			
			
			
		} // hasTagPair(pData, "<main>", "</main>")
		
		return iResult;
	}

	
	
	// This checks if pData has the pOne and pTwo tags.
	static boolean hasTagPair(String pData, String pOne, String pTwo) {
		// Compares only first occurrences: true when both are found and the first pOne is not
		// after the first pTwo. For example "</a><a>x</a>" with "<a>" and "</a>" finds indexes 4
		// and 0 and returns false, even though a proper pair follows. Any null argument gives
		// false.
		boolean boolResult=false;
		
		if(pData==null) {
			boolResult=false;
		} else if(pOne==null) {
			boolResult=false;
		} else if(pTwo==null) {
			boolResult=false;
		} else {
			int iOne = 0;
			int iTwo = 0;
			iOne = pData.indexOf(pOne);
			iTwo = pData.indexOf(pTwo);
			if((iOne==-1)||(iTwo==-1)) {
				boolResult=false;
			} else if (iOne<=iTwo) {
				boolResult=true;
			}
		}
		return boolResult;
	}
	

	
	// This is the method to clear old Cache
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public static void clearOldCache() {
		
		// Picks "hi/" when ads are off and "std/" when on; the name is appended directly, so
		// main.cacheDir must end with a separator, and mkdir needs that parent to exist.
		String sDir = "";
		if(!AdsManager.isEnabled()) sDir = "hi/";
		else sDir = "std/";
		
	    File sd = new File(main.cacheDir + sDir);
	    if (!sd.exists()) {
	    	try {
	    		sd.mkdir();
	    	} catch (Exception e) { }
	    }
	        
	    if(sd.exists()) {

	    	if(sd.listFiles()!=null) { 
		    	
	    		if(sd.listFiles().length>0) { 
	    		
			    	File[] fl = sd.listFiles();
			    	
					for (int x = 0; x < fl.length; x++) {
						String sFile = fl[x].getName();
						int iPos = sFile.indexOf(".jpg.cache");
			            // Only names like "<number>.jpg.cache" with at least one character before
			            // the suffix are considered; a prefix that is not a decimal integer makes
			            // Integer.valueOf throw NumberFormatException out of this method.
			            if(iPos>0) {
	
			            	sFile = sFile.substring(0, sFile.indexOf(".jpg.cache"));
			            	
			            	// Keeps numbers within 8 of AppPrefs.itemId: with itemId 100, files 92
			            	// to 108 stay and 91 or 109 are deleted.
			            	if((AppPrefs.itemId-9)<Integer.valueOf(sFile) && (AppPrefs.itemId+9)>Integer.valueOf(sFile)) {
			            		// keep the files near the current item
			            	} else {
			            		fl[x].delete();
			            	}
			    			
			                
			            }
					}
					
	    		}
	    	}
	    }
	}


	
	// This reads an int stored at offset 60 of the file
	public static int readCachedInt(String pDirName) {

		// Stays 0 when the file is missing or any read fails, since every exception is swallowed.
		int iResult=0;
		// The main database's name is appended to the given folder, which ends with a separator.
		File f = new File(pDirName + main.mainDbName);
		try {
	        RandomAccessFile rrFile = new RandomAccessFile(f, "r" );		       
	        rrFile.seek(60); //Shift the Pointer
	        byte[] bin = new byte[4];
	        // A read that returns fewer than four bytes leaves the rest of the array zero.
	        rrFile.read(bin, 0, 4);
	        // ByteBuffer reads big-endian by default, so bytes 00 00 01 2C give 300.
	        iResult = (ByteBuffer.wrap(bin)).getInt();		       		        
	    	rrFile.close();	
		} catch (Exception e) {  }
		
		return iResult;
	}
	
	
	
	// The method to calculate the thumb size and the column count for the given screen width
	static int calcThumbSize(int iScreenWidth) {
		// Base thumbnail of 160 dp converted to pixels, e.g. density 2.0 gives 320.
		int currentThumbSize = Math.round(main.screenDensity * 160.0f);
		Log.e("100500", "currentThumbSize " + currentThumbSize);

		// Trace with width 1080 and base 320: 1*321, 2*321 and 3*321 fit in 1079, 4*321=1284 does
		// not, so the loop stops with iColumns 4; fewer than three columns are raised to three.
		int iColumns = 1;
		int iAvailable = iScreenWidth - 1;
		while (iColumns < 1000 && iColumns * currentThumbSize + iColumns <= iAvailable) iColumns++;
		if (iColumns < 3) iColumns = 3;

		// Continuing the trace: 320*2.0/4 - 4 = 156.
		int iThumbSize = (int) ((double) (currentThumbSize * main.screenDensity) / iColumns - iColumns);
		Log.e("100500", "Thumb_Size0 " + iThumbSize);

		// Spread the remaining pixels over the columns
		int iRest = iAvailable - iThumbSize * iColumns - iColumns;
		// Continuing: iRest = 1079 - 624 - 4 = 451, at least one pixel per column, so 451/4 = 112
		// is added and 268 is returned; 268*4 + 4 = 1076 still fits in 1079.
		if (iRest >= iColumns) {
			int iDelta = iRest / iColumns;
			if (iDelta > 0) iThumbSize += iDelta;
		}

		// updateColumnCounts passes this column count to countColumns as its base column count.
		AppPrefs.thumbColumns = iColumns;
		Log.e("100500", "Cols " + iColumns);
		Log.e("100500", "Thumb_Size " + iThumbSize);
		return iThumbSize;
	}



	// The method to calculate the thumb size and the column count of the table
	static int calcTableThumbSize(int iWidth) {
		// Trace with density 2.0 and width 1080: the base thumb is 216 and the available width is
		// round(1080 - 80 - 2) = 998 after a 20 dp margin on each side and 2 extra pixels.
		int currentThumbSize = Math.round(main.screenDensity * 108.0f);
		int tableAvailableWidth = Math.round(iWidth - main.screenDensity * 20.0f * 2.0f - 2.0f);

		int iColumns;
		// The loop stops at the first count whose thumbs plus 15 dp gaps exceed the width and
		// steps back one: 4 columns need 864 + 90 = 954, 5 need 1080 + 120, so 4 is kept. If no
		// count overflows, iColumns ends at 1000.
		for (iColumns = 1; iColumns < 1000; iColumns++) {
			float fThumbs = iColumns * currentThumbSize;
			float fGaps = (iColumns - 1) * 15;
			Log.e("100500", "Cols Size " + (main.screenDensity * fGaps + fThumbs) + " | tableAvailablewidth " + tableAvailableWidth + " | currentThumbSize " + currentThumbSize);
			if (fThumbs + fGaps * main.screenDensity > tableAvailableWidth) {
				iColumns--;
				break;
			}
		}
		if (iColumns < 3) iColumns = 3;

		float fTotalGaps = (iColumns - 1) * 15;
		// Continuing: (998 - 90) / 4 = 227.
		int iThumbSize = (int) ((double) (tableAvailableWidth - main.screenDensity * fTotalGaps) / iColumns);
		Log.e("100500", "currentThumbSize " + iThumbSize);

		int iRest = tableAvailableWidth - iThumbSize * iColumns;
		// Continuing: iRest is 90 and 90 - 90 = 0 is less than 4 columns, so no extra is added and
		// 227 is returned.
		if (iRest - fTotalGaps * main.screenDensity >= iColumns) {
			// Division binds before subtraction, so iDelta is iRest minus the per-column share of
			// the gap pixels.
			int iDelta = iRest - (int) (fTotalGaps * main.screenDensity) / iColumns;
			Log.e("100500", "delta " + iDelta);
			if (iDelta > 0) iThumbSize += iDelta;
			Log.e("100500", "currentThumbSize " + iThumbSize);
		}

		// The column count goes to main.maxRowItems, while calcThumbSize stores its count in
		// AppPrefs.thumbColumns.
		main.maxRowItems = iColumns;
		return iThumbSize;
	}



	// The method to count the numbers of the columns
	static int countColumns(int iScreenLength, int iBaseColumns) {
		int iResult=0;
		
        // Splits main.thumbBase into iBaseColumns thumbs with one pixel before each and one at the
        // end, e.g. (1080 - 4 - 1)/4 = 268; an iBaseColumns of 0 throws ArithmeticException.
        int iThumbSize = (main.thumbBase - iBaseColumns - 1)/iBaseColumns;
					
		for(int i=1; i<1000; i++) {
			// Counts thumbs that fit with i+1 separator pixels: on 1080, 4*268 + 5 = 1077 fits and
			// 5*268 + 6 does not, giving 4. A thumb size of 0 lets every pass fit and yields 999.
			if(((i*iThumbSize)+(i+1))>iScreenLength) break;
			iResult++;
	    }			
		
		return iResult;
		
	}
	
	
	
	
	// The method to update the column counts
	static void updateColumnCounts() {

    	
		// A zero result from countColumns, when not even one thumb fits, would make this division
		// throw ArithmeticException.
		int iColumns = countColumns(main.screenWidth, AppPrefs.thumbColumns);
		// With width 1080 and 4 columns: (1080 - 4 - 1)/4 = 268.
		main.thumbSize = (main.screenWidth - iColumns - 1) / iColumns;

		
		// Repeats the count for the longer screen side, e.g. 2340 with thumbs of 268 fits 8
		// columns (2144 + 9), giving (2340 - 9)/8 = 291.
		iColumns = countColumns(main.maxScreenDimension, AppPrefs.thumbColumns);    	
		main.thumbScaleSize = (main.maxScreenDimension - iColumns - 1) / iColumns;
		
		
	}

	
	// The function to check if key exists
	public static boolean containsEntry(String pValue) {
		boolean isFound=false;
		
		// Returns false without searching once more than 30 images have been shown.
		if(AppPrefs.imagesShowed<=30) {
			// Only the first imagesShowed-1 slots are compared, e.g. imagesShowed 5 checks indexes
			// 0 to 3; a null pValue throws once the loop runs.
			for(int i=0; i<(AppPrefs.imagesShowed-1); i++) {
				if(pValue.equals(AppPrefs.shownFiles[i])) { isFound=true; break; }
			}
		}
				
		return isFound;
	}
	
	
	// The method to check Network Availibility
	public static boolean isNetworkAvailable(Context pContext) {
		ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// True only when an active network exists and reports both available and connected; each
		// call queries the manager afresh.
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
	}	
	
	
	// The method to share an image
	public static void shareImage(Context pContext, String pURL, String pFileName) {
		
		String shareAPath = main.cacheDir + "share/";
		// Names come from the current time in milliseconds, so while the digit count stays the
		// same, name order matches creation order, which the task's cleanup relies on.
		String shareFile = Long.toString(System.currentTimeMillis()) + ".jpg";		
		String sDir = "";
		
		// The same ads switch as clearOldCache picks the remote folder, with slashes on both sides
		// because pURL is joined directly.
		if(!AdsManager.isEnabled()) sDir = "/hi/";  else sDir = "/std/";
		
		File shareDir = new File(shareAPath);
		
		if (!shareDir.exists()) {
		     shareDir.mkdirs();
		}
			
		// Without a network only the error toast appears and no task starts.
		if(GalleryHelper.isNetworkAvailable(pContext)) {	
			Toast toast = Toast.makeText(pContext, pContext.getResources().getString(R.string.app_message_please_wait), Toast.LENGTH_SHORT);
			toast.show();
		
			ShareImageTask shareImageTask = new ShareImageTask(
					pContext, 
					pURL + sDir + pFileName,
					shareAPath, 
					shareFile);
		
			shareImageTask.execute();
		} else {
			Toast toast = Toast.makeText(pContext, pContext.getResources().getString(R.string.app_message_connection_error), Toast.LENGTH_SHORT);
			toast.show();
		}
		
	}
	
	
	
	// Downloads an image into the share folder and opens the share chooser
	public static class ShareImageTask extends AsyncTask<Void, Integer, Integer> {
		/**
		 * context is used in onPostExecute to start the chooser or show a toast; contentLength
		 * holds the server-reported size used to verify the download.
		 */
		protected Context context = null;
		protected String url = "";
		protected String fileName, cacheDir;
		protected long contentLength = 0;
	
		ShareImageTask(Context pContext, String pURL, String pCacheDir, String pFileName) {
			
			context = pContext;
			url = pURL;
			cacheDir = pCacheDir;
			fileName = pFileName;
		}
	
		@Override
		protected void onPreExecute() {
			Log.e("100500", "Share File: " + url);
		}
	
		/**
		 * Only a 3 second connect timeout is set; no read timeout. openConnection does not contact
		 * the server, which first happens at getContentLength.
		 */
		HttpURLConnection openConnection(URL url) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(3000);			
				return connection;
			} catch (SocketTimeoutException e) {
				if (connection != null) connection.disconnect();
			} catch (MalformedURLException e) { 
				if (connection != null) connection.disconnect();
			} catch (IOException e) { 
				if (connection != null) connection.disconnect();
			}			
			
			return null;
		}
		

	
		@SuppressWarnings("ResultOfMethodCallIgnored")
		@Override
		protected Integer doInBackground(Void... params) {
			
			//Clearing old files if more than five, keeping the latest five.
			File sd = new File(cacheDir);
			// Runs before the new download, so the five newest by name are kept and up to six
			// files exist afterwards.
			if(sd.listFiles()!=null) { 
				if(sd.listFiles().length>5) { 
					// Array to Sort
					File[] fl = sd.listFiles();
						    	
					// Sorting
					Arrays.sort(fl, new Comparator<File>(){
					    public int compare(File f1, File f2) { return f1.getName().compareTo(f2.getName()); } });
						
					// Deleting
					for (int x = 0; x < (fl.length-5); x++) {
						fl[x].delete();
						Log.e("100500", "DELETE " + fl[x].getName());
					}
					
				}
			}
			
			
			// Try to create the directory if it does not exist:
			File fileCache = new File(cacheDir);
			if (!fileCache.exists()) fileCache.mkdirs();
	
			// The file to which the data will be written:
			File file = new File(cacheDir + fileName);
			InputStream inputStream = null;
			HttpURLConnection connection = null;
			try {
				connection = openConnection(new URL(url));
			} catch (IOException e) { 
			}
		
			// A null connection, an unknown length (-1) or an empty body all skip the download,
			// and the chooser is not shown.
			if (!isEmptyResponse(connection)) {
				contentLength = connection.getContentLength();
				FileOutputStream fos = null;
	
				try {
					fos = new FileOutputStream(file);
					inputStream = connection.getInputStream();
				} catch (IOException e) { e.printStackTrace(); }
	
				
				byte[] buffer = new byte[8 * 1024];
				int bufferLength = 0;
				int percentCompleted = 0;
				int downloadedBytes = 0;
				int lastPercent = 1;
				
						
				while (true) { 
					try {
						// A stream that failed to open, as on an error status, ends the download at once.
						bufferLength = (inputStream == null) ? 0 : inputStream.read(buffer);
					} catch (IOException e) {  bufferLength = 0; e.printStackTrace();}
							
					if (bufferLength <= 0) break;
					
					try {
						fos.write(buffer, 0, bufferLength);
					} catch (IOException e) { e.printStackTrace();}
	
					downloadedBytes += bufferLength;						
	
					// E.g. 40960 of 102400 bytes gives 40; progress is published only when the
					// percentage rises, and onProgressUpdate does nothing with it.
					percentCompleted = (int) Math.round(((float) downloadedBytes / (float) contentLength) * 100.0);
					if (lastPercent < percentCompleted) {
						publishProgress(percentCompleted);
						lastPercent = percentCompleted;
					}
				} 						
							
				try {
					fos.close();
					if (inputStream != null) inputStream.close();
				} catch (IOException e) { e.printStackTrace(); }
	
				connection.disconnect();
				
				// A file whose size differs from Content-Length is deleted, so onPostExecute finds
				// no file and shows the error toast.
				File f = new File(cacheDir, fileName);
				if(f.exists()) {
					if(f.length()!=contentLength) {
						f.delete();
					} 
				} 
			} else if (connection != null) connection.disconnect();
				
			// onPostExecute does not read this value.
			return 10000;
		}
	
		@Override
		protected void onProgressUpdate(Integer... progress) {}
	
		boolean isEmptyResponse(HttpURLConnection connection) {
			return (connection == null || connection.getContentLength() <= 0);
		}
		
		@Override
		protected void onPostExecute(Integer i) {
			boolean isError = true;

			// Verify if file exists, otherwise post error
			File f = new File(cacheDir, fileName);
			// The file is shared only when it exists and is non-empty.
			if(f.exists()) { if(f.length()>0) isError=false; }
			

			if(!isError) {
				// Get the URI from the File
				File imageFile = new File(cacheDir, fileName);
				
				// getUriForFile throws IllegalArgumentException unless a FileProvider with this
				// authority covers the share folder.
				Uri uri = FileProvider.getUriForFile(main.appContext, AppConfig.packageName + ".provider", imageFile);
	
				// Create a new Intent to send messages
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
      			sendIntent.setType("image/*");
				// Lets the receiving app read the content URI without file permissions.
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.app_item_share_image)));	
			} 			
	
			if(isError) {
				Toast toast = Toast.makeText(context, context.getResources().getString(R.string.app_message_connection_error), Toast.LENGTH_SHORT);
				toast.show();				
			}			
		}
	} // Share Class

	
	
	// The method used to extract Boolean tag from a string
	public static boolean getBooleanTag(String pResponse, String pValue) {
		// Boolean.valueOf is true only for "true" ignoring case, so a missing tag gives false.
		return Boolean.valueOf(extractTag(pResponse, pValue));
	}
	
	// A missing tag yields an empty string, which makes Float.valueOf throw NumberFormatException.
	public static float getFloatTag(String pResponse, String pValue) {
		return Float.valueOf(extractTag(pResponse, pValue));
	}
	
	// A missing tag or text with spaces makes Integer.valueOf throw NumberFormatException.
	public static int getIntTag(String pResponse, String pValue) {
		return Integer.valueOf(extractTag(pResponse, pValue));
	}
	
	public static String getStringTag(String pResponse, String pValue) {
		return extractTag(pResponse, pValue);
	}
	
	private static String extractTag(String pResponse, final String pValue) {
		
		// For "<a>5</a>" and "a" returns "5"; null input or an absent tag returns an empty string.
		String xmlTag="";
		if(pResponse==null) {
			return xmlTag;
		} else if(pValue==null) {
			return xmlTag;
		} else {
			
			String xmlStartTag = "<" + pValue + ">";
			String xmlEndTag = "</" + pValue + ">";
									
			// Returns the text between the first start tag and the first end tag
			if(pResponse.contains(xmlStartTag)&&pResponse.contains(xmlEndTag))
				xmlTag = pResponse.substring(pResponse.indexOf(xmlStartTag) + xmlStartTag.length(), pResponse.indexOf(xmlEndTag));
				
			return xmlTag;
			
		}
		
	}


	// This is the utility method to read a file from the RAW folder to the cache folder
	public static void copyRawResource(Context pContext, String pPack, String pRes, String pFileName) {
		File sdCard;
		String TargetPath;

		// Create the cache folder if it does not exist
		sdCard = new File(main.cacheDir);
	    if (!sdCard.exists()) sdCard.mkdirs();

	    // Set the path string
	    TargetPath = main.cacheDir;

	    File newCacheFile = new File(TargetPath, pFileName);
	    // The target is deleted and recreated so no stale bytes remain from an earlier copy.
	    try { newCacheFile.delete(); } catch(Exception e) { }
	    try { newCacheFile.createNewFile(); } 
	    catch (IOException e) { }

	    try {
	        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(newCacheFile));
	        // Get the resource ID using the resources identifier
			int ress = pContext.getResources().getIdentifier(pPack + ":raw/" + pRes, null, null);
	        BufferedInputStream bis = new BufferedInputStream(pContext.getResources().openRawResource(ress));
	        // Copy whatever is available until the stream is exhausted
	        while(bis.available()>0) {
	            byte[] buffer = new byte[bis.available()];
	            bis.read(buffer);
	            out.write(buffer);
	        }
	        bis.close();
	        out.close();
	    } catch (IOException e) { }
		
	}

}
