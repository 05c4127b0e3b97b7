/*
 * Reads a cached config file (check.txt in the database directory) on a background thread and
 * checks it with GalleryHelper.isConfigInvalid. If it passes, parses its main, price, sale, alert
 * and cross sections into shared static state in main.appPrefs, AppConfig, BillingManager,
 * main.displayState and main.savedState. Back on the UI thread, onPostExecute refreshes the
 * layout. It then tries dialogs in priority order (developer alert, cross promotion, promo, buy,
 * update) and stops at the first one shown. The fields stopped and latestVersion carry results
 * from doInBackground to onPostExecute.
 */
package com.raldanex.apps.biblegallery;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UpdateCheckTask extends AsyncTask<Void, Integer, Integer> {

	protected Context context = null;
	protected main activity = null;
	protected String responseText = "";
	/**
	 * Set when the config is judged invalid; onPostExecute then returns right after the layout
	 * refresh.
	 */
	protected boolean stopped = false;
	
	/**
	 * Stays -1 unless parsed, so the update dialog's "greater than 25" test fails by default.
	 */
	int latestVersion = -1;
	/**
	 * Start timestamp in ms; dialogs are skipped if the whole check took more than 7 seconds from
	 * it.
	 */
	protected long startTime = 0;
	
	UpdateCheckTask(main act, Context ctx, long start) 
	{
		activity = act;
		context = ctx;
		startTime = start;
	}	
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Integer doInBackground(Void... arg0)
	{
		File configFile = new File((AppConfig.databaseDir + "/" + "check.txt"));
		// A missing file leaves responseText empty, and the validity check alone decides what
		// follows.
		if(configFile.exists())
		{
			InputStream inputStream;
			try
			{
				inputStream = new FileInputStream(configFile);
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String line = null;
				while((line = reader.readLine()) != null)
				{
					// Lines are concatenated without separators, so line breaks are dropped and
					// tags can span lines.
					responseText+= line;
				}
				reader.close();
				inputStream.close();
			}
			catch(IOException e)
			{
				// Text read before the failure is kept and still goes through the validity check.
				e.printStackTrace();
			}
		}
		
		// When this reports invalid, nothing is parsed and the file is deleted in the else branch.
		stopped = GalleryHelper.isConfigInvalid(responseText); 
		
		if(!stopped)
		{		
			// parse response from server and proceed		
			String substr = responseText.substring("<main>".length(),
					responseText.indexOf("</main>"));
	
			// Each section runs from its first opening tag to its first closing tag. If either tag
			// is missing, indexOf gives -1 and substring throws, which is not caught here.
			String substrPrice = responseText.substring(responseText.indexOf("<price>") + 
					"<price>".length(),
					responseText.indexOf("</price>"));
			
			String substrSale = responseText.substring(responseText.indexOf("<sale>") + 
					"<sale>".length(),
					responseText.indexOf("</sale>"));
			
			String substrAlert = responseText.substring(responseText.indexOf("<alert>") + 
					"<alert>".length(),
					responseText.indexOf("</alert>"));
	
			latestVersion = GalleryHelper.getIntTag(substr, "current_version");
			
			// !!! DOWNLOAD PARAMS !!!
			
			main.appPrefs.downloadEvery = 
				GalleryHelper.getIntTag(substr, "check_every");		
			
			main.appPrefs.showUpdateEvery = 
				GalleryHelper.getIntTag(substr, "show_update_alert_every");
			
			main.appPrefs.showUpdateAfterDays = 
				GalleryHelper.getIntTag(substr, "show_update_alert_after_days");
	
			main.appPrefs.showBuyEvery = 
				GalleryHelper.getIntTag(substr, "show_buy_alert_every");
			
			main.appPrefs.showBuyAfterDays = 
				GalleryHelper.getIntTag(substr, "show_buy_alert_after_days");
			
			main.appPrefs.showCrossAfterDays = 
				GalleryHelper.getIntTag(substr, "show_cross_alert_after_days");
	
			main.appPrefs.showCrossEveryStandard =
					GalleryHelper.getIntTag(substr, "show_cross_alert_if_not_pressed_every");
			
			main.appPrefs.showCrossEveryIfSuccessful = 
					GalleryHelper.getIntTag(substr, "show_cross_alert_if_pressed_every");
	
			AppConfig.contentUrl = GalleryHelper.getStringTag(substr, "alternative_link_content");
			AppConfig.alternativeLinkImages = GalleryHelper.getStringTag(substr, "alternative_link_images");
			
			// If one price fails to parse, those before it keep their new values and later ones
			// keep their previous values.
			try {
				AppConfig.priceFull = GalleryHelper.getFloatTag(substrPrice, "price_full");
				AppConfig.priceYear = GalleryHelper.getFloatTag(substrPrice, "price_year");
				AppConfig.priceMonth = GalleryHelper.getFloatTag(substrPrice, "price_month");
			} catch(Exception ex) { }
	
			// Base prices are copied first so they remain in effect when the sale prices below
			// fail to parse.
			BillingManager.fullPrice = AppConfig.priceFull;
			BillingManager.yearPrice = AppConfig.priceYear;
			BillingManager.monthPrice = AppConfig.priceMonth;		
			
			// !!! DOWNLOAD SALE PARAMS !!!
			
			BillingManager.discountDisabled =
				GalleryHelper.getBooleanTag(substrSale, "sale_disabled");
			
			BillingManager.discountId =
				GalleryHelper.getIntTag(substrSale, "sale_id");
			
			BillingManager.discountNotify =
				GalleryHelper.getBooleanTag(substrSale, "sale_notify");
			
			String saleStart = GalleryHelper.getStringTag(substrSale, "sale_start");
			String saleEnd = GalleryHelper.getStringTag(substrSale, "sale_end");
			Date dateStart,dateEnd;
			// Pattern is day.month.year; parsing uses the default time zone, so a date maps to
			// that day's local midnight.
			SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

			// If the start date parses but the end fails, discountStart is updated while
			// discountEnd keeps its earlier value.
			try
			{
				dateStart = format.parse(saleStart);
				BillingManager.discountStart = dateStart.getTime();
				dateEnd = format.parse(saleEnd);
				BillingManager.discountEnd = dateEnd.getTime();
			} 
			catch (ParseException e) 
			{
				e.printStackTrace();
			}
			
			// Sale prices override the base prices copied above, one by one, until a parse fails.
			try 
			{
				BillingManager.fullPrice = GalleryHelper.getFloatTag(substrSale, "sale_full");
				BillingManager.yearPrice = GalleryHelper.getFloatTag(substrSale, "sale_year");
				BillingManager.monthPrice = GalleryHelper.getFloatTag(substrSale, "sale_month");
			} catch(Exception ex) { }
				
			// !!! DOWNLOAD ALERT PARAMS !!!
			
			main.displayState.disabled = GalleryHelper.getBooleanTag(substrAlert, "alert_disabled");
			// Alert title and text come in a default plus four language-suffixed variants.
			main.displayState.id = GalleryHelper.getIntTag(substrAlert, "alert_id");
			
			main.displayState.title = GalleryHelper.getStringTag(substrAlert, "alert_caption");
			main.displayState.titlePt = GalleryHelper.getStringTag(substrAlert, "alert_caption-pt");
			main.displayState.titleEs = GalleryHelper.getStringTag(substrAlert, "alert_caption-es");
			main.displayState.titleFr = GalleryHelper.getStringTag(substrAlert, "alert_caption-fr");
			main.displayState.titleRu = GalleryHelper.getStringTag(substrAlert, "alert_caption-ru");
			
			main.displayState.text = GalleryHelper.getStringTag(substrAlert, "alert_text");
			main.displayState.textPt = GalleryHelper.getStringTag(substrAlert, "alert_text-pt");
			main.displayState.textEs = GalleryHelper.getStringTag(substrAlert, "alert_text-es");
			main.displayState.textFr = GalleryHelper.getStringTag(substrAlert, "alert_text-fr");
			main.displayState.textRu = GalleryHelper.getStringTag(substrAlert, "alert_text-ru");
			
			main.displayState.link = GalleryHelper.getStringTag(substrAlert, "alert_link");
			
			main.displayState.imageUrl = GalleryHelper.getStringTag(substrAlert, "alert_image_link");
			
			// Reuses the sale date format, with the same partial-update behaviour when only the
			// start parses.
			String alertStart = GalleryHelper.getStringTag(substrAlert, "alert_start");
			String alertEnd = GalleryHelper.getStringTag(substrAlert, "alert_end");
			try
			{
				Date dateStartAlert,dateEndAlert;
				dateStartAlert = format.parse(alertStart);
				main.displayState.startTime = dateStartAlert.getTime();
				dateEndAlert = format.parse(alertEnd);
				main.displayState.endTime = dateEndAlert.getTime();
			} 
			catch (ParseException e) 
			{
				e.printStackTrace();
			}
			
			// !!! DOWNLOAD CROSS PARAMS !!!
			
			responseText = responseText.substring(
					responseText.indexOf("<cross>"), 
					responseText.length());
			
			ArrayList<main.SavedState> crossEntries = new ArrayList<main.SavedState>();
			
			while((responseText.indexOf("<cross>") != -1) && (responseText.indexOf("</cross>") != -1))
			{
				// Spans from just after "<cross>" through the end of "</cross>", so the closing
				// tag stays inside the substring that the tag readers scan.
				String substrCross = responseText.substring(
						responseText.indexOf("<cross>") + "<cross>".length(), 
						responseText.indexOf("</cross>") + "</cross>".length());
			
				main.SavedState entry = new main.SavedState();
				
				entry.id = GalleryHelper.getIntTag(substrCross, "id");
				entry.appName = GalleryHelper.getStringTag(substrCross, "app");
				entry.appNamePt = GalleryHelper.getStringTag(substrCross, "app-pt");
				entry.appNameEs = GalleryHelper.getStringTag(substrCross, "app-es");
				entry.appNameFr = GalleryHelper.getStringTag(substrCross, "app-fr");
				entry.appNameRu = GalleryHelper.getStringTag(substrCross, "app-ru");
				
				entry.description = GalleryHelper.getStringTag(substrCross, "description");
				entry.descriptionPt = GalleryHelper.getStringTag(substrCross, "description-pt");
				entry.descriptionEs = GalleryHelper.getStringTag(substrCross, "description-es");
				entry.descriptionFr = GalleryHelper.getStringTag(substrCross, "description-fr");
				entry.descriptionRu = GalleryHelper.getStringTag(substrCross, "description-ru");

				entry.storeUrl = GalleryHelper.getStringTag(substrCross, "link");
				entry.iconUrl = GalleryHelper.getStringTag(substrCross, "icon");
				
				entry.screen1Url = GalleryHelper.getStringTag(substrCross, "screen1");
				entry.screen2Url = GalleryHelper.getStringTag(substrCross, "screen2");
				entry.screen3Url = GalleryHelper.getStringTag(substrCross, "screen3");
				
				crossEntries.add(entry);
				
				// Drops the consumed entry so the next pass finds the following "<cross>"; the
				// loop ends when either tag is gone.
				responseText = responseText.substring(
						responseText.indexOf("</cross>") + "</cross>".length(), 
						responseText.length());
			}
			
			if(crossEntries.size() > 0)
			{
				int chosenIndex = -1;
				
				// Picks the first entry, in file order, whose id exceeds lastShowedCrossId; e.g.
				// lastShowed 3 with ids [2, 5, 4] picks index 1 (id 5). If none is greater, e.g.
				// lastShowed 9, it falls back to index 0.
				for(int i = 0; i < crossEntries.size(); i++)
				{
					if(main.appPrefs.lastShowedCrossId < crossEntries.get(i).id)
					{
						chosenIndex = i;
						break;
					}
				}				
			
				if(chosenIndex == -1)
				{
					chosenIndex = 0;
				}
				
				// main.savedState is replaced only when at least one complete cross block was
				// parsed.
				main.savedState = crossEntries.get(chosenIndex);
			}	
		}
		else
		{
			try
			{
				configFile.delete();
			}
			catch(Exception ex)
			{
				
			}
		}
		
		// onPostExecute ignores this value.
		return 10000;
	}
	
	/**
	 * True if any of the five last-shown timestamps is under 24 * 3600 * 1000 = 86,400,000 ms ago;
	 * e.g. a buy dialog shown 10 hours earlier blocks all dialogs.
	 */
	protected boolean dialogShownWithinLastDay()
	{
		long now = System.currentTimeMillis();
		
		boolean result = false;
		
		try
		{
			if((now - main.appPrefs.lastShowCrossDate >= 24 * 3600 * 1000) &&
			    (now - main.appPrefs.lastShowRateusDate >= 24 * 3600 * 1000) &&
			    (now - main.appPrefs.lastShowBuyDate >= 24 * 3600 * 1000) &&
			    (now - main.appPrefs.lastShowDeveloperDate >= 24 * 3600 * 1000) &&
			    (now - main.appPrefs.lastShowUpdateDate >= 24 * 3600 * 1000))
			{
				result = false;
			}
			else
			{
				result = true;
			}		
		}
		catch(Exception ex)
		{
			
		}
		
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
	}

	@Override
	protected void onPostExecute(Integer aFinalValue)
	{			
		try
		{
			// Runs even for an invalid config; any exception from the refresh is swallowed.
			activity.updateLayoutForMode();
		}
		catch(Exception ex)
		{
			
		}

		if(stopped)
		{
			return;
		}
		
		if(dialogShownWithinLastDay())
		{
			return;
		}
			
		// E.g. startTime 8000 ms ago: dialogs are skipped because the check finished too late
		// after start.
		if(System.currentTimeMillis() - startTime > 1000 * 7)
		{
			return;
		}
			
		// ONLY ONE MESSAGE SHOULD BE SHOWN !!!
		
		// DISCOUNT MESSAGE
		
		if(!BillingManager.discountDisabled && 
			(main.appPrefs.lastShowedSaleId != BillingManager.discountId) &&
			(BillingManager.discountStart < System.currentTimeMillis()) &&
			(System.currentTimeMillis() < BillingManager.discountEnd)) 
		{
		    // need to save that this message was showed
		    main.appPrefs.lastShowedSaleId = BillingManager.discountId;
		    
		    // Reached only for an enabled sale whose id differs from the last recorded one and
		    // whose window contains now. The id is recorded above so each sale passes once. The
		    // formatted end date is discarded, so no dialog is shown and the checks below still
		    // run.
		    try
		    {
			    final Date dateEnd = new Date(BillingManager.discountEnd);
			    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
			    dateFormat.format(dateEnd);
		    }
		    catch(Exception ex)
		    {
		    	
		    }
		}		
		
		// DEVELOPER MESSAGE
		
		if(!main.displayState.disabled)
		{
			// A shown developer alert ends the chain; otherwise cross, promo, buy and update are
			// still considered.
			if(Dialogs.showDeveloperAlert())
			{
				return;
			}
		}
		
		boolean showPromo = false;
		boolean showFullPromo = false;
		
		if(!main.appPrefs.dontShowCross)
		{
			long now = System.currentTimeMillis();
			// The long division floors to whole days before rounding; e.g. 250,000,000 ms since
			// first launch gives 2.
			int delta = Math.round((now - main.appPrefs.firstLaunch) / (24 * 3600 * 1000));
			if(delta >= main.appPrefs.showCrossAfterDays)
			{
				// The cross dialog needs all seven fields of the chosen entry to be non-null and
				// non-empty.
				if((main.savedState.appName != null) &&
							(main.savedState.description != null) &&
							(main.savedState.storeUrl != null) &&
							(main.savedState.iconUrl != null) &&
							(main.savedState.screen1Url != null) &&
							(main.savedState.screen2Url != null) &&
							(main.savedState.screen3Url != null) &&
							(main.savedState.appName.length() > 0) &&
							(main.savedState.description.length() > 0) &&
							(main.savedState.storeUrl.length() > 0) &&
							(main.savedState.iconUrl.length() > 0) &&
							(main.savedState.screen1Url.length() > 0) &&
							(main.savedState.screen2Url.length() > 0) &&
							(main.savedState.screen3Url.length() > 0))
				{
					now = System.currentTimeMillis();
					// The interval depends on whether an earlier cross click succeeded. The L
					// suffix keeps the product long; e.g. 30 * 86,400,000 = 2,592,000,000 would
					// overflow int.
					if(main.appPrefs.crossSuccessfulClick)
					{
						showFullPromo = 
								((now - main.appPrefs.lastShowCrossDate) 
										>= main.appPrefs.showCrossEveryIfSuccessful * (24 * 3600 * 1000L));
					}
					else
					{
						showFullPromo =
								((now - main.appPrefs.lastShowCrossDate) 
										>= main.appPrefs.showCrossEveryStandard * (24 * 3600 * 1000L));
					}				
				}
			}
		}
			
		if(showFullPromo)
		{
			Dialogs.showCrossPromo();
		}
		else
		{
			// Whether the promo dialog reports being shown decides whether buy and update are
			// tried.
			showPromo = Dialogs.showPromoDialog(context, false);
			
			if(!showPromo)
			{
				long now = System.currentTimeMillis();
				int delta = Math.round((now - main.appPrefs.firstLaunch) / (24 * 3600 * 1000));		
				if(delta >= main.appPrefs.showBuyAfterDays)
				{
					now = System.currentTimeMillis();
					// Uses strictly greater than, unlike the cross check's >=, so exactly
					// showBuyEvery days is not enough.
					if((now - main.appPrefs.lastShowBuyDate) > main.appPrefs.showBuyEvery * (24 * 3600 * 1000L))
					{
						BillingManager.showBuyDialog(activity);
						showPromo = true;
					}
				}	
			}
			
			if(!showPromo)
			{
				if(!main.appPrefs.dontShowUpdate)
				{
					long now = System.currentTimeMillis();
					int delta = Math.round((now - main.appPrefs.firstLaunch) / (24 * 3600 * 1000));		
					if(delta >= main.appPrefs.showUpdateAfterDays)					
					{
						now = System.currentTimeMillis();
						// Only versions above 25 trigger the update check; the default -1 never
						// does.
						if(latestVersion > 25)
						{
							if((now - main.appPrefs.lastShowUpdateDate) > main.appPrefs.showUpdateEvery * (24 * 3600 * 1000L))
							{
								Dialogs.showUpdateDialog();					
							}
						}
					}				
				}
			}
		}
	}
}
