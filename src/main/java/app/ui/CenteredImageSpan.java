package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Image span drawn vertically centred on the line, growing the line when the image is taller than
 * the text.
 */
public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(final Context context, final int drawableRes) {
        super(context, drawableRes);
        final Drawable drawable = getDrawable();
        // Empty bounds would draw nothing and report zero width, so intrinsic size is used.
        if (drawable != null && drawable.getBounds().isEmpty()) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
    }

    @Override
    public void draw(
            final Canvas canvas,
            final CharSequence text,
            final int start,
            final int end,
            final float x,
            final int top,
            final int y,
            final int bottom,
            final Paint paint) {
        final Drawable drawable = getDrawable();
        canvas.save();
        // Uses intrinsic height, not bounds; e.g. top 0, bottom 40, height 20 gives an offset of
        // 10.
        final int transY = top + (bottom - top - drawable.getIntrinsicHeight()) / 2;
        canvas.translate(x, transY);
        drawable.draw(canvas);
        // Restore undoes the translate so later spans draw at their own positions.
        canvas.restore();
    }

    @Override
    public int getSize(
            final Paint paint,
            final CharSequence text,
            final int start,
            final int end,
            final Paint.FontMetricsInt fontMetrics) {
        final Drawable drawable = getDrawable();
        final Rect rect = drawable.getBounds();
        // Metrics are null when only the width is wanted.
        if (fontMetrics != null) {
            final Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            final int fontHeight = fmPaint.bottom - fmPaint.top;
            final int drHeight = rect.bottom - rect.top;
            // the line only grows when the drawable is taller than the text
            final int extra = drHeight - fontHeight;

            if (extra > 0) {
                // Extra is added to the text's metrics, split with any odd pixel going below; e.g.
                // extra 7 raises the top by 3 and lowers the bottom by 4.
                final int half = extra / 2;
                fontMetrics.ascent = fmPaint.ascent - half;
                fontMetrics.descent = fmPaint.descent + extra - half;
                fontMetrics.top = fmPaint.top - half;
                fontMetrics.bottom = fmPaint.bottom + extra - half;
            } else {
                fontMetrics.ascent = fmPaint.ascent;
                fontMetrics.descent = fmPaint.descent;
                fontMetrics.top = fmPaint.top;
                fontMetrics.bottom = fmPaint.bottom;
            }
        }
        // Width is the right edge of the bounds, which equals the width when left is 0.
        return rect.right;
    }
}
