package com.melterex.crookcatcher.belrimex;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.MyApplication;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.alert.CrookAlert;
import com.melterex.crookcatcher.ui.PageTransformer;
import com.melterex.crookcatcher.util.DeviceUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class BelriMexFragment extends BaseBelriMexFragment {

    public boolean panelExpanded = false;
    public boolean isPhonePortrait = false;

    public float mapTopPadding;

    public SlidingUpPanelLayout slidingLayout;
    public View toolbarShadow;
    public View toolbarBgHolder;
    public View toolbarBgOpaque;
    public View panelTopOpaqueBg;

    private String fileName;
    private int panelOffset = 0;

    public BelriMexFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A container left from an earlier view creation is detached from its old parent before a
        // new one is inflated.
        if (contentContainer != null) {
            ViewGroup parent = (ViewGroup) contentContainer.getParent();
            if (parent != null)
                parent.removeView(contentContainer);
        }
        try {
            contentContainer = (ViewGroup) inflater.inflate(R.layout.fragment_belrimex, container, false);
        } catch (InflateException e) {
            // ignored
        }
        d(true);
        MyApplication.setCurrentScreen(0);
        isPhonePortrait = a(R.string.screen_type).equals("phone") &&
                (((MainActivity) i()).getCurrentConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE); // if smaller than tablet AND vertical layout

        headerOverlay = contentContainer.findViewById(R.id.mapOverlay_nolocation);
        footerOverlay = contentContainer.findViewById(R.id.mapOverlay_locationLoading);

        toolbar = (Toolbar) contentContainer.findViewById(R.id.intruders_toolbar);
        ((AppCompatActivity) i()).setSupportActionBar(toolbar);
        mapTopPadding = fileStore.getActionBarHeight(i());

        toolbarShadow = contentContainer.findViewById(R.id.intruders_toolbar_shadow);
        toolbarBgOpaque = contentContainer.findViewById(R.id.intruders_toolbar_bg_opaque);
        // Starts transparent and fades in as the panel passes half-way.
        toolbarBgOpaque.setAlpha(0);
        panelTopOpaqueBg = contentContainer.findViewById(R.id.panel_top_opaque_bg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // On Lollipop and later the toolbar is pushed below the status bar, so the map must
            // also clear the status bar.
            mapTopPadding = fileStore.getActionBarHeight(i()) + fileStore.getStatusBarHeight(i());

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
            params.setMargins(0, fileStore.getStatusBarHeight(i()), 0, 0);
            toolbar.setLayoutParams(params);
        }

        toolbarBgHolder = contentContainer.findViewById(R.id.intruders_toolbar_bg_holder);
        // The toolbar background holder is kept as tall as the map's top padding. The slide
        // listener later shrinks it as the panel opens.
        toolbarBgHolder.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(mapTopPadding)));

        actionBar = ((AppCompatActivity) i()).g();
        if (actionBar != null) {
            actionBar.b(true);
        }

        refreshAlerts();

        // get list of files to load time stamp from and display in toolbar
        filePaths = fileStore.listFiles("CrookCatcher");
        if (filePaths == null || filePaths.size() == 0) {
            Toast.makeText(i(), "Data not found", Toast.LENGTH_SHORT).show();
            k().c();
            return contentContainer;
        }

        pageCount = filePaths.size();

        setPageListener(panelProvider);

        initSlidingPanel();
        initMap();

        // check if file is selected
        Bundle args = g();
        if (args != null && args.containsKey("file")) {
            fileName = args.getString("file");
            // currentPage must be set before initPager so that setCurrentItem opens the requested
            // file.
            currentPage = indexOf(filePaths, fileName);
        }

        initPager();

        return contentContainer;
    }

    private void initMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) l()
                .a(R.id.map);
        if (mapFragment == null) {
            Toast.makeText(i(), "Error inflating map", Toast.LENGTH_SHORT).show();
        } else {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    map = googleMap;
                    if (map != null) {

                        // The 68 dp bottom padding equals the map padding the slide listener sets
                        // for a collapsed panel.
                        map.setPadding(0, Math.round(mapTopPadding),
                                0, DeviceUtils.dpToPx(i(), 68.0f));

                        // move the panel-map closer
                        if (isPhonePortrait) {
                            float offsetBottom = DeviceUtils.dpToPx(i(), 34.0f);
                            // Matches the padding the slide listener uses above offset 0.5, less
                            // panelOffset (half the status bar on Lollipop and later, set in the
                            // first layout pass).
                            float peekHeight = slidingLayout.getHeight()
                                    * 0.5f;
                            map.setPadding(0, Math.round(mapTopPadding),
                                    0, Math.round(offsetBottom + peekHeight - panelOffset));
                        }

                        if (map.b() != null) {
                            map.b().a(true);
                        }


                        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                BelriMexPageFragment selectedPage = pagerAdapter.getFragment(viewPager.getCurrentItem());
                                if (selectedPage != null)
                                    selectedPage.showLocationDialog();
                                // Returning true consumes the click, so the map's default marker
                                // behaviour does not run.
                                return true;
                            }
                        });

                        try {
                            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(i(), R.raw.map_style_dark));
                        } catch (Resources.NotFoundException ignore){}

                        // The first placement is not animated, so the camera jumps straight to
                        // zoom 14. With no "file" argument fileName is null and nothing is drawn.
                        showFile(fileName, false);
                    }
                }
            });

            contentContainer.findViewById(R.id.mapOverlay).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // While the panel is expanded and there is no location, touches are swallowed
                    // so the map cannot be moved.
                    if (panelExpanded) {
                        if (!geoVisible) // no location, consume the touch
                            return true;
                        else if (slidingLayout.h()) {
                            slidingLayout.d();
                            return false;
                        }
                    }
                    return false; // pass the touch on to the map
                }
            });
        }
    }

    private void initPager() {
        viewPager = (ViewPager) contentContainer.findViewById(R.id.pager);
        pagerAdapter = new DetailPagerAdapter(l());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(true, new PageTransformer());
        viewPager.setCurrentItem(currentPage);

        viewPager.a(new ViewPager.OnPageChangeListener() {
            @Override
            public void a(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void b(int position) {
                updateForPage(position);
                if (pendingDelete) {
                    // The deletion waits 300 ms after the page change. The pending position
                    // returns to -1 and the flag is cleared only after the delete.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deleteFile(pendingDeletePosition);
                            pendingDeletePosition = -1;
                            pendingDelete = false;
                        }
                    }, 300);
                }
            }
        });
    }

    private void updateForPage(int position) {
        // update map
        BelriMexPageFragment selectedPage = pagerAdapter.getFragment(viewPager.getCurrentItem());
        // The page fragment can be null if the adapter has not created it. In that case the map is
        // left as it is.
        if (selectedPage != null) {
            String file = selectedPage.getFilePath();
            showFile(file, true);
        }
    }

    private void showFile(final String file, boolean animateCamera) {

        selectedFile = file;

        if (filePaths == null)
            filePaths = fileStore.listFiles("CrookCatcher");

        // update title date
        if (actionBar != null && file != null) {
            // Drops the last 4 characters (the extension) and keeps the 7 before them, so a name
            // ending in "_1234567.jpg" shows "1234567". Names shorter than 11 characters throw
            // StringIndexOutOfBoundsException.
            String title = file.substring(file.length() - 4 - 7, file.length() - 4); // crop out timestamp
            actionBar.a(title);
        }

        // draw location on map
        if (photoMarker != null)
            startPulseAnimation(photoMarker, accuracyCircle);

        if (file != null) {
            CrookAlert alert = DeviceUtils.getAlert(i(), file);
            if (alert != null) {
                Location location = alert.getLocation();

                // Three states: a location moves the map, an alert still in the loading list shows
                // the loading footer, and otherwise the no-location header is shown.
                geoVisible = (location != null);
                if (geoVisible) {
                    hideHeader();
                    hideFooter();
                    updateLocation(location);
                    if (slidingLayout != null && !slidingLayout.g())
                        updateMapCamera(animateCamera);

                } else if (containsAlert(alerts, selectedFile)) { // this alert is currently being loaded
                    hideHeader();
                    showFooter();
                } else { // alert ready, but no location data
                    hideFooter();
                    showHeader();
                }
            }
        }
    }

    @Override
    public void onAlertReceived(final String path) {
        super.onAlertReceived(path);

        // Only the file on screen is refreshed, 250 ms later, and the page is told to reload its
        // location.
        if (path.equals(selectedFile)) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFile(path, true);

                    BelriMexPageFragment currentPageFragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
                    if (currentPageFragment != null) {
                        currentPageFragment.loadLocation(); // pass loading response along
                    }
                }
            }, 250);
        }
    }

    @Override
    public void onDeleteComplete() {
        updateForPage(viewPager.getCurrentItem());
    }

    private void initSlidingPanel() {

        slidingLayout = (SlidingUpPanelLayout) contentContainer.findViewById(R.id.sliding_layout);
        slidingLayout.setOverlayed(true);
        slidingLayout.setCoveredFadeColor(0);
        slidingLayout.setEnableDragViewTouchEvents(true);
        if (isPhonePortrait)
            slidingLayout.setAnchorPoint(0.5f);
        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void a(View panel, float slideOffset) {
                // Slide changes are ignored until panelExpanded is set, which happens on expand on
                // phones in portrait and in the first layout pass elsewhere.
                if (panelExpanded) {
                    if (slideOffset > 0.5f) {

                        // Maps the upper half of the slide range onto 0..1: slideOffset 0.5 gives
                        // 0, 0.75 gives 0.5 and 1 gives 1.
                        float expandedProgress = (slideOffset - 0.5f) / 0.5f;

                        float minHeight = 0;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            minHeight = fileStore.getStatusBarHeight(i());

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolbarBgHolder.getLayoutParams();
                        // Shrinks from mapTopPadding to 0 as the panel opens and is held at
                        // minHeight, the status bar on Lollipop and later. With mapTopPadding 80
                        // and progress 0.5 this gives 40.
                        int height = Math.round(mapTopPadding * (1 - expandedProgress));
                        if (height > minHeight) { // above min
                            layoutParams.height = (int) height; // above minimum, pass values to set
                            toolbarBgHolder.setLayoutParams(layoutParams);
                        } else if (height < minHeight && layoutParams.height != minHeight) { // dont set if already at smallest
                            layoutParams.height = Math.round(minHeight); // below minimum, force minimum
                            toolbarBgHolder.setLayoutParams(layoutParams);
                        }

                        toolbar.setTranslationY(mapTopPadding * -1 * (expandedProgress)); // slide out
                        // Doubling makes the toolbar fully transparent halfway through the upper
                        // range. Progress 0.25 gives alpha 0.5, and from 0.5 onwards it gives 0.
                        float toolbarAlpha = 2 * expandedProgress;
                        if (toolbarAlpha > 1)
                            toolbarAlpha = 1;
                        toolbar.setAlpha(1 - toolbarAlpha); // fade out
                        toolbarShadow.setAlpha(1 - toolbarAlpha); // fade out shadow, too
                        toolbarBgOpaque.setAlpha(expandedProgress); // fade in material bg

                        panelTopOpaqueBg.setAlpha(1);

                        if (isPhonePortrait && map != null) { // next, only on phones
                            float offsetBottom = DeviceUtils.dpToPx(i(), 34.0f);
                            float peekHeight = panel.getHeight()
                                    * 0.5f;
                            map.setPadding(0, Math.round(mapTopPadding),
                                    0, Math.round(offsetBottom + peekHeight));
                        }
                    } else {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolbarBgHolder.getLayoutParams();
                        if (layoutParams.height != mapTopPadding) { // dont set if already at correct size
                            layoutParams.height = Math.round(mapTopPadding);
                            toolbarBgHolder.setLayoutParams(layoutParams);
                        }

                        if (toolbar.getTranslationY() != 0)
                            toolbar.setTranslationY(0);
                        if (toolbar.getAlpha() != 1)
                            toolbar.setAlpha(1);
                        if (toolbarShadow.getAlpha() != 1)
                            toolbarShadow.setAlpha(1);
                        if (toolbarBgOpaque.getAlpha() != 0)
                            toolbarBgOpaque.setAlpha(0);

                        // Fades the panel top in over the lower half: offset 0 gives 0, 0.25 gives
                        // 0.5 and 0.5 gives 1.
                        float panelBgAlpha = slideOffset / 0.5f;
                        panelTopOpaqueBg.setAlpha(panelBgAlpha);

                        if (isPhonePortrait && map != null) { // next, only on phones
                            // Goes from 68 dp when collapsed to 34 dp at offset 0.5. At 0.5 the
                            // padding equals the upper branch (34 dp plus half the panel height),
                            // and at 0 it equals the initial 68 dp, so the map does not jump
                            // between branches.
                            float normalizedSpace = 68 - (68 * slideOffset);
                            float offsetBottom = DeviceUtils.dpToPx(i(), normalizedSpace);
                            float heightOffset = panel.getHeight() * slideOffset;
                            map.setPadding(0, Math.round(mapTopPadding),
                                    0, Math.round(offsetBottom + heightOffset));
                        }
                    }
                    // Outside phone portrait the bottom padding stays fixed at 68 dp whatever the
                    // offset. The map is null until it has loaded.
                    if (!isPhonePortrait && map != null) {
                        map.setPadding(0, Math.round(mapTopPadding),
                                0, DeviceUtils.dpToPx(i(), 68.0f));
                    }

                }
            }

            @Override
            public void a(View panel) {
            }

            @Override
            public void b(View panel) {
                if (panelExpanded)
                    updateMapCamera(true);
            }

            @Override
            public void c(View panel) {
                if (isPhonePortrait) {
                    // Only phones in portrait set the flag here. Other layouts set it before
                    // expanding in the first layout pass.
                    panelExpanded = true;
                }
                updateMapCamera(true);
            }

            @Override
            public void d(View panel) {
            }

        });

        // One-shot listener: it runs after the first layout, when heights are known, and then
        // removes itself.
        slidingLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // Adjust panel height for lollipop (dynamic status bar height)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Adjust size
                            int newHeight = contentContainer.getHeight() - fileStore.getStatusBarHeight(i());
                            LinearLayout panelContent = (LinearLayout) contentContainer.findViewById(R.id.sliding_layout_panel);
                            ViewGroup.LayoutParams params = panelContent.getLayoutParams();
                            // The panel content fills the container minus the status bar, so an
                            // open panel stays below it.
                            params.height = newHeight;
                            panelContent.setLayoutParams(params);

                            // Adjust offset
                            panelOffset = fileStore.getStatusBarHeight(i()) / 2;
                        }

                        // Phones in portrait act on the next frame. Other layouts wait 250 ms and
                        // are marked expanded first, so the slide listener reacts.
                        if (isPhonePortrait) {
                            // on the next frame
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    slidingLayout.f();
                                }
                            });
                        } else {
                            panelExpanded = true;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    slidingLayout.e();
                                }
                            }, 250);
                        }

                        // Remove this listener
                        slidingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    }
                }
        );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        isPhonePortrait = a(R.string.screen_type).equals("phone") &&
                (((MainActivity) i()).getCurrentConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE); // if smaller than tablet AND vertical layout
        // Sizes are recomputed after the new configuration has been laid out, and the listener is
        // removed after one run.
        contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        mapTopPadding = fileStore.getActionBarHeight(i());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mapTopPadding = fileStore.getActionBarHeight(i()) + fileStore.getStatusBarHeight(i());
                        }

                        if (!slidingLayout.g()) {
                            toolbarBgHolder = contentContainer.findViewById(R.id.intruders_toolbar_bg_holder);
                            toolbarBgHolder.setLayoutParams(new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, Math.round(mapTopPadding)));
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Adjust size
                            int newHeight = contentContainer.getHeight() - fileStore.getStatusBarHeight(i());
                            LinearLayout panelContent = (LinearLayout) contentContainer.findViewById(R.id.sliding_layout_panel);
                            ViewGroup.LayoutParams params = panelContent.getLayoutParams();
                            params.height = newHeight;
                            panelContent.setLayoutParams(params);
                        }

                        // Phones in portrait get the half-height anchor back. Other layouts expand
                        // after 100 ms and then set the anchor to 1.
                        if (isPhonePortrait) {
                            slidingLayout.setAnchorPoint(0.5f);
                        } else {
                            // after a short delay
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (slidingLayout.h())
                                        slidingLayout.e();
                                    // then reset anchor point
                                    slidingLayout.setAnchorPoint(1f);
                                }
                            }, 100);
                        }

                        slidingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

    }


    /**
     * With no current position the camera does not move. Animated updates only re-centre and keep
     * the zoom, while the jump also sets zoom 14.
     */
    public void updateMapCamera(boolean animate) {
        if (currentLatLng != null) {
            if (animate) {
                map.b(CameraUpdateFactory.newLatLng(currentLatLng));
            } else {
                map.a(CameraUpdateFactory.newLatLngZoom(currentLatLng, 14f));
            }
        }
    }

    /**
     * Reads the field at call time, so page fragments get null until initSlidingPanel has run.
     */
    public BelriMexPageFragment.PanelLayoutProvider panelProvider = new BelriMexPageFragment.PanelLayoutProvider() {
        @Override
        public SlidingUpPanelLayout getPanelLayout() {
            return slidingLayout;
        }
    };

}
