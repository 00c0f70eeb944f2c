package com.melterex.crookcatcher.setup;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.ui.CircleButton;

/**
 * Page for picking a failed-attempts limit of 1 to 5, stored under key_failsnum.
 */
public class Fragment_Setup_AttemptsLimit extends Fragment implements View.OnClickListener {

	private ViewGroup rootView;
	
	private CircleButton cbtn1, cbtn2, cbtn3, cbtn4, cbtn5;
	
	private SharedPreferences prefs;
	
	/**
	 * -1 means no choice has been made yet. It is also the default when the key is missing.
	 */
	private int mValue = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_setup_attemptslimit, container, false);
		
		prefs = getActivity().getSharedPreferences("com.melterex.crookcatcher_preferences", 0);
		
		mValue = prefs.getInt("key_failsnum", -1);
		
		cbtn1 = (CircleButton)rootView.findViewById(R.id.button1);
		cbtn2 = (CircleButton)rootView.findViewById(R.id.button2);
		cbtn3 = (CircleButton)rootView.findViewById(R.id.button3);
		cbtn4 = (CircleButton)rootView.findViewById(R.id.button4);
		cbtn5 = (CircleButton)rootView.findViewById(R.id.button5);
		
		cbtn1.setOnClickListener(this);
		cbtn2.setOnClickListener(this);
		cbtn3.setOnClickListener(this);
		cbtn4.setOnClickListener(this);
		cbtn5.setOnClickListener(this);
		
		setButtonSelected(mValue);
		
		return rootView;
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
			case R.id.button1:
				mValue = 1;
			break;
			case R.id.button2:
				mValue = 2;
			break;
			case R.id.button3:
				mValue = 3;
			break;
			case R.id.button4:
				mValue = 4;
			break;
			case R.id.button5:
				mValue = 5;
			break;
		};
		
		// All buttons are reset first so only the new choice stays highlighted.
		resetButtonSelected();
		setButtonSelected(mValue);
		saveSelection(mValue);
	}
	
	private void resetButtonSelected() {
		int maincolor = getResources().getColor(R.color.maincolor);
		
		cbtn1.setColor(maincolor);
		cbtn2.setColor(maincolor);
		cbtn3.setColor(maincolor);
		cbtn4.setColor(maincolor);
		cbtn5.setColor(maincolor);	
	}
	
	private void setButtonSelected(int num) {
		// With no choice yet, every button keeps the color from its layout.
		if(num == -1) return;
		
		int selectedColor = getResources().getColor(R.color.setup_num_selected);
		
		switch(num){
			case 1:
				cbtn1.setColor(selectedColor);
			break;
			case 2:
				cbtn2.setColor(selectedColor);
			break;
			case 3:
				cbtn3.setColor(selectedColor);
			break;
			case 4:
				cbtn4.setColor(selectedColor);
			break;
			case 5:
				cbtn5.setColor(selectedColor);
			break;
		}
	}
	
	private void saveSelection(int num) {
		prefs.edit().putInt("key_failsnum", num).apply();
	}
	
	/**
	 * Returns false when no limit is set, after choosing 3 by a simulated click, which saves that
	 * value too. The caller then advances with a delay.
	 */
	public boolean onNextClick(){
		boolean isOK = true;
		
		if(mValue == -1) {
			cbtn3.performClick();
			isOK = false;
		}
		
		return isOK;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		((Activity_Setup)getActivity()).setPagePadding(newConfig, rootView); 
	}
	
}
