/*
 * Builds the left drawer from string resources and acts on taps by comparing the tapped label with
 * the stored labels. initDrawer must run first, since it fills the labels that menuItems and
 * onMenuItem read. refreshMenu rebuilds the list after the ads flag changes.
 */
package com.raldanex.apps.biblegallery;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The left drawer of activity_main: its labels, its list and what each item does.
 */
public class DrawerManager {
	/**
	 * Not assigned in this class; the tap handler closes it, so it must be set before the first
	 * tap.
	 */
	public static DrawerLayout drawerLayout;
	/**
	 * onMenuItem compares with equals in a fixed order, so if two labels had equal text the first
	 * branch would win.
	 */
	public static String disableAdsLabel, shareLabel, favoritesLabel, readBibleLabel, buyIkonLabel, prefsLabel, aboutLabel, exitLabel;

	private static ListView drawerList;
	private static DrawerListAdapter drawerAdapter;

	/**
	 * Labels are read before menuItems runs because it copies their current values into the list.
	 */
	public static void initDrawer(final main activity) {
		Resources res = activity.getResources();
		disableAdsLabel = res.getString(R.string.app_item_removeads);
		shareLabel = res.getString(R.string.app_item_share_app);
		favoritesLabel = res.getString(R.string.app_item_favorites);
		readBibleLabel = res.getString(R.string.app_item_read_bible);
		buyIkonLabel = res.getString(R.string.app_item_buy_ikon);
		prefsLabel = res.getString(R.string.app_item_prefs);
		aboutLabel = res.getString(R.string.app_item_about);
		exitLabel = res.getString(R.string.app_item_exit);

		drawerList = (ListView) activity.findViewById(R.id.left_drawer);
		drawerAdapter = new DrawerListAdapter(activity, menuItems());
		drawerList.setAdapter(drawerAdapter);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayout.closeDrawer(Gravity.LEFT);
				// Dispatches by label, not position, because the list has one more item while ads
				// are on, e.g. About is item 6 with ads and item 5 without.
				onMenuItem(activity, (String) drawerAdapter.getItem(position));
			}
		});
	}

	/**
	 * The disable-ads item is listed only while ads are on.
	 */
	private static String[] menuItems() {
		if (AdsManager.isEnabled()) {
			return new String[] { disableAdsLabel, shareLabel, favoritesLabel, readBibleLabel, buyIkonLabel, prefsLabel, aboutLabel, exitLabel };
		}
		return new String[] { shareLabel, favoritesLabel, readBibleLabel, buyIkonLabel, prefsLabel, aboutLabel, exitLabel };
	}

	/**
	 * Does nothing before initDrawer has created the adapter.
	 */
	public void refreshMenu(Context context) {
		if (drawerAdapter != null) drawerAdapter.updateItems(menuItems(), true);
	}

	/**
	 * A label that matches no branch does nothing.
	 */
	static void onMenuItem(main activity, String label) {
		Resources res = activity.getResources();
		if (label.equals(disableAdsLabel)) {
			BillingManager.showBuyDialog(activity);
		} else if (label.equals(shareLabel)) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.app_link_store));
			activity.startActivity(Intent.createChooser(intent, shareLabel));
		} else if (label.equals(favoritesLabel)) {
			AppPrefs.category = "Favorites";
			AppPrefs.level = 1;
			// the grid bar is rebuilt so that it shows the Favorites label
			ActionBarManager.actionBarContainer.removeAllViews();
			// reloadCursor comes before moveCursorToFirst and refreshCursor, which both use
			// main.cursor.
			activity.updateLayoutForMode();
			activity.reloadCursor();
			activity.moveCursorToFirst();
			main.gridAdapter.refreshCursor(main.cursor);
			// Empty favourites show the no-items view.
			main.noItemsView.setVisibility(main.cursor.getCount() == 0 ? TextView.VISIBLE : TextView.GONE);
		} else if (label.equals(readBibleLabel)) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(res.getString(R.string.app_link_read_bible))));
		} else if (label.equals(buyIkonLabel)) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(res.getString(R.string.app_link_buy_ikon))));
		} else if (label.equals(prefsLabel)) {
			PrefsActivity.initialized = true;
			// The result returns to main's onActivityResult under request code 1000.
			activity.startActivityForResult(new Intent(activity, PrefsActivity.class), 1000);
		} else if (label.equals(aboutLabel)) {
			activity.startActivity(new Intent(activity, AboutActivity.class));
		} else if (label.equals(exitLabel)) {
			// Finishes main only; the static state here and in AppPrefs remains.
			activity.finish();
		}
	}
}
