package com.raldanex.apps.biblegallery.transformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Flip: pages turn over around their vertical centre line.
 */
public class EighthPageTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		page.setTranslationX(page.getWidth() * -position);
		page.setRotationY(180f * position);
		page.setAlpha(Math.abs(position) < 0.5f ? 1 : 0);
	}
}
