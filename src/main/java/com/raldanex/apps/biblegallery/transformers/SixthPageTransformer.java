package com.raldanex.apps.biblegallery.transformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Stack: the next page waits under the current one, which slides off.
 */
public class SixthPageTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		page.setTranslationX(position < 0 ? 0 : page.getWidth() * -position);
	}
}
