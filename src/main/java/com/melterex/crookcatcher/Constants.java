package com.melterex.crookcatcher;

public class Constants {
	
	// Constants for setting default preferences
	public static final String PREFS_LOCK_DIALOG_TITLE_DEFAULT = null;
	public static final String PREFS_LOCK_DIALOG_MESSAGE_DEFAULT = null;
	public static final String PREFS_LOCK_DIALOG_BUTTONTEXT_DEFAULT = null;
	public static final String PREFS_PICTURE_SIZE_DEFAULT = null;
	public static final String PREFS_EMAIL_SENDER_ACCOUNT_DEFAULT = null;
	public static final String PREFS_EMAIL_SENDER_RECIPIENT_DEFAULT = null;
	
	// Constants for the google drive settings
	public static final String PREFS_DRIVEFOLDERID_DEFAULT = null;
	public static final String PREFS_DRIVEAUTHACCOUNT_DEFAULT = null;
	public static final String PREFS_DRIVE_FOLDER_ID_DEVICE_DEFAULT = null;
	
}
