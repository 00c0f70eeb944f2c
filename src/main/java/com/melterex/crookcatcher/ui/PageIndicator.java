package com.melterex.crookcatcher.ui;

import androidx.viewpager.widget.ViewPager;

/**
 * Marker type for indicators that follow ViewPager page changes.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
}
