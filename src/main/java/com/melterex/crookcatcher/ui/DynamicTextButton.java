package com.melterex.crookcatcher.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.utilities.AppUtils;

/**
 * FrameLayout holding one centred white TextView. Its width follows the text plus padding, and its
 * height is forced to 38dp.
 */
public class DynamicTextButton extends FrameLayout {

    private TextView textView;
    private Context context;

    private FrameLayout frameLayout = this;

    public DynamicTextButton(Context context) {
        super(context);
        init(context,null);
    }

    public DynamicTextButton(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context,attrs);
    }

    public DynamicTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        this.context = context;

        setClickable(true);

        textView = new TextView(context);

        textView.setTextColor(Color.WHITE);
        textView.setAllCaps(true);
        textView.setGravity(Gravity.CENTER);

        // attrs is null for the code-only constructor, so no text is read from XML.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DynamicTextButton);

        String sourceText = typedArray.getString(R.styleable.DynamicTextButton_android_text);
        typedArray.recycle();

        // set source text
        textView.setText(sourceText);

        // set layout params of textview (the only child of frame layout)
        FrameLayout.LayoutParams textViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // keep text centered
        textViewLayoutParams.gravity = Gravity.CENTER;
        textView.setLayoutParams(textViewLayoutParams);

        // set 16dp equivalent padding to left and right of text
        textView.setPadding(AppUtils.dpToPx(context, 16), 0, AppUtils.dpToPx(context, 16), 0);

        // add the textview to the frame layout
        addView(textView);

        // dynamic buttons have a width based on their text length.
        // determine width in a global layout listener, when it changes we know we have the correct width
        textView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        // Width of the text plus its padding on both sides, for example text +
                        // 16dp + 16dp. The text view's width already includes its padding.
                        int width = textView.getWidth();
                        // The cast assumes the parent is a RelativeLayout. Any other parent throws
                        // ClassCastException here.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                        layoutParams.width = width;
                        setLayoutParams(layoutParams);

                        // Removed after the first layout pass, so the width is set once and later
                        // text changes do not resize it.
                        textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is always 38dp, whatever the parent's measure spec asks.
        setMeasuredDimension(getMeasuredWidthAndState(), AppUtils.dpToPx(context, 38));     // set height to 38dp
    }

}
