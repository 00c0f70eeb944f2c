package com.melterex.crookcatcher.setup;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.melterex.crookcatcher.Constants;
import com.melterex.crookcatcher.R;

/**
 * Lock message page. Edits are saved after typing pauses, and focusing any field turns the message
 * on.
 */
public class Fragment_Setup_AlertMessage extends Fragment implements TextWatcher, View.OnFocusChangeListener {

	private EditText et_title, et_message, et_button;
	
	private ViewGroup rootView;
	
	private Switch messageSwitch;
	private SharedPreferences prefs;
	
	private String title, message, buttonText;
	
	/**
	 * Each edit posts a check this long later. Only the check after the last edit finds the pause
	 * long enough and saves.
	 */
	long idle_min = 4000; // idle time before input saved, in milliseconds
	long last_text_edit = 0;
	Handler handler = new Handler();
	boolean already_queried = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_setup_alertmessage, container, false);

		prefs = getActivity().getSharedPreferences("com.melterex.crookcatcher_preferences", 0);
		
		// read title, message, and button text from preferences
		title = prefs.getString("key_lock_dialog_title",
								Constants.PREFS_LOCK_DIALOG_TITLE_DEFAULT);
		message = prefs.getString("key_lock_dialog_message",
								Constants.PREFS_LOCK_DIALOG_MESSAGE_DEFAULT);
		buttonText = prefs.getString("key_lock_dialog_buttontext",
								Constants.PREFS_LOCK_DIALOG_BUTTONTEXT_DEFAULT);
		
		messageSwitch = (Switch)rootView.findViewById(R.id.lockMessage_lockMessageEnabledSwitch);
		
		et_title = (EditText)rootView.findViewById(R.id.lockMessage_lockMessageTitle);
		et_message = (EditText)rootView.findViewById(R.id.lockMessage_lockMessage);
		et_button = (EditText)rootView.findViewById(R.id.lockMessage_lockMessageButtonText);
		
		// Null only when the stored value was removed, since saveEditings writes null for empty
		// text.
		if(title != null)
			et_title.setText(title);
		
		if(message != null)
			et_message.setText(message);
		
		if(buttonText != null)
			et_button.setText(buttonText);
		
		et_title.setOnFocusChangeListener(this);
		et_message.setOnFocusChangeListener(this);
		et_button.setOnFocusChangeListener(this);
		
	    et_title.addTextChangedListener(this);
	    et_message.addTextChangedListener(this);
	    et_button.addTextChangedListener(this);
		
		messageSwitch.setChecked(prefs.getBoolean("key_lock_dialog_enabled", false));
		
		messageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("key_lock_dialog_enabled", isChecked).apply();
			}
		});
		
		return rootView;
	}
	
	private void saveEditings() {
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		title = et_title.getText().toString();
		message = et_message.getText().toString();
		buttonText = et_button.getText().toString();
		
		// An empty field stores null, which removes the key so the next read falls back to the
		// Constants default.
		if(title.equals("")) title = null;
		if(message.equals("")) message = null;
		if(buttonText.equals("")) buttonText = null;
		
		prefsEditor.putString("key_lock_dialog_title", title);
		prefsEditor.putString("key_lock_dialog_message", message);	
		prefsEditor.putString("key_lock_dialog_buttontext", buttonText);
		
		prefsEditor.apply();
	}
	
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if(hasFocus) {
			// Focusing any text field turns the message on, which also saves the switch state
			// through its listener.
			if(!messageSwitch.isChecked())
				messageSwitch.setChecked(true);
			
			// the texts are saved after the user has finished editing
		} 	
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		last_text_edit = System.currentTimeMillis();
		// Clears the flag so the pending check after this edit may save again.
		already_queried = false;
	    handler.postDelayed(input_finish_checker, idle_min);
	}

	private Runnable input_finish_checker = new Runnable() {
	     @Override
	     public void run() {
	         // The 500 ms margin covers posting lag. Checks from earlier edits fail this test
	         // because last_text_edit has moved on.
	         if (System.currentTimeMillis() > (last_text_edit + idle_min - 500)) {
	            if(!already_queried) {
	            	// The flag stops a second check in the same pause from saving twice.
	            	already_queried = true;
	            	saveEditings();
	            }
	         }
	     }
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		((Activity_Setup)getActivity()).setPagePadding(newConfig, rootView); 
	}

}
