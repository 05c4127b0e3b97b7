/*
 * Width shrinks linearly with the offset, about the edge away from the centre.
 */
package com.raldanex.apps.biblegallery.transformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Accordion: pages fold towards their outer edge.
 */
public class SeventhPageTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		page.setPivotX(position < 0 ? 0 : page.getWidth());
		// E.g. position -0.25 gives 0.75.
		page.setScaleX(position < 0 ? 1 + position : 1 - position);
	}
}
