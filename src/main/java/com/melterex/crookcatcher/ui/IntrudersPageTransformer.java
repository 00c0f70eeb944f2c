package com.melterex.crookcatcher.ui;

import androidx.viewpager.widget.ViewPager;
import android.view.View;

/**
 * Keeps the date title and button fixed while pages swipe. The cover image fades and shrinks as
 * its page leaves to the left.
 */
public class IntrudersPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {

        final View button = page.findViewById(2131689625),
                dateTitle = page.findViewById(2131689622);
        final View text = page.findViewById(2131689624),
                cover = page.findViewById(2131689587);

        // Translating by -position * pageWidth cancels the pager's own scroll.
        final int pageWidth = page.getWidth();

        // counter the page scroll so the date title and button stay in place
        dateTitle.setTranslationX(-position * pageWidth);
        button.setTranslationX(-position * pageWidth);

        if(position < -1) { // [-infinity,-1)
            // this page is way off-screen to the left
            cover.setAlpha(0);
        } else if(position <= 0){ // [-1,0]
            // use the default slide transition when moving to the left page
            cover.setAlpha(1);
            cover.setTranslationX(0);
            cover.setScaleX(1);
            cover.setScaleY(1);

            // Text alpha reaches 0 once the page is a fifth of the way out: position 0.2 gives 1 -
            // 1 = 0.
            text.setAlpha(1 - 5 * position);

        } else if(position <= 1){ // (0,1]

            // fade and shrink the image as the page slides out
            cover.setAlpha(1 - position);
            // Holds the cover in place so it fades over the incoming page instead of sliding.
            cover.setTranslationX(pageWidth * -position);
            // Scale goes from 1 at position 0 to 0.75 at position 1. For example, 0.5 gives 0.875.
            final float scaleFactor = 0.75f + (0.25f * (1- Math.abs(position)));
            cover.setScaleX(scaleFactor);
            cover.setScaleY(scaleFactor);

            text.setAlpha(1 - 5 * position);

        } else { // (1,+infinity]
            // this page is way off-screen to the right
            cover.setAlpha(0);
        }
    }
}
