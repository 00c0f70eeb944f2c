package com.melterex.crookcatcher.setup;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melterex.crookcatcher.R;

/**
 * Last setup page: its continue button closes the setup activity.
 */
public class Fragment_Setup_LastPage extends Fragment {

    private ViewGroup rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_setup_finish, container, false);

        Button btn_continue = (Button) rootView.findViewById(R.id.btn_d_continue);

        btn_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                // Must be called right after finish(). 0 means no enter animation; the setup
                // screen fades out.
                getActivity().overridePendingTransition(0,R.anim.fadeout);
            }
        });

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ((Activity_Setup)getActivity()).setPagePadding(newConfig, rootView);

    }

}
