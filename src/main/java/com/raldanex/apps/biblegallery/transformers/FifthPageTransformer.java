package com.raldanex.apps.biblegallery.transformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Rotate down: pages swing around a point below the screen.
 */
public class FifthPageTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		page.setPivotX(page.getWidth() * 0.5f);
		page.setPivotY(page.getHeight());
		page.setRotation(-15f * position);
	}
}
