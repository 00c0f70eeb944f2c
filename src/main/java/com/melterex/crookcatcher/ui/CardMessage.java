package com.melterex.crookcatcher.ui;

import android.view.View;

/**
 * Plain data for a card. Setters return this so calls can be chained.
 */
public class CardMessage {

    /**
     * title has no setter, so getTitle always returns null.
     */
    private String title = null;
    private String message = null;
    /**
     * Stays -1 until setTextColor is called.
     */
    private int textColor = -1;
    /**
     * cardBackgroundColor and imageResource default to 0 when never set.
     */
    private int cardBackgroundColor;
    private String tag;
    private int imageResource;

    private String leftButtonText;
    private String rightButtonText;
    private View.OnClickListener leftButtonOnClickListener;
    private View.OnClickListener rightButtonOnClickListener;

    public CardMessage() {
    }

    public CardMessage setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public CardMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public CardMessage setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public CardMessage setCardBackgroundColor(int cardBackgroundColor) {
        this.cardBackgroundColor = cardBackgroundColor;
        return this;
    }

    public CardMessage setImageResource(int imageResource) {
        this.imageResource = imageResource;
        return this;
    }

    public CardMessage setLeftButton(String leftButtonText, View.OnClickListener leftButtonOnClickListener) {
        this.leftButtonText = leftButtonText;
        this.leftButtonOnClickListener = leftButtonOnClickListener;
        return this;
    }

    public CardMessage setRightButton(String rightButtonText, View.OnClickListener rightButtonOnClickListener) {
        this.rightButtonText = rightButtonText;
        this.rightButtonOnClickListener = rightButtonOnClickListener;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getCardBackgroundColor() {
        return cardBackgroundColor;
    }

    public int getImageResource() {
        return imageResource;
    }

    public String getLeftButtonText() {
        return leftButtonText;
    }

    public String getRightButtonText() {
        return rightButtonText;
    }

    public View.OnClickListener getLeftButtonOnClickListener() {
        return leftButtonOnClickListener;
    }

    public View.OnClickListener getRightButtonOnClickListener() {
        return rightButtonOnClickListener;
    }
}
