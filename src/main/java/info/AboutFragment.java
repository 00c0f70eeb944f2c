package info;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.melterex.crookcatcher.BaseFragment;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.about.AboutCreditsFragment;
import com.melterex.crookcatcher.about.AboutMainFragment;
import com.melterex.crookcatcher.ui.ViewPagerParallax;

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

        setHasOptionsMenu(true);

        pager = rootView.findViewById(R.id.pager);
        pager.setMaxPages(20);
        pager.setBackgroundAsset(R.raw.setup_parallax_background_dark);

        AboutTabsAdapter adapter = new AboutTabsAdapter(getChildFragmentManager());

        // Add adapter
        pager.setAdapter(adapter);

        // An optional "page" argument picks the starting tab. A value of -1 or a missing key keeps
        // the first page.
        if(getArguments() != null) {

            if(getArguments().containsKey("page")) {

                int pageToGoTo = getArguments().getInt("page");

                if(pageToGoTo != -1) {
                    pager.setCurrentItem(pageToGoTo);
                }
            }
        }
        // Read once here and used by applyPageMargin, so onConfigurationChanged must not run
        // before onCreateView.
        screenType = getResources().getString(R.string.screen_type);

        // The activity's own action bar serves as this screen's toolbar.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setTitle( getResources().getString(R.string.about));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        TabLayout tabLayout = rootView.findViewById(R.id.tabs);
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
    public void onDestroyView() {
        super.onDestroyView();

        // Gives the action bar back to the screen below
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getActivity().getTitle());
            ab.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consume;

        switch (item.getItemId()) {

            // Home is consumed here, and every other item goes to the superclass.
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                consume = true;
                break;

            default:
                consume = super.onOptionsItemSelected(item);
        }

        return consume;
    }

    /**
     * Maps tab positions 0 to 2 to fixed fragments. Titles come from about_tabs_titles.
     */
    private class AboutTabsAdapter extends FragmentPagerAdapter {

        private final String[] titles;

        AboutTabsAdapter(FragmentManager fm) {
            super(fm);
            titles = getResources().getStringArray(R.array.about_tabs_titles);
        }

        @Override
        public Fragment getItem(int position) {

            BaseFragment fragment;

            switch (position) {

                case 0:
                    fragment = new AboutMainFragment();
                    break;

                case 1:
                    fragment = new HelpFragment();
                    break;

                case 2:
                    fragment = new AboutCreditsFragment();
                    break;

                // Positions past 2 yield null. getCount() returns the title count, so any title past the
                // third pairs with a null fragment.
                default:
                    fragment = null;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
