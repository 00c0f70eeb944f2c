package com.melterex.crookcatcher.about;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.t;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melterex.crookcatcher.BaseFragment;
import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.ui.ViewPagerParallax;
import com.melterex.crookcatcher.util.AppStateListener;

/**
 * Hosts the About screen: a parallax pager with tabs for the main, help and credits pages.
 */
public class AboutFragment extends BaseFragment {

    private ViewGroup rootView;
    private ViewPagerParallax pager;

    private String screenType;

    @TargetApi(21)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_about, container, false);

        d(true);

        pager = (ViewPagerParallax) rootView.findViewById(R.id.pager);
        pager.setMaxPages(20);
        pager.setBackgroundAsset(R.raw.setup_parallax_background_dark);

        AboutTabsAdapter adapter = new AboutTabsAdapter(l());

        // Add adapter
        pager.setAdapter(adapter);

        // An optional "page" argument picks the starting tab. A value of -1 or a missing key keeps
        // the first page.
        if(g() != null) {

            if(g().containsKey("page")) {

                int pageToGoTo = g().getInt("page");

                if(pageToGoTo != -1) {
                    pager.setCurrentItem(pageToGoTo);
                }
            }
        }
        // Read once here and used by applyPageMargin, so onConfigurationChanged must not run
        // before onCreateView.
        screenType = j().getString(R.string.screen_type);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle( j().getString(R.string.about));
        ((AppCompatActivity) i()).setSupportActionBar(toolbar);

        ActionBar ab = ((AppCompatActivity) i()).g();
        if (ab != null) {
            ab.b(true);
            ab.a(false);
        }

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // Runs after setAdapter so the tabs are built from the adapter and its titles.
        tabLayout.setupWithViewPager(pager);

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Margins are only set on configuration change, not in onCreateView, so the first layout
        // keeps the pager's initial margin.
        applyPageMargin(newConfig.orientation);

        // Adjust toolbar height

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        if(toolbar != null) {
            ViewGroup.LayoutParams params = toolbar.getLayoutParams();
            // getDimension returns a float in pixels, and Math.round turns, say, 56.0 into the int
            // height the layout params need. Reading it again lets a value for the new
            // configuration apply.
            params.height = Math.round( j().getDimension(R.dimen.action_bar_default_height_material));
            toolbar.setLayoutParams(params);
        }
    }

    /**
     * A negative page margin makes neighbouring pages overlap by that many pixels. Only the two
     * tablet types are handled. Any other screen type, or an orientation that is neither landscape
     * nor portrait, leaves the margin unchanged.
     */
    private void applyPageMargin(int orientation) {
        // Adjust pager margin

        if(screenType.equals("10-inch-tablet")) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                pager.setPageMargin(-600);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                pager.setPageMargin(-100);
            }
        } else if (screenType.equals("7-inch-tablet")) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                pager.setPageMargin(-500);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                pager.setPageMargin(-100);
            }
        }
    }

    @Override
    public void e() {
        super.e();

        // Update app state listener
        AppStateListener pl = ((MainActivity)i()).getAppStateListener();
        // Skipped when the activity has no listener.
        if (pl != null) {
            pl.update();
        }
    }

    @Override
    public boolean a(MenuItem item) {

        boolean consume;

        switch (item.getItemId()) {

            // Home is consumed here, and every other item goes to the superclass.
            case android.R.id.home:
                i().e().c();
                consume = true;
                break;

            default:
                consume = super.a(item);
        }

        return consume;
    }

    /**
     * Maps tab positions 0 to 2 to fixed fragments. Titles come from about_tabs_titles.
     */
    private class AboutTabsAdapter extends t {

        private final String[] titles;

        AboutTabsAdapter(FragmentManager fm) {
            super(fm);
            titles = j().getStringArray(R.array.about_tabs_titles);
        }

        @Override
        public Fragment a(int position) {

            BaseFragment fragment;

            switch (position) {

                case 0:
                    fragment = new AboutMainFragment();
                    break;

                case 1:
                    fragment = new AboutHelpFragment();
                    break;

                case 2:
                    fragment = new AboutCreditsFragment();
                    break;

                // Positions past 2 yield null. b() returns the title count, so any title past the
                // third pairs with a null fragment.
                default:
                    fragment = null;
            }

            return fragment;
        }

        @Override
        public int b() {
            return titles.length;
        }

        @Override
        public CharSequence c(int position) {
            return titles[position];
        }
    }
}
