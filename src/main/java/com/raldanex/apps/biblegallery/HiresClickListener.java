/*
 * Opens the activity's hi-res purchase dialog when the hi-res button is tapped for the item opened
 * through the given grid listener.
 */
package com.raldanex.apps.biblegallery;

import android.view.View;

final class HiresClickListener implements View.OnClickListener {

    final GridItemClickListener itemListener;

    HiresClickListener(GridItemClickListener itemListenerRef) {
        itemListener = itemListenerRef;
    }

    @Override
    public void onClick(View v) {
        itemListener.gridAdapter.mainActivity.showHiresDialog(itemListener.gridAdapter.mainActivity);
    }

}
