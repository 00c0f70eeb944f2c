package com.melterex.crookcatcher;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class BelriMexPageFragment extends BaseFragment implements View.OnClickListener {
    private int mListPosition;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayImageOptions;

    private String mImagePath;
    IntrudersDetailWatcher mCallbacks;

    private Location mLocation = null;
    private boolean isGeoAvailable = true;

    private ViewGroup rootView;

    private ImageButton btnLocationInfo;

    private int topPanelHeight = -1;

    private int locationInfoLayoutHeight;

    public void setIntrudersDetailWatcher(IntrudersDetailWatcher w) {
        mCallbacks = w;
    }

    private boolean isImageInFullscreen = false;
    private boolean isLowLight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_intruders_detail_page,
                container, false);

        Bundle args = getArguments();

        if (args != null) {
            mListPosition = args.getInt("position");
            mImagePath = args.getString("file");
        }

        String deviceType = getActivity().getResources().getString(R.string.device_type);
        ImageView iv_main = (ImageView) rootView.findViewById(R.id.iv_intruderImage);
        iv_main.setOnClickListener(this);

        mImageLoader = ImageLoader.getInstance();


        // RGB_565 drops alpha and uses half the memory of ARGB_8888 per pixel. EXACTLY scales the
        // decode to the target size.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_error_outline_black_24dp)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(500, true, true, true))
                .build();

        // The image loader sizes the decode from this wrapper. Passing false keeps it from waiting
        // on the view's measured size.
        ImageAware imageAware = new ImageViewAware(iv_main, false);

        mImageLoader.displayImage("file://" + mImagePath, imageAware, mDisplayImageOptions);


        // On the 10-inch tablet layout there is no info button, so btnLocationInfo stays null
        // there. Every later use of it is null-checked for that reason.
        if (deviceType.equals("10-inch-tablet")) {

            iv_main.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        } else {
            btnLocationInfo = (ImageButton) rootView.findViewById(R.id.btn_locationInfo);
            btnLocationInfo.setOnClickListener(this);
        }

        // A null EXIF result is treated the same as EXIF without a position: the callback gets
        // null and the info button is hidden.
        ImageExifDataObject mImageExifData = Utilities.readExifData(getActivity(), mImagePath);

        if (mImageExifData != null) {
            mLocation = mImageExifData.getLocation();
            if (mLocation != null) {
                isGeoAvailable = true;
                if (mCallbacks != null)
                    mCallbacks.onGotLocation(mLocation);
            } else {
                isGeoAvailable = false;
                if (mCallbacks != null)
                    mCallbacks.onGotLocation(null);
                if (btnLocationInfo != null)
                    btnLocationInfo.setVisibility(View.GONE); // no gps, no click
            }
            DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
            // The date shown comes from the file's last-modified time, not from the EXIF data. It
            // is only shown when EXIF could be read.
            Date d = new Date((new File(mImagePath)).lastModified());
            String date = dateFormat.format(d);
            String time = timeFormat.format(d);
            TextView tv_date = (TextView) rootView.findViewById(R.id.tv_date);
            tv_date.setText(time + " - " + date);
        } else {
            isGeoAvailable = false;
            if (mCallbacks != null)
                mCallbacks.onGotLocation(null);
            if (btnLocationInfo != null)
                btnLocationInfo.setVisibility(View.GONE); // no gps, no click
        }

        final View locationInfoLayout = rootView.findViewById(R.id.location_info);
        // Runs once after the first layout pass. It records the full measured height as the target
        // for opening, then shrinks the panel to zero. The listener removes itself so later
        // layouts can't overwrite the stored height.
        locationInfoLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Remember the full height, then collapse the layout until it is toggled open
                        locationInfoLayoutHeight = locationInfoLayout.getMeasuredHeight();


                        // This only sets the height when it isn't already zero, so collapsing
                        // doesn't trigger another layout pass for no reason.
                        if (locationInfoLayout.getLayoutParams().height != 0) {
                            android.view.ViewGroup.LayoutParams lp = locationInfoLayout.getLayoutParams();
                            lp.height = 0;
                            locationInfoLayout.setLayoutParams(lp);
                            locationInfoLayout.requestLayout();
                        }

                        // Before Jelly Bean only the older method name exists.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            locationInfoLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            locationInfoLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_intruderImage:
                // A tap on the image first closes open location info. Otherwise it opens an
                // anchored sliding panel fully, and only then goes fullscreen.
                if (isLocationInfoShowing) {
                    toggleLocationInfo();
                } else {
                    if (mCallbacks != null
                            && mCallbacks.getSlidingPanel() != null
                            && mCallbacks.getSlidingPanel().isPanelAnchored()) {
                        mCallbacks.getSlidingPanel().expandPanel();
                    } else {
                        showImageDialog();
                    }
                }
                break;
            case R.id.btn_locationInfo:
                toggleLocationInfo();
                break;
        }
    }

    private boolean isLocationInfoShowing = false;
    private boolean locationInfoPopulated = false;

    public boolean isLocationInfoShowing() {
        return isLocationInfoShowing;
    }

    /**
     * Returns the new state: true when the info is now showing, false when it was just hidden.
     */
    public boolean toggleLocationInfo() {

        final boolean result;

        // The views are filled only on the first toggle, so the address lookup runs at most once
        // per fragment.
        if (!locationInfoPopulated) {
            populateLocationLayout();
            locationInfoPopulated = true;
        }

        final View layout = rootView.findViewById(R.id.location_info);
        final View layoutContent = rootView.findViewById(R.id.location_info_content);
        final View imageDim = rootView.findViewById(R.id.iv_dim_overlay);

        if (isLocationInfoShowing) {
            result = false;
            isLocationInfoShowing = false;
            if (btnLocationInfo != null) {
                btnLocationInfo.animate().alpha(0).setDuration(220);
                btnLocationInfo.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnLocationInfo.setImageResource(R.drawable.ic_info_outline_black_36dp);
                        btnLocationInfo.animate().alpha(1).setDuration(220);
                    }
                }, 220);
            }
            // The animator starts from the view's current height. Toggling again mid-animation
            // continues from where the panel is instead of jumping.
            createHeightAnimator(layout, 0, 230, null).start();
            layoutContent.animate().alpha(0.0f).setDuration(100);
            imageDim.animate().alpha(0.0f).setDuration(230);

        } else {
            result = true;
            isLocationInfoShowing = true;

            if (btnLocationInfo != null) {
                btnLocationInfo.animate().alpha(0).setDuration(220);
                btnLocationInfo.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnLocationInfo.setImageResource(R.drawable.ic_arrow_upward_black_36dp);
                        btnLocationInfo.animate().alpha(1).setDuration(220);
                    }
                }, 220);
            }

            // This forces a zero starting height, so opening always grows from closed even if the
            // first layout hadn't collapsed the panel yet.
            if (layout.getLayoutParams().height != 0) {
                android.view.ViewGroup.LayoutParams lp = layout.getLayoutParams();
                lp.height = 0;
                layout.setLayoutParams(lp);
                layout.requestLayout();
            }

            // This relies on locationInfoLayoutHeight having been measured by the global layout
            // listener. Before that it is 0 and the panel won't open.
            createHeightAnimator(layout, locationInfoLayoutHeight, 230, null).start();
            layoutContent.setAlpha(0.0f);
            // The content fades in after a 100 ms delay, so the text appears once the panel has
            // partly grown.
            layoutContent.animate().alpha(1.0f).setDuration(130).setStartDelay(100);
            imageDim.setAlpha(0.0f);
            imageDim.animate().alpha(1.0f).setDuration(230);

            // This only anchors a panel that is neither anchored nor expanded, so opening the info
            // never shrinks an expanded panel.
            if (mCallbacks != null
                    && mCallbacks.getSlidingPanel() != null
                    && !mCallbacks.getSlidingPanel().isPanelAnchored()
                    && !mCallbacks.getSlidingPanel().isPanelExpanded()) {
                mCallbacks.getSlidingPanel().anchorPanel();
            }
        }

        return result;
    }

    private class setAddressTask extends AsyncTask<Void, Void, String> {

        TextView textView;
        Location location;
        Context context;

        public setAddressTask(Context c, Location l, TextView tv) {
            context = c;
            location = l;
            textView = tv;
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // In a background thread load the address to a string and return it
            return new Utilities().getAddress(context, location);
        }

        @Override
        protected void onPostExecute(String addressResult) {
            // The fragment may be detached by the time the lookup finishes. getString needs an
            // attached activity, so nothing is set then.
            if (textView != null && BelriMexPageFragment.this.getActivity() != null) {

                // Both a null and an empty address are shown as "error".
                if (addressResult == null) {
                    addressResult = "error";
                } else if (addressResult.equals("")) {
                    addressResult = "error";
                }

                String text_nearestAddress = getString(R.string.location_nearest_address) + ": ";

                textView.setText(Html
                        .fromHtml("<b>" + text_nearestAddress + "</b>" + addressResult));

            }
        }
    }

    private void populateLocationLayout() {

        TextView tv_address = (TextView) rootView.findViewById(R.id.tv_nearestAddress);
        TextView tv_cords = (TextView) rootView.findViewById(R.id.tv_cordinate);
        TextView tv_accuracy = (TextView) rootView.findViewById(R.id.tv_accuracy);

        // The address lookup takes some time, so it runs in the background while the rest is filled in
        new setAddressTask(getActivity(), getLocation(), tv_address).execute();

        String text_nearestAddress = getString(R.string.location_nearest_address) + ": ";
        tv_address.setText(Html.fromHtml("<b>" + text_nearestAddress + "</b>loading"));

        String text_latitude = getString(R.string.location_latitude) + ": ";
        String text_longitude = getString(R.string.location_longitude) + ": ";

        tv_cords.setText(Html.fromHtml("<b>" + text_latitude + "</b>" + getLatitude()
                + "<br/><b>" + text_longitude + "</b>" + getLongitude()));

        String text_accuracy = getString(R.string.location_accuracy) + ": ";

        // The accuracy is rounded to whole meters. With no location this shows 0.
        tv_accuracy.setText(Html.fromHtml("<b>" + text_accuracy + "</b>" + Math.round(getAccuracy()) + " meters"));

        Button btn_directions = (Button) rootView.findViewById(R.id.btn_GoogleMapsDirections);

        btn_directions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // When the Maps app isn't installed, the button does nothing. The explicit
                // component sends the intent straight to that app instead of showing a chooser.
                if ((new Utilities()).isGoogleMapsInstalled(getActivity())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("http://maps.google.com/maps?f=d&daddr=" + getLatitude() + "," + getLongitude()));
                    intent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
                    startActivity(intent); // Starts Google Maps
                }

            }
        });

    }

    /**
     * This reuses the view's own LayoutParams object and writes a new height into it on every
     * frame. Any listener passed in is added as is; null adds none.
     */
    private Animator createHeightAnimator(
            final View view, int finishHeight, int duration,
            AnimatorListenerAdapter listenerAdapter) {
        final ViewGroup.LayoutParams lp =
                view.getLayoutParams();
        final int originalHeight = view.getHeight();

        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, finishHeight);
        animator.setDuration(duration);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                view.setLayoutParams(lp);
            }

        });

        if (listenerAdapter != null)
            animator.addListener(listenerAdapter);

        return animator;
    }

    /**
     * The host receives the image's location, or null when there is none, while the view is being
     * created. It can also hand over the sliding panel, which may be null.
     */
    public interface IntrudersDetailWatcher {

        void onGotLocation(Location location);

        SlidingUpPanelLayout getSlidingPanel();

    }

    public void showImageDialog() {

        // The fullscreen view starts dimmed, and this flag tracks that state for the tap handler.
        isLowLight = true;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        final RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setBackgroundColor(Color.BLACK);
        // Low-profile mode dims the system bars; it doesn't hide them.
        relativeLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        PhotoView photoView = new PhotoView(getActivity());
        photoView.setLayoutParams(lp);

        mImageLoader.displayImage("file://" + mImagePath, photoView, mDisplayImageOptions);

        relativeLayout.addView(photoView);

        // The Holo Light theme makes the dialog fill the screen, and the black background covers
        // it.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.Animation_Dialog;
        dialog.addContentView(relativeLayout, lp);
        dialog.show();

        // The attacher is created after the dialog is shown. It adds pinch-zoom and tap handling
        // to the PhotoView.
        PhotoViewAttacher mAttacher = new PhotoViewAttacher(photoView);
        mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {

                // Show the system bars for a moment, then dim them again
                if (isLowLight) {
                    relativeLayout.setSystemUiVisibility(0);

                    isLowLight = false;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            relativeLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                            isLowLight = true;

                        }
                    }, 2000);
                } else {
                    relativeLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    isLowLight = true;
                }

            }
        });

    }

    public boolean isGeoAvailable() {
        return isGeoAvailable;
    }

    public Location getLocation() {
        return mLocation;
    }

    /**
     * Without a location, latitude, longitude and accuracy all return 0. The coordinate text then
     * shows 0 instead of being empty.
     */
    public double getLatitude() {
        if (mLocation != null) return mLocation.getLatitude();
        else return 0;
    }

    public double getLongitude() {
        if (mLocation != null) return mLocation.getLongitude();
        else return 0;
    }

    public float getAccuracy() {
        if (mLocation != null) return mLocation.getAccuracy();
        else return 0;
    }

    public String getImagePath() {
        return mImagePath;
    }

}
