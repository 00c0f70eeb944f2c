package com.melterex.crookcatcher.ui;

import android.support.v4.view.ViewPager;

/**
 * Marker type for indicators that follow ViewPager page changes.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
}
