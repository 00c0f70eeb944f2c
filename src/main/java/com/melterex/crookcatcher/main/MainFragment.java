package com.melterex.crookcatcher.main;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.t;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melterex.crookcatcher.BaseFragment;
import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.config.ConfigFragment;
import com.melterex.crookcatcher.ui.ViewPagerParallax;

/**
 * Hosts three pages in a ViewPagerParallax: settings at position 0, home at 1 and the crook list
 * at 2. The settings and list fragments the adapter creates are kept so other code can reach them.
 */
public class MainFragment extends BaseFragment {

    private ViewPagerParallax pager;
    private CrooksFragment crooksFragment;
    private ConfigFragment configFragment;

    private ViewGroup rootView;

    /**
     * Null until the adapter has created page 2, so callers must check for null.
     */
    public CrooksFragment getCrooksFragment() {
        return crooksFragment;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_main, container, false);
        pager = (ViewPagerParallax) rootView.findViewById(R.id.pager);

        pager.setMaxPages(20); // 20 is max pages
        pager.setBackgroundAsset(R.raw.setup_parallax_background_dark);

        pager.setAdapter(new MainPagerAdapter(l(), i()));

        // With only three pages, a limit of 2 keeps every page alive from any position, so each
        // fragment stays created once it is built.
        pager.setOffscreenPageLimit(2);
        // Opens on the home page. The list page is shown instead only when the "showListPage" flag
        // is present and true.
        pager.setCurrentItem(1);

        if (g() != null && g().containsKey("showListPage") && g().getBoolean("showListPage")) {
            pager.setCurrentItem(2);
        }

        // Positions follow the adapter order. Moving to settings or home ends any action mode on
        // the list, and arriving at the list refreshes it. The null checks cover a list page that
        // has not been created yet.
        pager.a(new ViewPager.e() {

            @Override
            public void b(int position) {

                switch (position) {
                    case 0:
                        if (crooksFragment != null) {
                            crooksFragment.finishActionModeIfActive();
                        }
                        break;

                    case 1:
                        if (crooksFragment != null) {
                            crooksFragment.finishActionModeIfActive();
                        }
                        break;

                    case 2:
                        if (crooksFragment != null) {
                            crooksFragment.onListChanged();
                        }
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void a(int state) {
            }

            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {
            }
        });

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);

        // Margins are set here for the starting orientation and set again on every configuration
        // change.
        applyPageMargins(((MainActivity) i()).getCurrentConfiguration().orientation);

        return rootView;
    }

    /**
     * Negative page margins make neighbouring pages overlap. Only the "10-inch-tablet" and
     * "7-inch-tablet" screen types change the margin; for example, a 7-inch tablet in landscape
     * gets -250. Other screen types and other orientations keep the current margin.
     */
    private void applyPageMargins(int orientation) {

        // Change page margins at runtime for 7 or 10 inch tablet
        String screenType = j().getString(R.string.screen_type);
        if (screenType.equals("10-inch-tablet")) {

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                pager.setPageMargin(-300); // new orientation is landscape
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                pager.setPageMargin(-90); // new orientation is portrait
            }
        } else if (screenType.equals("7-inch-tablet")) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                pager.setPageMargin(-250); // new orientation is landscape
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                pager.setPageMargin(-100); // new orientation is portrait
            }
        }
    }

    public class MainPagerAdapter extends t {

        /**
         * Must match the length of iconResIds and the cases that create fragments below.
         */
        final int PAGE_COUNT = 3;
        private final int[] iconResIds = {
                R.drawable.ic_config_white,
                R.drawable.ic_home_white,
                R.drawable.ic_crook_white};
        private Context context;


        public MainPagerAdapter(FragmentManager manager, Context context) {
            super(manager);
            this.context = context;

        }

        @Override
        public int b() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment a(int position) {

            // Positions outside 0 to 2 yield null.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    // Reassigned each time this page is built, so getConfigFragment returns the
                    // latest instance.
                    configFragment = new ConfigFragment();
                    fragment = configFragment;
                    break;
                case 1:
                    fragment = new HomeFragment();
                    break;
                case 2:
                    crooksFragment = new CrooksFragment();
                    fragment = crooksFragment;
                    break;
                default:
                    break;
            }

            return fragment;
        }

        @Override
        public CharSequence c(int position) {
            // The tab title is a single space that carries the icon as an ImageSpan over
            // characters 0 to 1. Bounds must be set first, because a drawable with empty bounds
            // draws nothing. A position outside 0 to 2 throws on the array index.
            Drawable image = ContextCompat.getDrawable(context, iconResIds[position]);
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            SpannableString sb = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-reads the action bar height from the resources of the new configuration. Math.round
        // turns the float pixel size into the int height.
        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        if (toolbar != null) {

            android.view.ViewGroup.LayoutParams layoutParams = toolbar
                    .getLayoutParams();
            layoutParams.height = Math.round(j().getDimension(
                    R.dimen.action_bar_default_height_material));
            toolbar.setLayoutParams(layoutParams);

        }
        applyPageMargins(newConfig.orientation);
    }

    public ConfigFragment getConfigFragment() {
        return configFragment;
    }
}
