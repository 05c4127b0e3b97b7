/*
 * Opens the full-screen pager on the grid cell that was tapped. The grid adapter builds one
 * listener per bound cell and copies that row's values into final fields. onClick moves the
 * activity to level 2 and reloads the pager cursor. It then fills the shared info and top-bar
 * views and hands itself to the Info, Share, Favorite and, when offered, Hires listeners, which
 * read those fields. The pager adapter is rebuilt and moved to the item's position last, once the
 * cursor it reads is loaded.
 */
package com.raldanex.apps.biblegallery;

import android.view.View;
import android.widget.LinearLayout;

final class GridItemClickListener implements View.OnClickListener {

	final main.GridCursorAdapter gridAdapter;
	final long itemId;
	/**
	 * Row index in the grid cursor, reused as the pager index, so both cursors need to list rows
	 * in the same order.
	 */
	final int position; 
	final int hires;
	final String file;
	final String author;
	final String name;
	final String date;
	/**
	 * Row count of the grid cursor, shown after the slash in the position label.
	 */
	final int count;
	final boolean favorite;
	final String size;
	final String type;
	final String location;
	final String source;
	final String dir;

	GridItemClickListener(main.GridCursorAdapter gridAdapterRef, final long itemIdRef, final int positionRef, final int hiresRef, final String fileRef, final String authorRef, final String nameRef, final String dateRef, final int countRef, final boolean favoriteRef, final String sizeRef, final String typeRef, final String locationRef, final String sourceRef, final String dirRef) {
		gridAdapter = gridAdapterRef;
		itemId = itemIdRef;
		position = positionRef; 
		hires = hiresRef;
		file = fileRef;
		author = authorRef;
		name = nameRef;
		date = dateRef;
		count = countRef;
		favorite = favoriteRef;
		size = sizeRef;
		type = typeRef;
		location = locationRef;
		source = sourceRef;
		dir = dirRef;
	}

	@Override
	public void onClick(View thumbView) {

        // Level 2 is the pager mode. It is set before updateLayoutForMode so that call makes the
        // pager and bottom bar visible.
        AppPrefs.level = 2;
        AppPrefs.itemId = itemId;
        AppPrefs.curPos = position;
        gridAdapter.mainActivity.updateLayoutForMode();
        
        GalleryHelper.clearOldCache();
        
        gridAdapter.mainActivity.reloadPagerCursor();
        gridAdapter.mainActivity.movePagerCursorToFirst();
        
        if (AppPrefs.bottomBarShow) {
            main.infoBottomLayout.setVisibility(LinearLayout.VISIBLE);
        } else {
            main.infoBottomLayout.setVisibility(LinearLayout.GONE);
        }

        if ((hires == 1) && AdsManager.isEnabled()) {
            main.hiresBackLayout.setVisibility(LinearLayout.VISIBLE);
            main.hiresButtonLayout.setOnClickListener(new HiresClickListener(this));
        }

        if (AdsManager.isEnabled()) {

            // 43200000 ms is 12 hours. Once the window has passed, the counter and all 30 stored
            // file names start over.
            if (System.currentTimeMillis() - AppPrefs.imagesFirstShowedDate > 43200000) {
                AppPrefs.imagesFirstShowedDate = System.currentTimeMillis();
                AppPrefs.imagesShowed = 0;
                for (int i = 0; i < 30; i++) {
                    AppPrefs.shownFiles[i] = "";
                }
            }

            if (!GalleryHelper.containsEntry(file)) {
                if (AppPrefs.imagesShowed < 30) {
                    AppPrefs.shownFiles[AppPrefs.imagesShowed] = file;
                }
                AppPrefs.imagesShowed++;
            }

            // Example: with imagesShowed at 25, a new file lands in slot 25 and the count becomes
            // 26, which resets it to 0, so slots past 25 are never written.
            if (AppPrefs.imagesShowed > 25) {
                AppPrefs.imagesShowed = 0;
            }
            AppPrefs.imagesShowedForever++;
        }

        main.backTextView.setText(author + " - " + name);
		main.infoNameView.setText(author + " - " + name + ", " + date);
		main.infoPosView.setText(Integer.toString(position + 1) + " / " + Integer.toString(count));
        
        if (favorite) {
	        main.favoriteImageView.setImageDrawable(gridAdapter.mainActivity.getResources().getDrawable(R.drawable.btn_favorites_yes));
        } else {
	        main.favoriteImageView.setImageDrawable(gridAdapter.mainActivity.getResources().getDrawable(R.drawable.btn_favorites_no));
        }
        
        main.infoButtonLayout.setOnClickListener(new InfoClickListener(this));
        main.shareButtonLayout.setOnClickListener(new ShareClickListener(this));
        main.favoriteButtonLayout.setOnClickListener(new FavoriteToggleListener(this));

        // setCurrentItem must follow setAdapter, because before that the pager has no pages to
        // move to.
        gridAdapter.mainActivity.pagerAdapter = gridAdapter.mainActivity.new ImagePagerAdapter(gridAdapter.mainActivity, gridAdapter.mainActivity.pagerCursor);
        gridAdapter.mainActivity.viewPager.setAdapter(gridAdapter.mainActivity.pagerAdapter);
        gridAdapter.mainActivity.viewPager.setCurrentItem(position);
        AdsManager.maybeShowInterstitial(file);
	}

}
