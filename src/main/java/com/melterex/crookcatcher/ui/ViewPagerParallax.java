package com.melterex.crookcatcher.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose background image scrolls slower than its pages: over maxPages pages the image
 * moves once across its own width.
 */
public class ViewPagerParallax extends ViewPager {

    private Bitmap background;
    private int maxPages = 1;

    public ViewPagerParallax(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default; without this the background is never drawn.
        setWillNotDraw(false);
    }

    public void setMaxPages(int maxPages) {
        // At least 1, so onDraw never divides by zero.
        this.maxPages = Math.max(1, maxPages);
    }

    /** Takes the image from a raw or drawable resource. */
    public void setBackgroundAsset(int resId) {
        background = BitmapFactory.decodeResource(getResources(), resId);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (background != null && getWidth() > 0 && getHeight() > 0) {
            // The image is scaled to the pager's height; what is wider than the pager scrolls.
            float scale = (float) getHeight() / background.getHeight();
            float extra = Math.max(0, background.getWidth() * scale - getWidth());
            // For example, a 1000 px pager with maxPages 4 at scrollX 2000 has moved the image
            // half its extra width. Past 4000 it stays at the end.
            float progress = Math.min(1f, getScrollX() / (float) (getWidth() * maxPages));
            // Drawing from scrollX keeps the image fixed on screen, so only the parallax shift
            // moves it.
            int left = (int) (getScrollX() - extra * progress);
            canvas.drawBitmap(background, null,
                    new Rect(left, 0, left + (int) (background.getWidth() * scale), getHeight()), null);
        }
        super.onDraw(canvas);
    }
}
