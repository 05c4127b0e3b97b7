/*
 * Cancels the swipe's movement and sets opacity from the offset.
 */
package com.raldanex.apps.biblegallery.transformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Fade: pages stay in place and cross-fade.
 */
public class ThirdPageTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		page.setTranslationX(page.getWidth() * -position);
		// E.g. position 0.3 gives alpha 0.7.
		page.setAlpha(Math.abs(position) >= 1 ? 0 : 1 - Math.abs(position));
	}
}
