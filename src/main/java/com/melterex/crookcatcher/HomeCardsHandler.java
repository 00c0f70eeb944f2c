package com.melterex.crookcatcher;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melterex.crookcatcher.ui.CardMessage;

import java.util.HashMap;

/**
 * Inflates card messages into a container and keeps track of them by tag,
 * so a message can be dismissed if we know the unique tag it was added with
 */

public class HomeCardsHandler {

    private Context context;
    private ViewGroup container;
    private LayoutInflater inflater;

    private HashMap<String, View> tagMap = new HashMap<>();

    public HomeCardsHandler(Context context,
                            ViewGroup container,
                            LayoutInflater inflater) {
        this.context = context;
        this.container = container;
        this.inflater = inflater;
    }

    /**
     * Inflates a new CardMessage with cardMessage's data
     *
     * @param cardMessage - All data structured
     * @param animate     - To animate cards when they are added (for new cards when view already
     *                    made)
     * @return The completed inflation
     */
    public View inflateMessage(final CardMessage cardMessage, boolean animate) {
        return inflateMessage(cardMessage, 0, animate);
    }

    public View inflateMessage(final CardMessage cardMessage) {
        return inflateMessage(cardMessage, 0, false);
    }

    // Returns null if a message with the same tag is already showing
    public View inflateMessage(final CardMessage cardMessage,
                               final int index,
                               final boolean animate) {

        View cardView = null;

        if (!isMessageShowing(cardMessage.getTag())) {

            cardView = inflater.inflate(R.layout.m_card_home_cardmessage, container, false);

            View finalCardView = populateView(cardView, cardMessage);

            container.addView(finalCardView, index);

            if (animate) {

                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(container.getWidth(), View.MeasureSpec.AT_MOST);
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.AT_MOST);
                finalCardView.measure(widthMeasureSpec, heightMeasureSpec);
                int childViewHeight = finalCardView.getMeasuredHeight();
                animateInView(finalCardView, childViewHeight, null);
            }

            if (cardMessage.getTag() != null) {
                tagMap.put(cardMessage.getTag(), cardView);
            }
        }

        return cardView;

    }

    // Expands the view from zero height to itemHeight, then fades it in
    private void animateInView(final View view,
                               final int itemHeight,
                               Animation.AnimationListener animationListener) {

        view.setVisibility(View.VISIBLE);
        view.getLayoutParams().height = 0;
        view.requestLayout();

        AnimationSet set = new AnimationSet(true);

        Animation collapseanim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                if (interpolatedTime == 1) {
                    view.setVisibility(View.VISIBLE);
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.requestLayout();
                } else {

                    view.getLayoutParams().height = (int) (itemHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        collapseanim.setDuration(300);
        collapseanim.setFillAfter(true);
        set.addAnimation(collapseanim);

        Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeIn.setDuration(250);
        fadeIn.setFillAfter(true);
        fadeIn.setStartOffset(400);
        set.addAnimation(fadeIn);

        if (animationListener != null) {
            set.setAnimationListener(animationListener);
        }
        view.startAnimation(set);
    }

    /**
     * Sets values from the CardMessage to the UI elements of the card
     *
     * @param cardView      R.layout.m_card_home_cardmessage
     * @param cardMessage - All data structured
     * @return The populated card view
     */
    private View populateView(View cardView, CardMessage cardMessage) {

        TextView tv_title = (TextView) cardView.findViewById(R.id.cardMessages_title);

        String title = cardMessage.getTitle();
        if (title != null) {
            tv_title.setText(title);
            tv_title.setTextColor(cardMessage.getTextColor());
        } else {
            tv_title.setVisibility(View.GONE);
        }

        TextView tv_message = (TextView) cardView.findViewById(R.id.cardMessages_content);

        String message = cardMessage.getMessage();
        if (message != null) {
            tv_message.setText(message);
            tv_message.setTextColor(cardMessage.getTextColor());
        } else {
            tv_message.setVisibility(View.GONE);
        }

        CardView mCardView = (CardView) cardView;
        mCardView.setCardBackgroundColor(cardMessage.getCardBackgroundColor());

        ImageView imageView = (ImageView) cardView.findViewById(R.id.cardMessages_image);

        if (cardMessage.getImageResource() != 0) {
            imageView.setImageResource(cardMessage.getImageResource());
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        if (cardMessage.getLeftButtonText() != null && cardMessage.getLeftButtonOnClickListener() != null) {

            Button button = (Button) cardView.findViewById(R.id.cardMessages_leftButton);

            button.setVisibility(View.VISIBLE);

            button.setText(cardMessage.getLeftButtonText());
            button.setTextColor(cardMessage.getTextColor());

            button.setOnClickListener(cardMessage.getLeftButtonOnClickListener());
        } else {
            Button button = (Button) cardView.findViewById(R.id.cardMessages_leftButton);
            button.setVisibility(View.GONE);
        }
        if (cardMessage.getRightButtonText() != null && cardMessage.getRightButtonOnClickListener() != null) {

            Button button = (Button) cardView.findViewById(R.id.cardMessages_rightButton);
            button.setVisibility(View.VISIBLE);
            button.setText(cardMessage.getRightButtonText());
            button.setOnClickListener(cardMessage.getRightButtonOnClickListener());

        } else {
            Button button = (Button) cardView.findViewById(R.id.cardMessages_rightButton);
            button.setVisibility(View.GONE);
        }

        return cardView;
    }

    public View getMessageViewFromTag(String tag) {
        return tagMap.get(tag);
    }

    public boolean isMessageShowing(String tag) {
        return tagMap.containsKey(tag);
    }

    public void dismissMessage(String tag) {
        dismissMessage(tag, null, true);
    }

    public void dismissMessage(String tag, boolean animate) {
        dismissMessage(tag, null, animate);
    }

    // Fades the view out, then collapses its height to zero and hides it
    public void dismissMessage(String tag,
                               Animation.AnimationListener animationListener,
                               boolean animate) {

        final View view = getMessageViewFromTag(tag);

        if (view != null) {
            tagMap.remove(tag);
            if (!animate) {
                view.setVisibility(View.GONE);
            } else {

                if (context != null) {

                    AnimationSet set = new AnimationSet(true);

                    Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
                    fadeOut.setDuration(250);
                    fadeOut.setFillAfter(true);
                    set.addAnimation(fadeOut);

                    final int itemHeight = view.getMeasuredHeight();

                    Animation collapseanim = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {

                            if (interpolatedTime == 1) {
                                view.setVisibility(View.GONE);
                            } else {
                                view.getLayoutParams().height = itemHeight - (int) (itemHeight * interpolatedTime);
                                view.requestLayout();
                            }
                        }

                        @Override
                        public boolean willChangeBounds() {
                            return true;
                        }
                    };
                    collapseanim.setDuration(300);
                    collapseanim.setStartOffset(400);
                    set.addAnimation(collapseanim);

                    if (animationListener != null) {
                        set.setAnimationListener(animationListener);
                    }
                    view.startAnimation(set);

                }

            }

        }
    }

}
