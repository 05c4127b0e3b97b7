package com.raldanex.apps.biblegallery.transformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Depth: the page on the left slides out, the one on the right fades in from behind, growing.
 */
public class FirstPageTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		if (position <= 0 || position >= 1) {
			page.setAlpha(position <= -1 || position >= 1 ? 0 : 1);
			page.setTranslationX(0);
			page.setScaleX(1);
			page.setScaleY(1);
			return;
		}
		float scale = 0.75f + 0.25f * (1 - position);
		page.setAlpha(1 - position);
		page.setTranslationX(page.getWidth() * -position);
		page.setScaleX(scale);
		page.setScaleY(scale);
	}
}
