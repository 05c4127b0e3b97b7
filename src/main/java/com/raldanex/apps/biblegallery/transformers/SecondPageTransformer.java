/*
 * Scale is one minus the offset, floored at 0.85, and alpha maps that scale linearly onto 0.5 to
 * 1.
 */
package com.raldanex.apps.biblegallery.transformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Zoom out: pages shrink and fade while they move.
 */
public class SecondPageTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		float scale = Math.max(0.85f, 1 - Math.abs(position));
		page.setScaleX(scale);
		page.setScaleY(scale);
		// E.g. scale 0.9 gives about 0.67.
		page.setAlpha(Math.abs(position) >= 1 ? 0 : 0.5f + (scale - 0.85f) / 0.15f * 0.5f);
	}
}
