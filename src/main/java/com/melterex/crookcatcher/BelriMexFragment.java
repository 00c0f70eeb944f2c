package com.melterex.crookcatcher;

import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.melterex.crookcatcher.ui.IntrudersPageTransformer;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class BelriMexFragment extends BaseBelriMexFragment {

    public SlidingUpPanelLayout slidePanel;
    public View toolbarBackground, toolbarOpaqueBackground, toolbarShadow;
    public View opaquePanelBackground;


    public boolean isInitialized = false;
    public float toolbarBackgroundExpandedHeight;
    public boolean panelInitialAnchor = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // build the layout
        if (rootView != null) {
            // A retained rootView must be detached from its old parent before it is returned
            // again, or adding it to the new container fails.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }

        // A second inflation of the layout containing the map fragment can throw InflateException.
        // When that happens the previous rootView, already detached from its parent above, is
        // reused. On the very first call rootView would then stay null.
        try {
            rootView = (ViewGroup) inflater.inflate(
                    R.layout.fragment_crooks_detail, container, false);

        } catch (InflateException e) {

            // Map already inflated
        }

        // We have a menu item to show in action bar.
        setHasOptionsMenu(true);

        // Reset pending notifications count
        MyApplication.setPendingNotificationsCount(0);

        noLocationCover = rootView.findViewById(R.id.no_location_cover);

        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);

        toolbarBackgroundExpandedHeight = utils.getActionBarHeight(getActivity());
        toolbarShadow = rootView.findViewById(R.id.toolbar_shadow);
        toolbarOpaqueBackground = rootView.findViewById(R.id.toolbar_opaque_background);
        toolbarOpaqueBackground.setAlpha(0);
        opaquePanelBackground = rootView.findViewById(R.id.opaque_panel_background);

        // On Lollipop and later the toolbar background also covers the status bar, and the toolbar
        // is pushed down by the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbarBackgroundExpandedHeight = utils.getActionBarHeight(getActivity()) + utils.getStatusBarHeight(getActivity());
            RelativeLayout.LayoutParams toolbarGreyParams = (RelativeLayout.LayoutParams) mToolbar.getLayoutParams();
            toolbarGreyParams.setMargins(0, utils.getStatusBarHeight(getActivity()), 0, 0);
            mToolbar.setLayoutParams(toolbarGreyParams);
        }

        toolbarBackground = rootView.findViewById(R.id.toolbar_background);
        RelativeLayout.LayoutParams toolbarBackgroundParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, Math.round(toolbarBackgroundExpandedHeight));
        toolbarBackground.setLayoutParams(toolbarBackgroundParams);

        // Call up the ActionBar if it's available.
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);

        }

        // Retrieve the passed images/intruders
        Bundle args = getArguments();
        if (args != null) {
            String fileName = args.getString("file");

            if (args.containsKey("list")) {
                mFileStrings = args.getStringArrayList("list");

            } else {
                mFileStrings = utils.loadImageFiles("CrookCatcher");
            }

            // NUM_PAGES and initPosition both depend on mFileStrings. If no "list" argument is
            // given, the image folder is scanned instead.
            initPosition = getPositionOfStringInList(mFileStrings, fileName);
            NUM_PAGES = mFileStrings.size();

            if (fileName != null) {
                // Keeps the seven characters that end four characters before the end of the name,
                // so the last four (taken to be an extension like ".jpg") are dropped. For
                // "IMG_20240101_1234567.jpg" the title is "1234567". A name shorter than 11
                // characters throws StringIndexOutOfBoundsException.
                String mFileName = fileName.substring(fileName.length() - 11, fileName.length() - 4);
                if (mActionBar != null) {
                    mActionBar.setTitle(mFileName);
                }
            }

        } else {
            mFileStrings = utils.loadImageFiles("CrookCatcher");
            // Without arguments and without images, the fragment pops itself. Setup below still
            // runs against an empty list.
            if (mFileStrings == null || mFileStrings.size() == 0) {
                Toast.makeText(getActivity(), "Data not found", Toast.LENGTH_SHORT).show();
                getFragmentManager().popBackStack();
            }
        }

        // build the "panel"
        setUpSlidePanel();

        // build the map
        setUpMapStuff();

        // build the viewpager
        setUpViewPager();

        return rootView;
    }


    private void setUpMapStuff() {

        // Setup the map
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map_fragment);

        if (mapFragment == null) {
            Toast.makeText(getActivity(), "Error inflating map fragment", Toast.LENGTH_SHORT).show();
        } else {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;

                    // Do initial location load and init pager
                    if (map != null) {

                        // Make the map controls visible
                        if (map.getUiSettings() != null)
                            map.getUiSettings().setZoomControlsEnabled(true);

                        // Now adjust the padding
                        map.setPadding(0, Math.round(toolbarBackgroundExpandedHeight), 0, utils.convertDpToPx(getActivity(), 68));

                        // Set listener for marker click
                        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            public boolean onMarkerClick(Marker marker) {
                                slidePanel.anchorPanel();
                                BelriMexPageFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
                                if (fragment != null) {
                                    fragment.toggleLocationInfo();
                                }
                                // Returning true suppresses the default marker behaviour, such as
                                // the info window and camera move.
                                return true;
                            }
                        });
                    }
                }
            });

            // Touch listener on top of map that slides the panel up (or down), if the mapOverlay is touched.
            LinearLayout map_overlay = (LinearLayout) rootView.findViewById(R.id.map_overlay);
            map_overlay.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent e) {

                    boolean consumeEvent = false;

                    // Before initialization, touches pass through to the map. Without geo data the
                    // overlay consumes every touch, so the map cannot be panned over the "no
                    // location" cover.
                    if (isInitialized) {
                        if (!isGeoAvailable) {
                            consumeEvent = true;
                        } else {

                            // only expand down
                            if (slidePanel.isPanelAnchored()) {
                                slidePanel.showPanel();
                            }
                        }
                    }

                    return consumeEvent;
                }
            });
        }

    }

    private void setUpViewPager() {

        // Set listeners for these images
        setIntrudersDetailWatcher(myIntrudersDetailWatcher);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) rootView.findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        // Set animation type
        mPager.setPageTransformer(true, new IntrudersPageTransformer());

        // Go to specified time position.
        mPager.setCurrentItem(initPosition);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {

                loadNewPage(position);

                // Delete a pending file shortly after the page change
                if (toDelete) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            deleteFile(toDeletePosition);
                            toDeletePosition = -1;
                            toDelete = false;
                        }
                    }, 300);
                }
            }

            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
    }

    // Retries until the map is available
    private void loadNewPage(final int position) {

        // The map arrives asynchronously through getMapAsync, so page loads are retried every 50
        // ms until it is set. There is no upper bound on retries.
        if (map == null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    loadNewPage(position);
                }
            }, 50);

        } else {
            if (mFileStrings == null) {
                mFileStrings = utils.loadImageFiles("CrookCatcher");
            }

            // Update action bar
            if (mActionBar != null) {
                String fileName = mFileStrings.get(position);
                // Same slicing as the initial title: seven characters ending four before the end.
                // The position must be within mFileStrings, or get() throws.
                String mFileName = fileName.substring(fileName.length() - 11, fileName.length() - 4);
                mActionBar.setTitle(mFileName);
            }

            // Fade out (currently) displayed marker, if any
            if (marker != null) {
                // When the panel is expanded the map is covered, so the old marker and circle are
                // removed at once instead of fading out.
                if (slidePanel.isPanelExpanded()) {
                    marker.remove();
                    if (circle != null) circle.remove();
                } else {
                    fadeOutMarker(marker, circle);
                }
            }

            // Update map
            BelriMexPageFragment fragment = mPagerAdapter.getFragment(mPager.getCurrentItem());
            if (fragment != null) {

                isGeoAvailable = fragment.isGeoAvailable();

                if (isGeoAvailable) {


                    // Handle overlay
                    if (noLocationCover.getAlpha() != 0) {
                        noLocationCover.animate().alpha(0).setDuration(220);
                    }

                    // Add the new marker
                    addMarkerFunction(fragment.getLocation());

                    // If the panel is expanded, don't re-center based on the geo-marker
                    if (!slidePanel.isPanelExpanded()) {
                        moveMapCamera(true, false);
                    }

                } else {

                    if (noLocationCover.getAlpha() != 1) {
                        noLocationCover.animate().alpha(1).setDuration(350);
                    }
                }
            }
        }
    }

    private void setUpSlidePanel() {

        slidePanel = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        slidePanel.setOverlayed(true);
        slidePanel.setAnchorPoint(0.5f);
        slidePanel.setCoveredFadeColor(0x00000000);
        slidePanel.setEnableDragViewTouchEvents(true);

        // Anchor the panel once, after the first layout pass.

        ViewTreeObserver vto = slidePanel.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Runs the anchoring and height adjustment only once. The listener removes itself
                // after the first call, and the flag also guards against a layout that is already
                // queued.
                if (!panelInitialAnchor) {


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        // Adjust the height of the sliding view (if L or higher)
                        LinearLayout slidingView = (LinearLayout) rootView.findViewById(R.id.dragView);
                        int slidingViewHeight = slidingView.getMeasuredHeight();

                        // On Lollipop and later the content draws under the status bar, so the
                        // panel is shortened by the status bar height to keep its top edge below
                        // it.
                        slidingViewHeight -= utils.getStatusBarHeight(getActivity());

                        ViewGroup.LayoutParams params = new SlidingUpPanelLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, slidingViewHeight);
                        slidingView.setLayoutParams(params);
                    }

                    panelInitialAnchor = true;
                    slidePanel.anchorPanel();
                }

                // removeGlobalOnLayoutListener is the only variant available before Jelly Bean.
                // Newer APIs use removeOnGlobalLayoutListener.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    slidePanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    slidePanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });


        slidePanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            public void onPanelHidden(View view) {
            }

            public void onPanelSlide(View view, float mPanelOffset) {

                if (isInitialized) {

                    if (mPanelOffset > 0.5) {

                        // We need to get the offset in the range 0 -> 100 %
                        float pct = (mPanelOffset - 0.5f) / 0.5f;

                        float statusBarHeight = 0;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            statusBarHeight = utils.getStatusBarHeight(getActivity());
                        }

                        RelativeLayout.LayoutParams toolbarGreyParams = (RelativeLayout.LayoutParams) toolbarBackground.getLayoutParams();
                        // The toolbar background shrinks linearly over the upper half of the
                        // slide. With an expanded height of 80 px, pct 0.25 gives 60 px and pct 1
                        // gives 0 px.
                        int newHeight = Math.round(toolbarBackgroundExpandedHeight * (1.0f - pct));

                        // The background is never shrunk below the status bar height, so on
                        // Lollipop and later the status bar area stays covered. Before Lollipop
                        // the floor is 0, and a height of exactly 0 leaves the last value in
                        // place.
                        if (newHeight > statusBarHeight) {
                            toolbarGreyParams.height = newHeight;
                            toolbarBackground.setLayoutParams(toolbarGreyParams);
                        } else if (newHeight < statusBarHeight && toolbarGreyParams.height != statusBarHeight) {
                            toolbarGreyParams.height = Math.round(statusBarHeight);
                            toolbarBackground.setLayoutParams(toolbarGreyParams);
                        }

                        mToolbar.setTranslationY(-1 * toolbarBackgroundExpandedHeight * pct);

                        // The toolbar fades twice as fast as the panel moves. It is fully
                        // transparent by pct 0.5, which is an offset of 0.75.
                        float toolbarPct = pct * 2.0f;
                        if (toolbarPct > 1.0f) {
                            toolbarPct = 1.0f;
                        }
                        mToolbar.setAlpha(1 - toolbarPct);
                        toolbarShadow.setAlpha(1 - toolbarPct);
                        toolbarOpaqueBackground.setAlpha(pct);

                        // Opaque background view moves all the way to the top ...
                        opaquePanelBackground.setAlpha(1.0f);

                    } else {

                        // Notice, this code is also run when moved out of the 0% state

                        RelativeLayout.LayoutParams toolbarGreyParams = (RelativeLayout.LayoutParams) toolbarBackground.getLayoutParams();
                        // Only writes the values when they differ, which avoids triggering a
                        // layout request on every slide event.
                        if (toolbarGreyParams.height != toolbarBackgroundExpandedHeight) {
                            toolbarGreyParams.height = Math.round(toolbarBackgroundExpandedHeight);
                            toolbarBackground.setLayoutParams(toolbarGreyParams);
                        }

                        if (mToolbar.getTranslationY() != 0) {
                            mToolbar.setTranslationY(0);
                        }

                        if (mToolbar.getAlpha() != 1) {
                            mToolbar.setAlpha(1);
                        }

                        if (toolbarShadow.getAlpha() != 1) {
                            toolbarShadow.setAlpha(1);
                        }

                        if (toolbarOpaqueBackground.getAlpha() != 0) {
                            toolbarOpaqueBackground.setAlpha(0);
                        }

                        // We need to get the offset in the range 0 -> 100 %
                        float pct = (mPanelOffset) / 0.5f;
                        opaquePanelBackground.setAlpha(pct);
                    }
                }
            }

            public void onPanelExpanded(View view) {
            }

            public void onPanelCollapsed(View view) {
                if (isInitialized) {
                    moveMapCamera(true, false);
                }
            }

            // The first anchor, triggered by the initial layout pass, marks the fragment as
            // initialized. Until then, the slide, collapse and map-overlay handlers do nothing.
            public void onPanelAnchored(View view) {
                isInitialized = true;
                moveMapCamera(true, false);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ViewTreeObserver vto = rootView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                // Recomputes the heights after rotation. This waits for a layout pass so that
                // rootView.getHeight() reflects the new orientation.
                toolbarBackgroundExpandedHeight = utils.getActionBarHeight(getActivity());
                int slidingContainerHeight = rootView.getHeight();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    toolbarBackgroundExpandedHeight = utils.getActionBarHeight(getActivity()) + utils.getStatusBarHeight(getActivity());
                    slidingContainerHeight -= utils.getStatusBarHeight(getActivity());
                }

                // An expanded panel has resized the toolbar background through the slide listener,
                // so it is left alone here.
                if (!slidePanel.isPanelExpanded()) {
                    toolbarBackground = rootView.findViewById(R.id.toolbar_background);
                    RelativeLayout.LayoutParams toolbarBackgroundParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Math.round(toolbarBackgroundExpandedHeight));
                    toolbarBackground.setLayoutParams(toolbarBackgroundParams);
                }

                // Adjust the height of the sliding view
                LinearLayout slidingView = (LinearLayout) rootView.findViewById(R.id.dragView);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ViewGroup.LayoutParams params = slidingView.getLayoutParams();
                    params.height = slidingContainerHeight;
                    slidingView.setLayoutParams(params);
                }

                // Recenter the map camera
                moveMapCamera(true, false);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    slidePanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    slidePanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }


    //
    // EVENT LISTENERS
    //

    public BelriMexPageFragment.IntrudersDetailWatcher myIntrudersDetailWatcher = new BelriMexPageFragment.IntrudersDetailWatcher() {

        /**
         * Counts the calls to onGotLocation; only the first result is handled.
         */
        int mTimesRan_onGotLocation = 0;

        public SlidingUpPanelLayout getSlidingPanel() {
            return slidePanel;
        }

        public void onGotLocation(final Location location) {

            // Only the first location result is used. Later callbacks still increment the counter
            // but do nothing.
            mTimesRan_onGotLocation++;

            // Anything to run on the initial result?
            if (mTimesRan_onGotLocation == 1) {

                if (location != null) {

                    // Set GeoAvailable
                    isGeoAvailable = true;

                    // Hide the "no geo" cover
                    noLocationCover.setAlpha(0f);

                    // Remember to start the handler as it won't work until there is a map!
                    final Handler mHandler = new Handler();
                    Runnable mapCode = new Runnable() {
                        public void run() {

                            // Same retry as loadNewPage: polls every 50 ms until the asynchronous
                            // map is available, then places the marker without animation.
                            if (map == null) {
                                mHandler.postDelayed(this, 50);
                            } else {

                                // Add the marker
                                addMarkerFunction(location);

                                // Move the camera
                                moveMapCamera(false, false);
                            }
                        }
                    };
                    mHandler.post(mapCode);

                } else {
                    noLocationCover.setAlpha(1f);
                }
            }
        }
    };


    //
    // UTILITY METHODS
    //

    // The camera offset depends on whether the panel is anchored when this is executed
    private void moveMapCamera(boolean animate, boolean adjustForPanel) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int cameraOffset = 0;
        if (slidePanel.isPanelAnchored()) {
            // When anchored, the panel covers the lower half of the screen. Shifting the camera by
            // a fifth of the screen height keeps the marker in the visible area, for example 384
            // px on a 1920 px display.
            int adjustFactor = displaymetrics.heightPixels / 5;
            cameraOffset = adjustFactor * -1;
        }

        moveCamera(animate, adjustForPanel, 0, cameraOffset);
    }

}
