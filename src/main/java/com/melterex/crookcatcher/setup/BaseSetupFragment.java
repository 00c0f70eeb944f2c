package com.melterex.crookcatcher.setup;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.melterex.crookcatcher.BaseFragment;
import com.melterex.crookcatcher.R;

/**
 * Base for setup pages: keeps the horizontal padding of the view with id contentView in line with
 * screen type and orientation, and applies it only while hosted by SetupActivity.
 */
public class BaseSetupFragment extends BaseFragment {

    public ViewGroup rootView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each link is checked for null so that a view created before the host is ready leaves the
        // padding as it is.
        if (i() != null && i().getResources() != null && i().getResources().getConfiguration() != null) {
            updatePaddingForConfiguration(i().getResources().getConfiguration());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updatePaddingForConfiguration(newConfig);
    }

    public void updatePaddingForConfiguration(Configuration config) {
        if (rootView != null) {
            View contentView = rootView.findViewById(R.id.contentView);
            if (contentView != null) {
                // Outside SetupActivity the layout's own padding stays untouched.
                if (!(i() instanceof SetupActivity)) {
                    return;
                }

                applyScreenPadding(config, contentView);
            }
        }
    }

    // Sets the horizontal padding that matches the screen type and orientation
    public void applyScreenPadding(Configuration config, View contentView) {
        // An unknown screen_type string matches no case, so both sides get 0 padding.
        float padding = 0;
        String screenType = j().getString(R.string.screen_type);

        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            switch (screenType) {
                case "phone":
                    padding = j().getDimension(R.dimen.horizontal_margin_phone);
                    break;

                case "7-inch-tablet":
                    padding = j().getDimension(R.dimen.horizontal_margin_600);
                    break;

                case "10-inch-tablet":
                    padding = j().getDimension(R.dimen.horizontal_margin_720);
                    break;
            }
        } else {
            switch (screenType) {
                case "phone":
                    padding = j().getDimension(R.dimen.horizontal_margin_phone_land);
                    break;

                case "7-inch-tablet":
                    padding = j().getDimension(R.dimen.horizontal_margin_600_land);
                    break;

                case "10-inch-tablet":
                    padding = j().getDimension(R.dimen.horizontal_margin_720_land);
                    break;
            }
        }

        // Only left and right change; top and bottom are kept. The dimension is truncated, so 16.8
        // px becomes 16.
        contentView.setPadding(
                (int) padding,
                contentView.getPaddingTop(),
                (int) padding,
                contentView.getPaddingBottom());
    }
}
