package com.melterex.crookcatcher.setup;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.Utilities;

/**
 * Setup page showing whether GPS is on, with a shortcut to the system location settings.
 */
public class Fragment_Setup_location extends Fragment {

    private TextView tv_status;
    private Button btn_locationSettings;

    private ViewGroup rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_setup_location, container, false);

        tv_status = (TextView)rootView.findViewById(R.id.tv_status);
        btn_locationSettings = (Button) rootView.findViewById(R.id.btn_setup_location);

        // Sets status before any click and again in onResume, so the text updates after the user
        // returns from settings.
        refreshGpsStatus();

        btn_locationSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                // The toast is posted from this fragment but shows over the settings screen that
                // was just opened.
                showGuidanceToast();
            }
        });

        return rootView;
    }

    /**
     * After 2000 ms, so the settings screen is already visible. getActivity() may be null if the
     * fragment is detached within that time.
     */
    private void showGuidanceToast(){
        // toast with instructions
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String message;

                // SDK 19 and up gets the "tap" wording; older versions get the "hold" wording.
                if(Build.VERSION.SDK_INT >= 19){
                    message = getActivity().getString(R.string.res_location_gps_guidance_tap);
                }else{
                    message = getActivity().getString(R.string.res_location_gps_guidance_hold);
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        }, 2000);
    }

    private void refreshGpsStatus(){
        // A yellow button draws attention while GPS is off; blue once it is on.
        if(Utilities.isGpsEnabled(getActivity())){
            tv_status.setText(getActivity().getString(R.string.res_location_gps_is_enabled));
            tv_status.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_yes, 0);
            btn_locationSettings.setBackgroundResource(R.drawable.button_blue_simple_trans);
        }else{
            tv_status.setText(getActivity().getString(R.string.res_location_gps_is_disabled));
            tv_status.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_info, 0);
            btn_locationSettings.setBackgroundResource(R.drawable.button_yellow_simple_trans);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshGpsStatus();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ((Activity_Setup)getActivity()).setPagePadding(newConfig, rootView);

        // If on a Phone rather than a tablet
        if(getActivity().getResources().getString(R.string.crook_screen_type).equals("phone")){

            // The intro text is shown only in portrait on phones; tablets keep it in every
            // orientation.
            if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
                rootView.findViewById(R.id.tv_intro).setVisibility(View.VISIBLE);

            }else{
                rootView.findViewById(R.id.tv_intro).setVisibility(View.GONE);
            }

        }

    }

}
