package com.melterex.crookcatcher.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melterex.crookcatcher.R;

public class MyDialog {
	
	private TextView tv_title;
	private TextView tv_message;   
	private Button btn_positive;   
	private Button btn_negative;
	private Dialog dialog;
	private LinearLayout titleBar;
	private ImageView iv_icon;
	
    /**
     * Each wrapper owns one Dialog; create a new one per use rather than reusing after dismiss.
     */
    public MyDialog (Context context) {
    	    	
    	// create dialog and attach custom layout
        dialog = new Dialog(context);
        // Must come before setContentView, or requesting the window feature throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        dialog.setCanceledOnTouchOutside(true);
	    dialog.setCancelable(true);
       
        // attach UI elements
	    tv_title = dialog.findViewById(R.id.dialog_title);
	    tv_message = dialog.findViewById(R.id.dialog_message);   
	    btn_positive = dialog.findViewById(R.id.dialog_btn_positive);   
	    btn_negative = dialog.findViewById(R.id.dialog_btn_negative);
	    titleBar = dialog.findViewById(R.id.dialog_titlebar);
	    iv_icon  = dialog.findViewById(R.id.dialog_icon);
	    
	    // Title, message and both buttons start hidden so only the parts a caller sets appear; the
	    // icon and title bar stay visible.
	    tv_title.setVisibility(View.GONE);
	    tv_message.setVisibility(View.GONE);
	    btn_positive.setVisibility(View.GONE);
	    btn_negative.setVisibility(View.GONE);

    }
    
    public void setTitle(String title) {
    	tv_title.setText(title);
    	tv_title.setVisibility(View.VISIBLE);
    }
    
    public void setMessage(String message) {
    	tv_message.setText(message);
    	tv_message.setVisibility(View.VISIBLE);
    }
    
    /**
     * Takes a drawable resource id, not a bitmap; the icon shows even if no title is set.
     */
    public void setIcon (int icon) {
    	iv_icon.setImageResource(icon);
    }
    
    /**
     * Takes a colour value, not a colour resource id.
     */
    public void setTitleBarColor(int color) {
    	titleBar.setBackgroundColor(color);
    }
    
    public void setTitleColor(int color) {
    	tv_title.setTextColor(color);    	
    }
    
    public void setCanceledOnTouchOutside (boolean cancel) {
    	dialog.setCanceledOnTouchOutside(cancel);
    	
    }
    
    public void setCancelable (boolean cancelable) {
    	dialog.setCancelable(cancelable);
    }
    
    /**
     * A null listener makes the button just dismiss the dialog; a given listener replaces that, so
     * it must dismiss the dialog itself if needed.
     */
    public void addPositiveButton (String buttonText, View.OnClickListener listener) {
    	
    	btn_positive.setText(buttonText);
    	btn_positive.setVisibility(View.VISIBLE);
    	
    	if (listener != null)
    		btn_positive.setOnClickListener (listener);
    	else
    		{
    		btn_positive.setOnClickListener (new View.OnClickListener() {
        	
    			@Override
    			public void onClick(View v) {
    				dialog.dismiss();
    			}    		
    		});
    	}   	    	
    }
    
    /**
     * Same rules as the positive button: null means dismiss only.
     */
    public void addNegativeButton (String buttonText, View.OnClickListener listener) {
    	
    	btn_negative.setText(buttonText);
    	btn_negative.setVisibility(View.VISIBLE);
    	
    	if (listener != null)
    		btn_negative.setOnClickListener (listener);
    	else
    		{
    		btn_negative.setOnClickListener (new View.OnClickListener() {
        	
    			@Override
    			public void onClick(View v) {
    				dialog.dismiss();
    			}    		
    		});
    	}   	    	
    }
    
    /**
     * Exposes the underlying Dialog for settings this wrapper does not cover.
     */
    public Dialog getDialog () {
    	return dialog;
    }
    
    public void show () {
    	dialog.show();
    }
    
    public void dismiss() {
    	dialog.dismiss();
    }


}
