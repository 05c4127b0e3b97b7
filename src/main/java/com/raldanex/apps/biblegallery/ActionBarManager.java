/*
 * Keeps the custom action bar in step with AppPrefs.level, where 1 means grid, 2 means single
 * view, and any other value means home. The mode currently on screen is read back from the string
 * tag on the container's first child, so a layout is inflated and wired only when the mode
 * actually changes. The home and grid layouts each get a drawer button, a buy button that calls
 * BillingManager, and one button of their own. The view layout is still added to the container,
 * but the container itself is hidden.
 */
package com.raldanex.apps.biblegallery;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

public class ActionBarManager extends main {
	/**
	 * Shared static container that must be assigned before updateActionBar runs, because it is
	 * dereferenced without a null check.
	 */
	public static LinearLayout actionBarContainer;
	
	/**
	 * The constant names double as the tag strings set on each inflated layout, so renaming a
	 * constant also means changing the matching tag literals below.
	 */
	private enum ViewMode {
		INHOME, INGRID, INVIEW;
	}
	
	public void updateActionBar(){
		//cache the layout inflater service
		LayoutInflater layoutInflater = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		LinearLayout ll = null;
		
		//figure out what view mode we want to show
		ViewMode newMode = null;
		// Every level other than 1 or 2 falls through to home. For example, a level of 5 becomes
		// INHOME, and the switch below then rewrites the level to 0.
		if(AppPrefs.level == 1) {
			newMode = ViewMode.INGRID;
		}
		else
			if(AppPrefs.level == 2) {
				newMode = ViewMode.INVIEW;
			}
			else {//AppPrefs.level == 0
				newMode = ViewMode.INHOME;
			}
		
		//figure out what view mode we currently have
		ViewMode curMode = null;
		// An empty container leaves curMode null, which never equals newMode, so the first call
		// always inflates a layout.
		if(actionBarContainer.getChildCount() > 0) {
			String tag = (String) actionBarContainer.getChildAt(0).getTag();
			// Any tag other than INGRID or INHOME is read as INVIEW.
			curMode = tag.equals("INGRID") ? ViewMode.INGRID : tag.equals("INHOME") ? ViewMode.INHOME : ViewMode.INVIEW;
		}
		
		// When the mode is unchanged, the existing views and listeners are kept, and the grid
		// folder label is not set again.
		if(newMode != curMode) {
			actionBarContainer.removeAllViews();
			switch(newMode) {
				case INGRID:
					// Writes back the normalized level for this mode.
					AppPrefs.level = 1;
					ll = (LinearLayout)layoutInflater.inflate(R.layout.action_bar_custom_grid,  null);
					ll.setTag("INGRID");
					
					View ll_show_home = ll.findViewById(R.id.ab_ll_tree);
					TextView folderLabel = (TextView) ll.findViewById(R.id.folder);
					View ll_buy = ll.findViewById(R.id.ab_ll_buy);
					View ll_show_menu = ll.findViewById(R.id.ab_ll_menu_left);
					
					// Turns the stored category key into its display text. "G.Dore" maps to
					// categoryNames[1], and an unrecognised key gives an empty label.
					folderLabel.setText(AppPrefs.category.equals("Favorites") ? appContext.getResources().getString(R.string.app_item_favorites):
							AppPrefs.category.equals("Famous painters") ? categoryNames[0]:
								AppPrefs.category.equals("G.Dore") ? categoryNames[1]:
									AppPrefs.category.equals("J.Shnorr") ? categoryNames[2]:
										AppPrefs.category.equals("J.Tissot") ? categoryNames[3]:
											AppPrefs.category.equals("A.Durer") ? categoryNames[4] : "");

					
					ll_show_menu.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DrawerManager.drawerLayout.openDrawer(Gravity.LEFT, true);
						}
					});
					
					ll_show_home.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//HOME button 
							AppPrefs.level = 0;
							// The level is changed before the refresh is requested, because
							// updateActionBar derives its mode from this value.
							updateLayoutForMode();
						}
					});
					
					// The cast requires appContext to be an Activity when the button is clicked.
					ll_buy.setOnClickListener(new View.OnClickListener() {				
						@Override
						public void onClick(View v) {
							//BUY button 
							BillingManager.showBuyDialog((Activity)appContext);
						}
					});
					
					actionBarContainer.setVisibility(View.VISIBLE);
					break;
				case INHOME:
					AppPrefs.level = 0;
					ll = (LinearLayout)layoutInflater.inflate(R.layout.action_bar_custom_home,  null);
					ll.setTag("INHOME");
					
					View ll_dialog_promo = ll.findViewById(R.id.ab_ll_tree);
					View ll_buy1 = ll.findViewById(R.id.ab_ll_buy);
					View ll_show_menu1 = ll.findViewById(R.id.ab_ll_menu_left);
					
					TextView folderLabel1 = (TextView) ll.findViewById(R.id.folder);

					// Lets the home label shrink from 18 sp down to 10 sp in 1 sp steps so that it
					// fits its space.
					TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(folderLabel1, 10, 18, 1, TypedValue.COMPLEX_UNIT_SP);
					
					
					ll_show_menu1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DrawerManager.drawerLayout.openDrawer(Gravity.LEFT, true);
						}
					});
					
					ll_buy1.setOnClickListener(new View.OnClickListener() {				
						@Override
						public void onClick(View v) {
							//BUY button 
							BillingManager.showBuyDialog((Activity)appContext);
						}
					});
					
					// In the home layout, the same ab_ll_tree view opens the promo dialog instead
					// of going home as it does in the grid layout.
					ll_dialog_promo.setOnClickListener(new View.OnClickListener() {				
						@Override
						public void onClick(View v) {
							//TREE in Action bar button 
							//show home promo dialog
							Dialogs.showPromoDialog(main.appContext, true);
						}
					});
					
					actionBarContainer.setVisibility(View.VISIBLE);
					break;
				case INVIEW:
					AppPrefs.level = 2;
					ll = (LinearLayout)layoutInflater.inflate(R.layout.action_bar_custom_view,  null);
					ll.setTag("INVIEW");
					// The view layout is still added below so that its tag records INVIEW for the
					// next comparison, even though the bar is hidden.
					actionBarContainer.setVisibility(View.GONE);
					
					break;
			}
			
			// Every switch branch assigns ll, so a non-null layout is always added here.
			actionBarContainer.addView(ll);
		}
	}
}
