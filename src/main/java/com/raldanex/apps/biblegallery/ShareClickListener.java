/*
 * Shares the current item's image by passing the activity, the base URL joined with the item's
 * directory, and the file name to GalleryHelper.shareImage.
 */
package com.raldanex.apps.biblegallery;

import android.view.View;

final class ShareClickListener implements View.OnClickListener {

    final GridItemClickListener itemListener;

    ShareClickListener(GridItemClickListener itemListenerRef) {
		itemListener = itemListenerRef;
	}

	@Override
	public void onClick(View v) {
		String imgPath = main.imageBaseUrl + itemListener.dir;
        GalleryHelper.shareImage( itemListener.gridAdapter.mainActivity, imgPath, itemListener.file );
    }

}
