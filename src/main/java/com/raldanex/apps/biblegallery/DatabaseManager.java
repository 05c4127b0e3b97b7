/*
 * Holds two lazily opened static SQLite handles, one for the main database and one for the
 * favorites database, both stored under main.cacheDir. Favorites are added, removed and looked up
 * by general_id in the favorites table. Each open call returns true at once if its handle is
 * already open. Otherwise it reopens the file, or returns false when the file is missing or cannot
 * be opened. Each favorites operation opens the database first and quietly does nothing, or
 * reports false, when the open fails.
 */
package com.raldanex.apps.biblegallery;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

public class DatabaseManager {
	//databases
	private static SQLiteDatabase mainDb;
	private static SQLiteDatabase favoritesDb;
	
	public static boolean openMainDb() {
		// The file check runs before the open-state check, so a deleted file makes this return
		// false even while an earlier handle is still open.
		if(!fileExists(main.mainDbName))
			return false;
		//already opened
		if(mainDb != null) {
			if (mainDb.isOpen()) {
				return true;
			}
		}
		try {
			// The path is built by plain concatenation, so cacheDir must end with a separator.
			// Splash always appends "/" to it.
			mainDb = SQLiteDatabase.openDatabase(main.cacheDir + main.mainDbName, null, SQLiteDatabase.OPEN_READWRITE);
			return true;
		} catch (SQLiteException sqle) {
			// Clearing the handle lets the next call try again.
			mainDb = null;
			return false;
		}		
	}

	public static boolean openFavoritesDb() {
		if(!fileExists(main.favoritesDbName))
			return false;
		//already opened
		if(favoritesDb != null) {
			if (favoritesDb.isOpen()) {
				return true;
			}
		}
		try {
			favoritesDb = SQLiteDatabase.openDatabase(main.cacheDir + main.favoritesDbName, null, SQLiteDatabase.OPEN_READWRITE);
			return true;
		} catch (SQLiteException sqle) {
			favoritesDb = null;
			return false;
		}		
	}

	public static void closeMainDb() {
		if(mainDb != null) {
			if (mainDb.isOpen()) {
				mainDb.close();
			}
		}
		// The handle is cleared in every case so the next getter reopens the file.
		mainDb = null;
	}

	public static void closeFavoritesDb() {
		if(favoritesDb != null) {
			if (favoritesDb.isOpen()) {
				favoritesDb.close();
			}
		}
		favoritesDb = null;
	}

	/**
	 * Returns null when the file is missing or opening fails, so callers have to check the result.
	 */
	static SQLiteDatabase getMainDb() {
		openMainDb();
		return mainDb;
	}

	static SQLiteDatabase getFavoritesDb() {
		openFavoritesDb();
		return favoritesDb;
	}

	static void addFavorite(long id) {
		if (!openFavoritesDb()) return;
		boolean transSuccess = false;
		// The single insert is committed only if it did not throw. Otherwise endTransaction rolls
		// it back.
		favoritesDb.beginTransaction();
		
		ContentValues favoriteValues = new ContentValues();
		favoriteValues.put("general_id", id);
		try {
			favoritesDb.insert("favorites", null, favoriteValues);
			transSuccess = true; 
		} catch (SQLiteException e) {
			transSuccess = false;
		}
		if(transSuccess)
			favoritesDb.setTransactionSuccessful();
		favoritesDb.endTransaction();
	}
	
	static void removeFavorite(long id) {
		if (!openFavoritesDb()) return;
		boolean transSuccess = false;
		favoritesDb.beginTransaction();
		
		try {
			 // Removes every row with this id, including duplicates.
			 favoritesDb.delete("favorites", "general_id=?", new String[]{Long.toString(id)});
			transSuccess = true; 
		} catch (SQLiteException e) {
			transSuccess = false;
		}
		if(transSuccess)
			favoritesDb.setTransactionSuccessful();
		favoritesDb.endTransaction();
	}
	
	static boolean isFavorite(long id) {
		if (!openFavoritesDb()) return false;
		// Any number of matching rows counts as a favorite.
		String query = "SELECT * FROM favorites WHERE general_id=" + Long.toString(id) + ";"; 
		Cursor c = getFavoritesDb().rawQuery(query, null);
		
		boolean favorite = false;
		if(c != null) {
			if(c.getCount() > 0)
				favorite = true;
			c.close();
		}
		
		return favorite;
	}
	

	/**
	 * Resolves the name against cacheDir, the same directory the open methods use.
	 */
	public static boolean fileExists(String fileName) {
		File file = new File(main.cacheDir, fileName);
		return file.exists();
	}

}
