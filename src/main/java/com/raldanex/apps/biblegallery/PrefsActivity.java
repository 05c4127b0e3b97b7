/*
 * Shows the settings screen as a fixed seven-row list, backed by the static items array and
 * mirroring fields of AppPrefs. buildItems fills the rows by position: headers at 0 and 3,
 * checkboxes at 2 and 6, and choice rows at 1, 4 and 5. The click listener and syncValues both
 * rely on those exact positions. A checkbox click flips its flag in place and copies it into
 * AppPrefs. A choice row opens a dialog listing a string-array resource, stores the picked index
 * in AppPrefs, refreshes the row text through syncValues and redraws the list. Every change sets
 * main.pendingRefresh.
 */
package com.raldanex.apps.biblegallery;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PrefsActivity extends AppCompatActivity {
	
	/**
	 * onCreate refuses to build the screen until this flag is true.
	 */
	public static boolean initialized = false;
	
	/**
	 * The length of 7 must match the number of rows buildItems writes, which are indexes 0 through
	 * 6.
	 */
	private static PrefItem[] items = new PrefItem[7];
	/**
	 * Static so that the dialog listener can redraw the list after a choice is made.
	 */
	private static PrefsAdapter adapter;
	
	/**
	 * Refreshes only the five editable rows, using their fixed indexes and leaving headers 0 and 3
	 * alone. These indexes must stay in step with the order in buildItems.
	 */
	private void syncValues() {
		items[1].summaryText = thumbScaleName(AppPrefs.thumbScale);
		items[2].checked = AppPrefs.showImageNameInGrid;
		items[4].summaryText = animationName(AppPrefs.animation);
		items[5].summaryText = zoomName(AppPrefs.doubleTapZoomValue);
		items[6].checked = AppPrefs.bottomBarShow;
	}
	
	private static class PrefItem {
        boolean isHeader;
        boolean isCheckbox;
        boolean isTitle;
        boolean checked;
        String titleText;
        String summaryText;
        long id;
    }
    
	/**
	 * Creates fresh row objects whose id equals their index, so getItemId always returns the
	 * position.
	 */
	void resetItems() {
		for (int i = 0; i < items.length; i++) {		
			items[i] = new PrefItem();
			items[i].id = i;
			items[i].isHeader = false;
			items[i].isCheckbox = false;
			items[i].isTitle = false;
			items[i].checked = false;
		}
	}
	
	/**
	 * The preference value is used directly as an array index. For example, 0 gives the first
	 * entry, and a value past the end of the array throws ArrayIndexOutOfBoundsException.
	 */
	String animationName(int val) {
		Resources res = getResources();
		String[] names = res.getStringArray(R.array.array_animation);
		return names[val];
	}
	
	String thumbScaleName(int val) {
		Resources res = getResources();
		String[] names = res.getStringArray(R.array.array_thumb_scale_type);
		return names[val];
	}

	String zoomName(int val) {
		Resources res = getResources();
		String[] names = res.getStringArray(R.array.array_zoom);
		return names[val];
	}
	
	/**
	 * Each row's last field write uses i++, which moves on to the next row only after all of that
	 * row's fields are set.
	 */
	void buildItems(){
		resetItems();	
		int i = 0;
		Resources appRes = getResources();
	
		//********* HEADER Thumbs *******************************
		items[i].isHeader = true;
		items[i].isTitle = true;
		items[i].titleText = appRes.getString(R.string.app_prefs_thumbs);
		items[i++].summaryText = "";
		
		//Thumb scale type	
		items[i].titleText = appRes.getString(R.string.app_prefs_thumbs_thumb_scale_type);
		items[i++].summaryText = thumbScaleName(AppPrefs.thumbScale);
		//Show image names in grid
		items[i].titleText = appRes.getString(R.string.app_prefs_thumbs_show_images_names);
		items[i].summaryText = appRes.getString(R.string.app_prefs_thumbs_show_images_names_summary);
		items[i].isCheckbox = true;
		items[i++].checked = AppPrefs.showImageNameInGrid;
		
		//********* HEADER Interface *******************************
		items[i].isHeader = true;
		items[i].isTitle = true;
		items[i].titleText = appRes.getString(R.string.app_prefs_interface);
		items[i++].summaryText = "";
		
		//Animation on page view
		items[i].titleText = appRes.getString(R.string.app_prefs_interface_animation_paging);
		items[i++].summaryText = animationName(AppPrefs.animation);
		//Zoom value double tap
		items[i].titleText = appRes.getString(R.string.app_prefs_interface_zoom_double_tap);
		items[i++].summaryText = zoomName(AppPrefs.doubleTapZoomValue);
		//Show bottom bar
		items[i].titleText = appRes.getString(R.string.app_prefs_interface_show_bottom_panel);
		items[i].summaryText = appRes.getString(R.string.app_prefs_interface_show_bottom_panel_summary);
		items[i].isCheckbox = true;
		items[i++].checked = AppPrefs.bottomBarShow;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.e("100500", "Prefs.onCreate()");
    	super.onCreate(savedInstanceState);
    	// Without initialization, the activity finishes at once. It restarts through Splash only
    	// when main is also uninitialized.
    	if (!initialized) {
    		Log.e("100500", "prefs init failed!!!");
    		if (!main.initialized) {
    			//restart application through splashscreen
    			try {
    				// Any exception from the restart is swallowed, and finish still runs.
    				Intent intent = new Intent(PrefsActivity.this, 
    						Splash.class);
    				setResult(1001, intent);
    				startActivity(intent);	
    			}catch (Exception e) {
    			}
    		}
    		finish();
    		return;
    	}
        //Action bar
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.skyblue10Alfa)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.app_item_prefs));
        setContentView(R.layout.activity_prefs);
        // Cleared on entry so that it reports only the changes made during this visit.
        main.pendingRefresh = false;
  
        buildItems();
        
        ListView listView = (ListView) findViewById(R.id.prefsList);
        adapter = new PrefsAdapter(this);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setOnItemClickListener(itemClickListener);
    }
	
	/**
	 * Draws three row kinds: 0 for a plain row with a summary, 1 for a header title, and 2 for a
	 * checkbox row.
	 */
	public class PrefsAdapter extends BaseAdapter {
		Context context;
		LayoutInflater inflater;

		PrefsAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return items[position].id;
		}

		/**
		 * isCheckbox is tested last, so a row flagged as both a title and a checkbox gets type 2.
		 */
		@Override
		public int getItemViewType(int position) {
			PrefItem item = (PrefItem) getItem(position);
			int ret = 0;
			if (item.isTitle) ret = 1;
			if (item.isCheckbox) ret = 2;
			return ret;
		}

        private class ViewHolder {
          TextView name;
          TextView summary;
          CheckBox checkbox;
        }
        
        @Override
		public int getViewTypeCount() {
        	// Must equal the number of distinct values getItemViewType returns, so that ListView
        	// keeps a separate recycle pool for each kind.
        	return 3;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
            ViewHolder holder;
            PrefItem item = (PrefItem) getItem(position);
            // With typed recycling, a reused convertView already has this position's layout, so
            // its stored holder fits.
            if (view == null) {             	
            	if (getItemViewType(position) == 0){
            		view = inflater.inflate(R.layout.row_prefs_default, null);
            	}else if (getItemViewType(position) == 1){
            		view = inflater.inflate(R.layout.row_prefs_title, null);
            	}else if (getItemViewType(position) == 2){
            		view = inflater.inflate(R.layout.row_prefs_checkbox, null);
            	}
            	holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.name);
                // Title rows have no summary view and only checkbox rows have a CheckBox. The
                // fields left null are skipped when binding below.
                if (getItemViewType(position) != 1) {
                	holder.summary = (TextView) view.findViewById(R.id.summary);
                }else{
                	holder.summary = null;
                }
                if (getItemViewType(position) == 2) {
                	holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
                }else{
                	holder.checkbox = null;
                }
                
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            
            holder.name.setText(item.titleText);
            if (holder.summary != null) holder.summary.setText(item.summaryText);
            if (holder.checkbox != null) holder.checkbox.setChecked(item.checked);
            return view;
		}

		/**
		 * Headers are disabled, so the click listener never receives positions 0 or 3.
		 */
		@Override
		public boolean isEnabled(int position) {
			PrefItem item = (PrefItem) getItem(position);
			return !item.isTitle;
		}

	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			//clicked checkbox
			if (items[position].isCheckbox){
				CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
				// Flips the stored flag and shows it on the row's box straight away, without
				// refreshing the adapter.
				items[position].checked = !items[position].checked;
				cb.setChecked(items[position].checked);
				//set current checkbox state to global preferences
				switch (position) {
					case 2: AppPrefs.showImageNameInGrid = items[position].checked;
							break;
					case 6: AppPrefs.bottomBarShow = items[position].checked;
							break;
					default: return;
				}
				main.pendingRefresh = true;
				return;
			}
			
			//other clicks
			String title ="";
			String[] menuData = null;
			int selectedIndex = -1;
			// The remaining enabled rows are 1, 4 and 5. Each one supplies the option list, the
			// dialog title and the index of the current value.
			switch (position) {
				case 1: menuData = getResources().getStringArray(R.array.array_thumb_scale_type);
						title = getResources().getString(R.string.app_prefs_thumbs_thumb_scale_type);
						selectedIndex = AppPrefs.thumbScale;
						break;
				case 4: menuData = getResources().getStringArray(R.array.array_animation);
						title = getResources().getString(R.string.app_prefs_interface_animation_paging);
						selectedIndex = AppPrefs.animation;
						break;
				case 5: menuData = getResources().getStringArray(R.array.array_zoom);
						title = getResources().getString(R.string.app_prefs_interface_zoom_double_tap);
						selectedIndex = AppPrefs.doubleTapZoomValue;
						break;
			}
			
			// Kept in a final variable because the inner listener's own position parameter hides
			// the outer one.
			final int prefsId = position;
			//prepare and show dialog
			final Dialog dialog = new Dialog(PrefsActivity.this);
			dialog.setContentView(R.layout.menu_list);
			dialog.setTitle(title);
			ListView listView = (ListView) dialog.findViewById(R.id.menuView);
			//Creating an array adapter to add items to the listview
			MenuListAdapter menuAdapter = new MenuListAdapter(PrefsActivity.this, menuData, listView, selectedIndex);
			//Adding adapter to ListView
			listView.setAdapter(menuAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					switch (prefsId) {
						// The picked index is stored as the preference value and later reused as
						// an index into the same array. Picking the third zoom entry stores 2, and
						// zoomName(2) then shows that entry.
						case 1: if (position != -1) AppPrefs.thumbScale = position;
								break;
						case 4: if (position != -1) AppPrefs.animation = position;
								break;
						case 5: if (position != -1) AppPrefs.doubleTapZoomValue = position;
								break;
					}
					// syncValues must run before notifyDataSetChanged so that the redrawn row
					// shows the new name.
					syncValues();
					adapter.notifyDataSetChanged();
					main.pendingRefresh = true;
					dialog.dismiss();
				}
							
			});
			dialog.show();
		}
		
	};
	
	//Class to implement ListAdapter to build custom menu ListView
	public class MenuListAdapter extends ArrayAdapter<String> {
		private final Context context;
		/**
		 * The row whose position equals this index gets the current-value icon.
		 */
		private int selectedIndex;
		private ListView listView;
		/**
		 * Inside this adapter, this field hides the outer static items array.
		 */
		private String[] items;

		//Constructor
		public MenuListAdapter(Context context, String[] objects, ListView list, int itemIndex) {
			super(context, R.layout.row_menu, objects);
			this.context = context;
			this.items = objects;
			this.listView = list;
			this.selectedIndex = itemIndex;
			}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//Initialize the Layout Inflater
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			//Prepare View for single list item
			View rowView = inflater.inflate(R.layout.row_menu, parent, false);

			//Set TextView
			TextView textView = (TextView) rowView.findViewById(R.id.name);
			textView.setText(items[position]);

			//icon
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			// Also sets each drawn row's checked state in the ListView to match.
			if (selectedIndex == position){
				imageView.setImageResource(R.drawable.menu_current);
				listView.setItemChecked(position, true);
			}else{
				imageView.setImageResource(R.drawable.menu_empty);
				listView.setItemChecked(position, false);
			}
			return rowView;
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen at once. Changes were already written to AppPrefs when each click
        // happened.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	Log.e("100500", "prefsExit Block");
        	finish();
        	return true;
        }      
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
		// The up button in the action bar closes the screen just like Back.
		case android.R.id.home:
			Log.e("100500", "prefsExit Block");
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);		
	}

}
