package com.melterex.crookcatcher.ui.VuMeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** The "playing" mark of a sound row: three bars. */
public class VuMeterView extends View {

    private final Paint paint = new Paint();

    public VuMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF43A047);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Five equal columns: bars in the first, third and fifth, gaps between. Heights are
        // fractions of the view, and the bars rise from the bottom.
        float w = getWidth() / 5f;
        float h = getHeight();
        float[] heights = {0.5f, 1f, 0.7f};
        for (int i = 0; i < 3; i++) {
            canvas.drawRect(w * (2 * i), h * (1 - heights[i]), w * (2 * i + 1), h, paint);
        }
    }
}
