package com.melterex.crookcatcher.setup;

import android.app.Activity;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.receivers.AdminReceiver;
import com.melterex.crookcatcher.ui.MyDialog;

public class Fragment_Setup_Activate extends Fragment {
	
	protected boolean mAdminActive;
	protected DevicePolicyManager mDPM;
	protected ComponentName mDeviceAdminSample;
	
	private LinearLayout layout2;
	private Context context;
	
	private ViewGroup rootView;
	
	private Animation anim_slideInFromTop;
	
	/**
	 * True only when AdminReceiver is an active device admin right now.
	 */
	private boolean isActiveAdmin() {
		return mDPM.isAdminActive(mDeviceAdminSample);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_setup_activate, container, false);
		context = getActivity();
		
		mDPM = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
		mDeviceAdminSample = new ComponentName(getActivity(), AdminReceiver.class);
		// Cached at view creation and refreshed in onActivityResult. The button decides from this
		// cached value.
		mAdminActive = isActiveAdmin();
		
		layout2 = (LinearLayout) rootView.findViewById(R.id.activateAdmin_layout2);
		
		Button btn_activate = (Button) rootView.findViewById(R.id.btn_activateAdmin);
		btn_activate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Launch the activity to have the user enable our admin.
	            if(mAdminActive) {
	            	Toast.makeText(getActivity(), context.getString(R.string.msg_alreadyActivated), Toast.LENGTH_SHORT).show();
	            } else {
	            	showInfoDialog();
	            }
	            
			}
		});
		
		// Already active when the page opens, so the success layout shows at once with no delay.
		if(mAdminActive) {
        	showSuccessLayout(0);
        }
		
		return rootView;
		
	}
	
	private void showInfoDialog() {
		final MyDialog dialog = new MyDialog(getActivity());
		dialog.setTitle(context.getString(R.string.title_dialog_instructions));
			
		String infoMessage = context.getString(R.string.msg_adminPrivileges);
		dialog.setMessage(infoMessage);
		
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		
		View.OnClickListener okListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// The dialog is dismissed 1 s after the tap, so the admin request screen is
				// already starting over it.
				Handler handler = new Handler();			           
	            handler.postDelayed(new Runnable() {
			            @Override
			            public void run() {
			            	dialog.dismiss();		                	
			            }
			        }, 1000);
				
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminSample);
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,              
	                getString(R.string.explanation));
				// Request code 1 is matched in onActivityResult.
				startActivityForResult(intent, 1);
			}
		};
		
		dialog.addPositiveButton(context.getString(R.string.ok),okListener);
		dialog.show();
	}

	private void showSuccessLayout(int delay) {
		
		// The animation is loaded again on each call, replacing any earlier one held in the field.
		anim_slideInFromTop = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_in_from_top);
		
		anim_slideInFromTop.setDuration(500);
		anim_slideInFromTop.setFillAfter(true);
		
		Handler handler = new Handler();			           
        handler.postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	layout2.startAnimation(anim_slideInFromTop);
						// Set visible together with the animation start, so the layout appears
						// only through the slide-in.
						layout2.setVisibility(View.VISIBLE);		                	
		            }
		        }, delay);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
            	// Refreshed before the result check so a later button tap sees the new state even
            	// on cancel.
            	mAdminActive = isActiveAdmin();
            	if(resultCode == Activity.RESULT_OK) {
            		// The 750 ms delay gives the returning transition time to finish before the
            		// slide-in starts.
            		showSuccessLayout(750);
            	} else {
            		Toast.makeText(getActivity(), context.getString(R.string.msg_errorToast), Toast.LENGTH_SHORT).show();	
            	}
            break;
        }
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		((Activity_Setup)getActivity()).setPagePadding(newConfig, rootView); 
	}
	
}
