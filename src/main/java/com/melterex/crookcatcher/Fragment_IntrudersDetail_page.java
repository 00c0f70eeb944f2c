package com.melterex.crookcatcher;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Full-page view of one captured photo. The host activity must implement Callbacks, because
 * onAttach casts it and every click and location result is reported through it.
 */
public class Fragment_IntrudersDetail_page extends Fragment implements View.OnClickListener {

    private ImageView iv_arrow;

    Callbacks mCallbacks;
    private int mListPosition;
    private ImageLoader mImageLoader;
    private String mImagePath;
    private DisplayImageOptions mDisplayImageOptions;
    private Animation anim_slideInFromTop;
    private Animation anim_fadeIn;

    private Animation fadeIn;
    private Animation fadeOut;

    private boolean isArrowVisible = false;
    private Location mLocation = null;
    private boolean isGeoAvailable = true;
    private boolean isLowLight;
    private RelativeLayout relativeLayout;
    PhotoView photoView;

    /**
     * Reads the "position" and "file" arguments, shows the photo and its EXIF location, and calls
     * onGotLocation exactly once on every path. The host can query isGeoAvailable and getLocation
     * once that callback arrives. mCallbacks must already be set by onAttach.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args != null) {
            mListPosition = args.getInt("position");
            mImagePath = args.getString("file");
        }

        String mDeviceType = getActivity().getResources().getString(R.string.device);

        final View rootView = inflater.inflate(R.layout.layout_intruderreport_photoview, container, false);

        iv_arrow = (ImageView) rootView.findViewById(R.id.arrow);
        RelativeLayout rl_page_top = (RelativeLayout) rootView.findViewById(R.id.rl_page_top);
        ImageButton btn_menu = (ImageButton) rootView.findViewById(R.id.imageButton_menu);
        TextView tv_date = (TextView) rootView.findViewById(R.id.tv_date);
        ImageView iv_main = (ImageView) rootView.findViewById(R.id.iv_main);

        iv_arrow.setVisibility(View.INVISIBLE);


        // On 10-inch tablets the top bar is hidden and the photo is scaled to fit whole inside a
        // grey frame.
        if (mDeviceType.equals("10-inch-tablet")) {
            rl_page_top.setVisibility(View.GONE);
            iv_main.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            rootView.findViewById(R.id.rl_photoframe).setBackgroundColor(0xFF555555);

        }

        rl_page_top.setOnClickListener(this);
        btn_menu.setOnClickListener(this);
        iv_main.setOnClickListener(this);

        loadAnimations();

        mImageLoader = ImageLoader.getInstance();
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, so a 2000x1500 photo takes
        // about 6 MB rather than 12 MB. considerExifParams applies the EXIF orientation.
        // resetViewBeforeLoading clears the previous image before the new one fades in over 300
        // ms.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_action_sad54)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        // Passing false makes the loader size the image from layout parameters rather than the
        // measured view size.
        ImageAware imageAware = new ImageViewAware(iv_main, false);

        mImageLoader.displayImage("file://" + mImagePath, imageAware,
                mDisplayImageOptions);

        Utilities utils = new Utilities();
        Object_ImageExifData mImageExifData = utils.readExifData(mImagePath);

        // Every branch calls onGotLocation, so the host is told when the geo state is settled even
        // when there is no EXIF data at all.
        if (mImageExifData != null) {
            mLocation = mImageExifData.getLocation();

            if (mLocation != null) {
                Log.v("myTag", "location != null");
                isGeoAvailable = true;
                mCallbacks.onGotLocation();
            } else {
                isGeoAvailable = false;
                Log.v("myTag", "location == null");
                mCallbacks.onGotLocation();
            }


            DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
            // The displayed time is the file's last-modified time, not an EXIF capture time.
            Date lastModDate = new Date(new File(mImagePath).lastModified());
            String date = dateFormat.format(lastModDate);
            String time = timeFormat.format(lastModDate);
            // Shown as "time - date", for example "14:05 - Mar 3, 2015".
            tv_date.setText(time + " - " + date);
        } else {
            isGeoAvailable = false;
            mCallbacks.onGotLocation();
        }

        return rootView;
    }

    public interface Callbacks {
        public void onPanelTopClick();

        public void onDeleteClicked(int listposition);

        public int getPanelState();

        public void expandPanel();

        public void onGotLocation();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.rl_page_top:

                mCallbacks.onPanelTopClick();

                break;

            case R.id.imageButton_menu:
                showPopupMenu(v);
                break;

            case R.id.iv_main:
                // When the host reports panel state 2, a tap on the photo expands the panel.
                // Otherwise it opens the full-screen viewer.
                if (mCallbacks.getPanelState() == 2) {
                    mCallbacks.expandPanel();
                } else {
                    showImageDialog();
                }
                break;
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement Callbacks.
        mCallbacks = (Callbacks) activity;
    }

    private void showPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.intruders_popup, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.item_open:
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse("file://" + new File(mImagePath)), "image/*");
                        startActivity(intent);

                        break;

                    case R.id.item_delete:
                        mCallbacks.onDeleteClicked(mListPosition);

                        break;

                    case R.id.item_share:
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

                        sharingIntent.setType("image/jpeg");
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + new File(mImagePath)));

                        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
                        break;
                }

                // Every item, including unmatched ids, is reported as handled.
                return true;
            }
        });
        popup.show();

    }

    /**
     * anim_fadeIn does not keep its end state. fadeIn and fadeOut keep it, so the arrow stays at
     * its final alpha without its visibility being changed.
     */
    private void loadAnimations() {
        anim_fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in);
        anim_fadeIn.setDuration(250);
        anim_fadeIn.setFillAfter(false);

