package com.melterex.crookcatcher.about;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melterex.crookcatcher.BaseFragment;
import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.utilities.AppUtils;
import com.melterex.crookcatcher.utilities.ErrorReporter;

/**
 * Static permissions page. It only records the screen view and fits the scroll view to the
 * configuration.
 */
public class AboutPermissionsFragment extends BaseFragment {

    private ViewGroup rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_about_permissions, container, false);

        ErrorReporter.INSTANCE.setCurrentScreen(getActivity(), "About/Permissions");
        AppUtils.applyHorizontalMargins(getActivity(), rootView.findViewById(R.id.scrollView), ((MainActivity) getActivity()).getCurrentConfiguration());

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Adjusts scrollView, not content as the other About pages do, with the configuration from
        // each change.
        AppUtils.applyHorizontalMargins(getActivity(), rootView.findViewById(R.id.scrollView), newConfig);
    }
}
