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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

/**
 * Tablet detail screen: a ViewPager of captured images beside a map that shows where the current
 * image was taken. Shared state (map, marker, mFileStrings, NUM_PAGES, isGeoAvailable, toDelete)
 * comes from BaseBelriMexFragment.
 */
public class BelriMexTabletFragment extends BaseBelriMexFragment {
    // ---------------
    // VARS
    // ---------------
    private MenuItem menuItemLocationInfo;
    /**
     * Kept so onConfigurationChanged can rebuild this fragment on the same image.
     */
    private String initImagePath = null;


    //---------------------
    // LIFECYCLE FUNCTIONS
    //---------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate view
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_intruders_detail_tablet, container, false);
        // Needed for onCreateOptionsMenu to run, which sets menuItemLocationInfo; loadNewPage uses
        // that item without a null check.
        setHasOptionsMenu(true);
        // "Clear" pending notifications (for notificationbar)
        MyApplication.setPendingNotificationsCount(0);

        // Get Views
        noLocationCover = rootView.findViewById(R.id.no_location_cover);

        // GET/SET/SHOW ACTIONBAR / TOOLBAR
        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar); // Set the toolbar as the activity's action bar
        // Read back after setSupportActionBar so it refers to this fragment's toolbar.
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (mActionBar != null) mActionBar.setDisplayHomeAsUpEnabled(true); // Display back button

        // GET FILES
        Bundle bundle = getArguments();
        // With arguments, "file" must be present; a null path fails in getPositionOfStringInList
        // or in substring below.
        if (bundle != null) {
            initImagePath = bundle.getString("file"); // Get image file string
            // Set list to the one passed in the arguments
            if(bundle.containsKey("list")) {
                // A passed list keeps the same order the caller showed, so initPosition matches
                // the caller's index.
                mFileStrings = bundle.getStringArrayList("list");
            }
            else{
                // Title takes the 7 characters before a 4-character extension, e.g.
                // "....1234567.jpg" gives "1234567". Paths shorter than 11 characters throw.
                mFileStrings = utils.loadImageFiles("CrookCatcher");
            }
            // Calculate what position in the list the sent image is at
            initPosition = getPositionOfStringInList(mFileStrings, initImagePath);
            // Set the NUM_PAGES variable
            NUM_PAGES = mFileStrings.size();
            // Set Title in toolbar
            String mFileName = initImagePath.substring((initImagePath.length() - 11), (initImagePath.length() - 4));
            // mActionBar is null-checked above but not here.
            mActionBar.setTitle(mFileName);
        } else {
            // If no image was sent, just set list
            mFileStrings = utils.loadImageFiles("CrookCatcher");
            // If no pictures in list
            if (mFileStrings == null || mFileStrings.size() == 0) {
                // popBackStack is only queued, so setup below still runs with an empty or null
                // list.
                Toast.makeText(getActivity(), "Data not found", Toast.LENGTH_SHORT).show();
                getFragmentManager().popBackStack();
            }
        }

        // Map must exist before the pager, since paging moves markers and camera on it.
        setUpMapStuff();
        setUpViewPager();

        return rootView;
    }


    //---------------
    // OTHER FUNCTIONS
    //---------------
    private void setUpMapStuff() {
        // Set up Map stuff
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // getMap() may return null before the map is ready; the calls below assume it has a value.
        map = mapFragment.getMap();
        map.getUiSettings().setZoomControlsEnabled(true);
        setMapPadding();
        // Returning true suppresses the default marker behaviour and toggles the current page's
        // location info instead.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                BelriMexPageFragment mCrooksPage = mPagerAdapter.getFragment(mPager.getCurrentItem());
                mCrooksPage.toggleLocationInfo();
                return true;
            }
        });

        // Touch cover over the map: consumes touches while no location is available
        LinearLayout map_overlay = (LinearLayout) rootView.findViewById(R.id.map_overlay);
        // Returning true while no location is known swallows touches so the hidden map cannot be
        // panned; false passes them on to the map.
        map_overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isGeoAvailable) {
                    return true;
                } else {
                    return false;
                }
            }
        });

    }

    /**
     * The watcher is registered before pages are created so their first location report reaches
     * it.
     */
    private void setUpViewPager() {
        // Create and listen to listener
        setIntrudersDetailWatcher(myIntrudersDetailWatcher);
        // Setup viewPager
        mPager = (ViewPager) rootView.findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Set current item
        mPager.setCurrentItem(initPosition);
        // Listen to page change
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Runs for user swipes, but not for the initial setCurrentItem, which is set before
            // this listener is added.
            @Override
            public void onPageSelected(int position) {
                Log.v("BelriMexTabFragment", "onPageSelected");
                // Do some update stuff
                loadNewPage(position);
                // Current image marked for deletion
                if (toDelete) {
                    // Delay the deletion for some millis
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.v("BelriMexTabFragment", "onPageSelected()");
                            Log.v("BelriMexTabFragment", "Call delete code with position: " + toDeletePosition);
                            deleteFile(toDeletePosition);
                            // Reset so a later page change does not delete again.
                            toDeletePosition = -1;
                            toDelete = false;
                        }
                    }, 300);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Syncs title, marker, no-location cover and menu icon with the page at position.
     */
    private void loadNewPage(int position) {
        // Re-load file strings if null
        if (mFileStrings == null) {
            mFileStrings = utils.loadImageFiles("CrookCatcher");
        }

        // Update title on actionbar
        if (mActionBar != null) {
            // Same 11/4 slicing as the initial title; position must be inside mFileStrings.
            String filePath = mFileStrings.get(position);
            String filename = filePath.substring((filePath.length() - 11), (filePath.length() - 4));
            mActionBar.setTitle(filename);
        }

        // Fade out marker on map, if current page has/had a geoLocationMarker
        if (marker != null) {
            fadeOutMarker(marker, circle);
        }

        // Try to get the currently visible fragment page
        BelriMexPageFragment mCrooksPage = mPagerAdapter.getFragment(mPager.getCurrentItem());

        // If a fragment is active/available
        if (mCrooksPage != null) {
            // GeoLocation available
            isGeoAvailable = mCrooksPage.isGeoAvailable();
        }

        if (isGeoAvailable) {
            // Alpha is checked so an animation already at its target is not restarted.
            if (noLocationCover.getAlpha() != 0) {
                // Hide no message cover
                noLocationCover.animate().alpha(0).setDuration(220);
            }

            if (mCrooksPage != null) {
                // Add/change marker
                addMarkerFunction(mCrooksPage.getLocation());
            }
            // "Confirm" position
            moveCamera(true,false);
        } else {
            if (noLocationCover.getAlpha() != 1) {
                // Show "no location" cover
                noLocationCover.animate().alpha(1).setDuration(350);
            }
        }

        if(mCrooksPage!= null){
            // Icon shows the action that is available next: info icon while info is shown, map
            // icon while hidden.
            if(mCrooksPage.isLocationInfoShowing()){
                // Location info showing
                menuItemLocationInfo.setIcon(getResources().getDrawable(R.drawable.ic_info_outline_white_24dp));
            }
            else {
                // Location info hidden
                menuItemLocationInfo.setIcon(getResources().getDrawable(R.drawable.ic_menu_whitemap_white_24dp));
            }
        }
    }


    //---------------
    // MENU FUNCTIONS
    //---------------
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_intruders_detail, menu);
        // Get some menu item references
        menuItemLocationInfo = menu.findItem(R.id.action_locationinfo);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_locationinfo:
                BelriMexPageFragment mCrooksPage = mPagerAdapter.getFragment(mPager.getCurrentItem());
                if(mCrooksPage!= null){
                    // toggleLocationInfo returns the new state, which picks the icon.
                    boolean isShowing = mCrooksPage.toggleLocationInfo();
                    // If shown:
                    if(isShowing){
                        item.setIcon(getResources().getDrawable(R.drawable.ic_info_outline_white_24dp));
                    }
                    else {
                        item.setIcon(getResources().getDrawable(R.drawable.ic_menu_whitemap_white_24dp));
                    }
                }
                else {
                    Toast.makeText(getActivity(),"Error",Toast.LENGTH_SHORT).show();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Only the first location report is used; later ones from other pages are ignored, and
     * loadNewPage handles later page changes.
     */
    public BelriMexPageFragment.IntrudersDetailWatcher myIntrudersDetailWatcher = new BelriMexPageFragment.IntrudersDetailWatcher() {
        public int mTimesRan_onGotLocation = 0;
        @Override
        public void onGotLocation(Location location) {
            mTimesRan_onGotLocation = mTimesRan_onGotLocation + 1;
            if(mTimesRan_onGotLocation==1) {
                if (location != null) {
                    isGeoAvailable = true;
                    noLocationCover.setAlpha(0);
                    addMarkerFunction(location);
                    // First snaps the camera without animation, then 250 ms later repeats with
                    // animation. The meaning of the boolean arguments is defined in the base
                    // class.
                    moveCamera(false, false, 0, 0);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            moveCamera(true, false);
                        }
                    }, 250);
                }
                // Geolocation not available
                else {
                    noLocationCover.setAlpha(1);
                }
            }
        }

        @Override
        public SlidingUpPanelLayout getSlidingPanel() {
            // No sliding panel in the tablet layout.
            return null;
        }
    };

    /**
     * Instead of adapting the layout, the fragment replaces itself with a fresh one on the same
     * image and list, so the map padding is measured again for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        BelriMexTabletFragment newFragment = new BelriMexTabletFragment();
        Bundle args = new Bundle();
        args.putString("file", initImagePath);
        args.putStringArrayList("list", (ArrayList<String>) mFileStrings);
        newFragment.setArguments(args);

        // Pops this entry first so the back stack does not grow on each rotation.
        getActivity().getSupportFragmentManager().popBackStack();
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                .replace(R.id.content_frame, newFragment, "fragment_intruders_detail")
                .addToBackStack(null)
                .commit();

    }

    /**
     * Pads the map so its controls and camera centre sit in the part of the screen not covered by
     * the content frame.
     */
    private void setMapPadding() {
        final View mapContentFrame = rootView.findViewById(R.id.map_content_frame);
        ViewTreeObserver vto = mapContentFrame.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // GET WIDTH & HEIGHT OF SCREEN
                DisplayMetrics displaymetrics = new DisplayMetrics();
                // Full screen size minus frame size gives the covered part, e.g. height 1600 with
                // frame 1000 gives top padding 600.
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int height = displaymetrics.heightPixels;
                int width = displaymetrics.widthPixels;

                // ACCOMODATE FOR ORIENTATION
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // PORTRAIT - ONLY SET TOP PADDING
                    map.setPadding(0, height - mapContentFrame.getMeasuredHeight(), 0, 0);
                }
                else{
                    // LANDSCAPE - ONLY SET RIGHT PADDING
                    map.setPadding(0, 0, width - mapContentFrame.getMeasuredWidth(), 0);
                }
                // REMOVE LISTENER
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    mapContentFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    mapContentFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

}