        anim_slideInFromTop = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_top);
        anim_slideInFromTop.setDuration(500);
        anim_slideInFromTop.setFillAfter(true);

        fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in);
        fadeIn.setDuration(250);
        fadeIn.setFillAfter(true);

        fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
        fadeOut.setDuration(250);
        fadeOut.setFillAfter(true);

    }

    /**
     * An offset from 0 to 1 maps to a rotation from 0 to -180 degrees. For example, 0.5 gives -90.
     */
    public void rotateArrow(float offset) {

        iv_arrow.setRotation(Math.round(-180 * offset));

        // The fade-in runs only on the first call after the arrow was hidden, so it does not
        // restart on every offset change.
        if (!this.isArrowVisible) {
            setArrowVisibility(true);
        }
    }

    public void setArrowVisibility(boolean button) {
        Log.v("myTag", "setArowVisibility: " + button);
        if (button) {
            isArrowVisible = true;
            this.iv_arrow.startAnimation(fadeIn);
        } else {
            isArrowVisible = false;
            this.iv_arrow.startAnimation(fadeOut);
        }
    }

    /**
     * Sets the arrow immediately, with no animation. States 1 and 3 show it, state 2 hides it, and
     * any other value changes only the rotation. isArrowVisible is kept in step so rotateArrow
     * knows whether to fade in.
     */
    public void setInitArrowState(int state, float offset) {

        int rotation = Math.round(-180 * offset);
        this.iv_arrow.setRotation(rotation);

        switch (state) {
            case 1:
                iv_arrow.setVisibility(ImageView.VISIBLE);
                isArrowVisible = true;
                break;

            case 2:
                iv_arrow.setVisibility(ImageView.INVISIBLE);
                isArrowVisible = false;
                break;

            case 3:
                iv_arrow.setVisibility(ImageView.VISIBLE);
                isArrowVisible = true;
                break;
        }
    }

    /**
     * Opens the photo in a full-screen, zoomable dialog with a black background and dimmed system
     * bars.
     */
    public void showImageDialog() {
        isLowLight = true;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setBackgroundColor(Color.BLACK);
        relativeLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        photoView = new PhotoView(getActivity());
        photoView.setLayoutParams(params);

        mImageLoader.displayImage("file://" + mImagePath, photoView,
                mDisplayImageOptions);

        relativeLayout.addView(photoView);

        Dialog dialog = new Dialog(getActivity(), R.style.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        dialog.addContentView(relativeLayout, params);
        dialog.show();

        // Taps are handled by the attacher on the PhotoView, not by a click listener on the
        // layout.
        PhotoViewAttacher mAttacher = new PhotoViewAttacher(photoView);
        mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // A tap reveals the system bars and dims them again after 2000 ms. A tap while
                // they are shown dims them at once. The delayed dimming still runs even if a later
                // tap already dimmed them.
                if (isLowLight) {
                    relativeLayout.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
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
     * Returns 0 when there is no location, which cannot be told apart from a real 0. Check
     * isGeoAvailable first.
     */
    public double getLatitude() {
        return (mLocation != null) ? mLocation.getLatitude() : 0;
    }

    public double getLongitude() {
        return (mLocation != null) ? mLocation.getLongitude() : 0;
    }

    public float getAccuracy() {
        return (mLocation != null) ? mLocation.getAccuracy() : 0;
    }

    public String getImagepath() {
        return mImagePath;
    }

}
