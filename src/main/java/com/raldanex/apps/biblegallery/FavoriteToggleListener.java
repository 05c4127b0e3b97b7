/*
 * Flips the favorite flag of the item held by a GridItemClickListener, swaps the top-bar star icon
 * to match, and redraws the grid and category list, which read favorite state from the database.
 */
package com.raldanex.apps.biblegallery;

import android.view.View;

final class FavoriteToggleListener implements View.OnClickListener {

	final GridItemClickListener itemListener;

    FavoriteToggleListener( GridItemClickListener itemListenerRef ) {
		itemListener = itemListenerRef;
	}

	@Override
	public void onClick(View v) {
		if (DatabaseManager.isFavorite(itemListener.itemId)) {
			DatabaseManager.removeFavorite(itemListener.itemId);
			main.favoriteImageView.setImageDrawable(itemListener.gridAdapter.mainActivity.getResources().getDrawable(R.drawable.btn_favorites_no));
		} else {
			DatabaseManager.addFavorite(itemListener.itemId);
			main.favoriteImageView.setImageDrawable(itemListener.gridAdapter.mainActivity.getResources().getDrawable(R.drawable.btn_favorites_yes));
		}
		// In the Favorites category the grid is queried again, so an item just removed drops out
		// of the grid.
		if (AppPrefs.category.equals("Favorites")) {
			itemListener.gridAdapter.mainActivity.reloadCursor();
			main.gridAdapter.refreshCursor(main.cursor);
		}
		main.gridAdapter.notifyDataSetChanged();
		main.categoryAdapter.notifyDataSetChanged();
	}
}
