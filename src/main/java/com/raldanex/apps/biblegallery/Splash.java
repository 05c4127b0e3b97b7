/*
 * Entry screen that goes straight to main when main is already initialized. Otherwise it runs
 * InitTask to prepare shared state first. On a background thread, InitTask picks the storage
 * directory for main.cacheDir, loads AppPrefs, records screen measurements, and copies the bundled
 * databases when they are missing or out of date. Back on the UI thread, onPostExecute marks main
 * as initialized, starts it and closes the splash.
 */
package com.raldanex.apps.biblegallery;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class Splash extends AppCompatActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	getSupportActionBar().hide();
    	setContentView(R.layout.activity_splash);
    	
    	// Skips all setup work when a previous run already finished it.
    	if (main.initialized) {
    		Intent intent = new Intent(Splash.this, 
    				main.class);
    		startActivity(intent);	
    		finish();
    	}else{
    		new InitTask(this).execute();
    		
    	}
	}
	
	public class InitTask extends AsyncTask<Void, Integer, Integer> {
		
		/**
		 * Kept so the result callback can start main and finish this splash.
		 */
		protected Splash splash = null; 
		
		InitTask(Splash splash){
			this.splash = splash;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The flag is set only after doInBackground has returned, so the shared fields are
			// filled by the time other screens check it.
			main.initialized = true;
			
			Intent intent = new Intent(Splash.this, 
    				main.class);
    		
    		splash.startActivity(intent);
    		splash.finish();
		}

		@Override
		protected void onPreExecute() {
		// nothing to do here 
		}

		@Override
		protected Integer doInBackground(Void... params) {
			//** accept cacheDir ******************************************************************
		  	try {
		  		// The external app directory is used only when storage is mounted and the
		  		// directory is non-null. The trailing "/" is needed because DatabaseManager builds
		  		// paths by concatenating names to it.
		  		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		  			if (splash.getApplicationContext() != null && splash.getApplicationContext().getExternalFilesDir(null) != null) {
		  				main.cacheDir = splash.getApplicationContext().getExternalFilesDir(null).getPath() + "/";
		  			}
				}
			} catch (Exception e) {
				//leave cacheDir empty
			}
		  	//if folder is not created
		  	if (main.cacheDir == ""){
		  		//toasts must be shown from the UI thread
		  		Splash.this.runOnUiThread(new Runnable() {
		  			@Override
		  			public void run() {
		  				Toast.makeText(Splash.this, "Application external folder not available", Toast.LENGTH_LONG).show();
		  			}
		  		});
				// Falls back to the internal files directory, also ending in "/".
				main.cacheDir = getFilesDir().getAbsolutePath() + "/";
			}
		  	
			//accept application preferences
			main.appPrefs = new AppPrefs();
			AppPrefs.load(getApplicationContext());
			 
			//accept appropriate dimensions
			main.thumbBase = GalleryHelper.getMinScreenDimension(Splash.this);
			main.maxScreenDimension = GalleryHelper.getMaxScreenDimension(Splash.this);
			main.screenDensity = GalleryHelper.getScreenDensity(Splash.this);
			main.screenWidth = GalleryHelper.getScreenWidth(Splash.this);

			//UNPACK APPropriate DATABASES IF ERASED.
			int installedDataVersion = GalleryHelper.readCachedInt(main.cacheDir);
			// Recopies the main database when the stored version is lower, for example stored 1
			// against a dataVersion of 2, or when the file is missing. The favorites database is
			// copied only when absent, so existing favorites survive data upgrades.
			if(installedDataVersion < main.dataVersion || !GalleryHelper.fileExists(main.mainDbName)) {
				GalleryHelper.copyRawResource(getApplicationContext(), getPackageName(), main.mainDbName, main.mainDbName);
			}
			//if favorites db does not exist - create it
			if(!GalleryHelper.fileExists(main.favoritesDbName))
				GalleryHelper.copyRawResource(getApplicationContext(), getPackageName(), 
						main.favoritesDbName, main.favoritesDbName);
		  	
		  	// onPostExecute does not use this value.
		  	return 100500;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		// nothing to do here 
			super.onProgressUpdate();
		}
		
	}
}
