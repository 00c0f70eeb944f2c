package com.melterex.crookcatcher;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melterex.crookcatcher.setup.SetupActivity;
import com.melterex.crookcatcher.ui.PagerSlidingTabStrip;

import java.util.Locale;

/**
 * Hosts a two-page pager: page 0 is HomeFragment and page 1 is CrooksFragment, whose delete mode
 * drives the toolbar and status bar.
 */
public class MainFragment extends BaseFragment {
    private ViewPager mPager;
    /**
     * Set through the CrooksFragment delete-mode listener. While true, the tab strip is not
     * installed as the custom action bar view and the delete menu item is hidden.
     */
    private boolean intrudersDeleteModeActive = false;
    /**
     * Assigned only when the adapter creates page 1, so it stays null until that page has been
     * built. Every use checks for null first.
     */
    private CrooksFragment crooksFragment;
    private String mDeviceType;
    /**
     * Looked up again on each options-menu pass, so it may still point at the view from an earlier
     * menu.
     */
    private View actionItemDelete;
    private ViewGroup rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_main, container, false);

        // Compared with the literals "phone", "10-inch-tablet" and "7-inch-tablet"; any other
        // value gets no special text size or page margin.
        mDeviceType = getResources().getString(R.string.config_deviceType);

        setHasOptionsMenu(true);

        // From Lollipop on, a view of status-bar height is inserted at index 0 of the root, so the
        // toolbar starts below the status bar and the bar shows the primary colour with elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarHeight = new Utilities().getStatusBarHeight(getActivity());

            View view = new View(getActivity());
            view.setElevation(new Utilities().convertDpToPx(getActivity(), 5.0F));
            view.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight));
            rootView.addView(view, 0);
        }

        mPager = (ViewPager) rootView.findViewById(R.id.pager);

        MyPagerAdapter adapter = new MyPagerAdapter(getChildFragmentManager());

        mPager.setAdapter(adapter);

        // An argument of showListPage=true opens the list page (index 1) instead of the default
        // page 0.
        if (getArguments() != null) {
            if (getArguments().containsKey("showListPage")) {
                if (getArguments().getBoolean("showListPage")) {
                    mPager.setCurrentItem(1);
                }
            }
        }

        // Get the ActionBar here to configure the way it behaves.
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolBar); // Attaching the layout to the toolbar object
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            setUpActionBarTabs(actionBar, mPager);
        }

        return rootView;
    }

    /**
     * Both the custom-view check and the setPageMargin call read state set earlier in
     * onCreateView, so this must run after mDeviceType and mPager are assigned.
     */
    private void setUpActionBarTabs(ActionBar actionBar, ViewPager pager) {

        View tabsView = getActivity().getLayoutInflater().inflate(R.layout.actionbar_tabs, null);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) tabsView
                .findViewById(R.id.title_tabs);

        tabs.setTextColor(Color.WHITE);
        tabs.setDividerColor(Color.TRANSPARENT);
        tabs.setIndicatorColor(Color.WHITE);
        // Phones get 22 further down, so this 16 only holds on tablets.
        tabs.setTextSize(16);
        tabs.setIndicatorHeight(new Utilities().convertDpToPx(getActivity(), 2.0F));
        tabs.setUnderlineColor(Color.TRANSPARENT);
        tabs.setShouldExpand(false);

        tabs.setViewPager(pager);

        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            if (intrudersDeleteModeActive == false) {
                actionBar.setCustomView(tabsView);
            }
        }

        if (mDeviceType.equals("phone")) {
            tabs.setTextSize(22);
        }

        // Applies the margin for the starting orientation; later rotations are handled in
        // onConfigurationChanged.
        setPageMargin(getResources().getConfiguration().orientation);

        // Listener to perform actions when some page is selected.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            /*
             * This method will be invoked when a new page becomes selected.
             */
            @Override
            public void onPageSelected(int position) {
                // The delete action is fully hidden on page 0 and fully shown on page 1. Nothing
                // changes until the CrooksFragment page has been created.
                if (crooksFragment != null) {
                    if (position == 0) {
                        crooksFragment.onPageInvisible();
                        if (actionItemDelete != null) {
                            actionItemDelete.setAlpha(0);
                        }
                    } else if (position == 1) {
                        crooksFragment.onPageVisible();
                        if (actionItemDelete != null) {
                            actionItemDelete.setAlpha(1);
                        }
                    }
                }

            }

            /*
             * This method will be invoked when the current page is scrolled, either as part of a programmatically initiated smooth scroll or a
             * user initiated touch scroll.
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fade the delete action in and out while swiping between pages
                if (actionItemDelete != null) {
                    // While a swipe between pages 0 and 1 is under way, the offset runs from 0 to
                    // 1 and serves directly as the alpha. For example, halfway through the swipe
                    // the action is at alpha 0.5. An offset of 0 means the pager has settled, so
                    // onPageSelected keeps the final value.
                    if (positionOffset != 0) {
                        actionItemDelete.setAlpha(positionOffset);
                    }
                }
            }

            /*
             * Called when the scroll state changes. Useful for discovering when the user begins dragging, when the pager is automatically settling
             * to the current page, or when it is fully stopped/idle.
             */
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

    }

    /*
     * Sets a negative page margin (-400) on tablets in landscape mode, and no margin in portrait mode.
     */
    private void setPageMargin(int orientation) {
        // The negative margin makes the pages overlap by 400 px in landscape on both tablet sizes.
        // Phones never call setPageMargin here.
        if (mDeviceType.equals("10-inch-tablet")) {
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                mPager.setPageMargin(-400);
            } else {
                mPager.setPageMargin(0);
            }
        } else if (mDeviceType.equals("7-inch-tablet")) {
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                mPager.setPageMargin(-400);
            } else {
                mPager.setPageMargin(0);
            }
        }
    }

    // It will be called when the screen rotates.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setPageMargin(newConfig.orientation);
    }

    /**
     * Tab count and titles come from R.array.main_tabs, while getItem only knows positions 0 and
     * 1. The array and ICONS must therefore hold exactly two entries, or getItem returns null or
     * ICONS throws.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider {
        /**
         * Runs at construction, so the adapter must be built while the fragment is attached to
         * resources.
         */
        private final String[] TITLES = getResources().getStringArray(R.array.main_tabs);

        private final int[] ICONS = new int[] {R.drawable.ic_action_person, R.drawable.ic_action_list

        };

        private final CrooksFragment.OnDeleteModeListener deleteModeListener = new CrooksFragment.OnDeleteModeListener() {

            @Override
            public void onDeleteModeActivated(boolean activated) {
                intrudersDeleteModeActive = activated;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Delete mode darkens the status bar to grey 900; leaving it
                    // restores a transparent bar.
                    if (activated) {
                        Window window = getActivity().getWindow();
                        window.setStatusBarColor(getResources().getColor(android.support.v7.appcompat.R.color.material_grey_900));
                    } else {
                        getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
                    }
                }
            }
        };

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // A page restored from saved state is not made by getItem: take page 1 over here too.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object frag = super.instantiateItem(container, position);
            if (position == 1) {
                crooksFragment = (CrooksFragment) frag;
                crooksFragment.setOnDeleteModeListener(deleteModeListener);
            }
            return frag;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return TITLES[pos];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int pos) {

            Fragment frag = null;
            switch (pos) {
                case 0:
                    frag = new HomeFragment();
                    break;
                case 1:
                    // A new CrooksFragment replaces the field each time the state adapter
                    // recreates page 1, and the listener is attached to that same new instance.
                    crooksFragment = new CrooksFragment();
                    crooksFragment.setOnDeleteModeListener(deleteModeListener);
                    frag = crooksFragment;
                    break;
                default:
                    frag = null;
                    break;
            }

            return frag;
        }

        @Override
        public int getPageIconResId(int pos) {
            return ICONS[pos];
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // In delete mode the menu is not inflated, so the delete item is hidden through the view
        // left over from the earlier pass, if an earlier pass inflated it.
        if (intrudersDeleteModeActive) {
            actionItemDelete = rootView.findViewById(R.id.menu_delete);
            if (actionItemDelete != null)
                actionItemDelete.setVisibility(View.GONE);
        } else {
            getActivity().getMenuInflater().inflate(R.menu.intruders, menu);

            // The item is found as a view in the fragment root, which means the action bar is the
            // toolbar inside that root.
            actionItemDelete = rootView.findViewById(R.id.menu_delete);
            actionItemDelete.setVisibility(View.VISIBLE);
            // This matches the alpha rule in onPageSelected, so a menu rebuilt on page 0 does not
            // show the delete action.
            if (mPager.getCurrentItem() == 0) {
                actionItemDelete.setAlpha(0);
            }

            actionItemDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clicks are ignored unless the list page is current, because on page 0 the
                    // item is invisible but may still be clickable.
                    if (mPager.getCurrentItem() == 1) {
                        if (crooksFragment != null) {
                            crooksFragment.activateDeleteMode();
                        } else {
                            Log.v("MainFragment", "crooksFragment == null, can't open cab");
                        }
                    }

                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {

            case R.id.menu_settings:
                Intent settingsIntent = new Intent(getActivity(), SetupActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.menu_help:
                showHelpDialog();

                AnalyticsUtils.trackScreen(getActivity().getApplication(), "Help Dialog");

                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-apply the currently selected page.
        mPager.setCurrentItem(mPager.getCurrentItem());

    }

    private void showHelpDialog() {
        WebView webView = new WebView(getActivity());

        // English page, used for any device language not listed below.
        String helpUrl = "http://help.example/crookcatcher/help_plain.html";

        // Get the device's current language
        String language = Locale.getDefault().getLanguage();

        /**
         * List language translations
         */
        switch (language) {
            case "fr":
                helpUrl = "http://help.example/crookcatcher/help_plain_fr.html";
                break;

            case "pt":
                helpUrl = "http://help.example/crookcatcher/help_plain_pt.html";
                break;

            case "es":
                helpUrl = "http://help.example/crookcatcher/help_plain_es.html";
                break;

            case "it":
                helpUrl = "http://help.example/crookcatcher/help_plain_it.html";
                break;
        }

        // Load the help page
        webView.loadUrl(helpUrl);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity()).title(R.string.help)
                .customView(webView, false).positiveText(R.string.ok)
                .neutralText(R.string.contact_dev).callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        new Utilities().sendFeedbackEmail(getActivity());
                    }
                });

        builder.show();
    }
}
