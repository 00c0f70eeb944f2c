package com.melterex.crookcatcher.setup;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.melterex.crookcatcher.R;

/**
 * Setup page that sends the user to the system security settings and shows a hint toast on the
 * way.
 */
public class Fragment_Setup_lock extends Fragment {

	ViewGroup rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_setup_lock, container, false);

		// Button to open the system security settings
		Button btnLockScreen = (Button) rootView.findViewById(R.id.btnUseLockScreen);
		btnLockScreen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Launch the system settings so user can change
				startActivityForResult(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS), 0);

				// after 2 seconds show hint about how to disable security in
				// settings
				new Handler().postDelayed(new Runnable() {
					// Runs 2000 ms after the settings screen opens; getActivity() returns null if
					// the fragment is detached by then.
					@Override
					public void run() {
						Toast.makeText(
								getActivity(),
								getActivity().getString(R.string.p4_txt_toast_howto),
								Toast.LENGTH_LONG).show();
					}
				}, 2000);

			}
		});

		return rootView;
	}

	// Re-apply the page padding from the Setup Activity when the
	// configuration changes.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only called if the activity declares it handles configuration changes itself, so the
		// view is kept and must be adjusted here.
		super.onConfigurationChanged(newConfig);

		((Activity_Setup) getActivity()).setPagePadding(newConfig, rootView);

		// On phones the image is only shown in portrait mode.
		if (getActivity().getResources().getString(R.string.type).equals("phone")) {
			// Any orientation other than portrait, including undefined, hides the image on phones.
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
				rootView.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
			else
				rootView.findViewById(R.id.imageView1).setVisibility(View.GONE);
		}
	}
}
