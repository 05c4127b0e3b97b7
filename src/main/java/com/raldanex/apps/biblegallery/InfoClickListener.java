/*
 * Shows the info dialog with the name, author, date, size, type, location and source copied into
 * the grid listener that opened the current item.
 */
package com.raldanex.apps.biblegallery;

import android.view.View;

final class InfoClickListener implements View.OnClickListener {

    final GridItemClickListener itemListener;

    InfoClickListener( GridItemClickListener itemListenerRef ) {
		itemListener = itemListenerRef;
	}

	@Override
	public void onClick(View v) {
        Dialogs.showInfoDialog( itemListener.gridAdapter.mainActivity, itemListener.name, itemListener.author, itemListener.date, itemListener.size, itemListener.type, itemListener.location, itemListener.source );
	}
}
