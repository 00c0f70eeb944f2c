package com.melterex.crookcatcher;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.melterex.crookcatcher.utilities.AppUtils;
import com.melterex.crookcatcher.utilities.ErrorReporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Helpers for saving photos into the CrookCatcher folder on external storage and for setting up
 * the front camera.
 */
public class CameraUtils {

	/*
	 * Save the image data to a new numbered file and return its path
	 */

	public static String createFile(Context context, Application application,
			byte[] data) {

		if (data == null) {
			Log.v("myTag", "image data is null");
			ErrorReporter.INSTANCE.log(application,
					"Issue: Image aborted: Data is null in CameraUtils.createFile");
			return null;
		}

		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.
		File folder = getDir();

		folder.mkdirs();

		// Check whether directory has been created
		if (!folder.exists()) {

			// Directory not created for some reason - abort

			// Google Analytics
			ErrorReporter.INSTANCE.log(application,
					"Issue: Image aborted: Failed to create directory for images in CameraUtils.createFile");

			return null;
		} else {

			// Directory has been created - continue

			SharedPreferences prefs = context.getSharedPreferences(
					"com.melterex.crookcatcher_preferences",
					Context.MODE_PRIVATE);

			// Get last number used for pictures
			int number = prefs.getInt("key_filenumber", 0);

			// 0 means no counter has been saved yet, so it is seeded from the digits of the first
			// existing file named with "crook" or "Lockcam".
			if (number == 0) {

				// Get the latest number from existing files in the
				// CrookCatcher folder

				// Get paths of all files
				List<String> filePaths = AppUtils.getAllFiles(context, true, false, false, false, false);

				// Take the number of the first file
				if (filePaths.size() != 0) {

					String newest = filePaths.get(0);

					if (newest.contains("crook") || newest.contains("Lockcam")) {

						int start = 0;

						if (newest.contains("crook")) {
							start = newest.indexOf("crook");
						} else if (newest.contains("Lockcam")) {
							start = newest.indexOf("Lockcam");
						}

						newest = newest.substring(start);

						// Every non-digit is removed after the name prefix, so all digits that
						// follow are joined. For example, "crook_img0042.jpg" gives 42.
						number = Integer.valueOf(newest.replaceAll("\\D+", ""));
					}
				}
			}

			// Increment number until free space found
			File mediaFile = null;
			boolean uniqueNameFound = true;
			String fileName = "";

			// Find unique filename number
			while (uniqueNameFound) {
				number++;
				// Create a media file name
				fileName = folder.getPath() + File.separator + "crook_img"
						+ String.format("%04d", number) + ".jpg";

				// Add new filename
				mediaFile = new File(fileName);

				// Test if filename exists
				if (!mediaFile.exists()) {
					uniqueNameFound = false;
				}

			}

			// Update number in shared preferences
			prefs.edit().putInt("key_filenumber", number).apply();

			// Add the actual data to the created file

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(mediaFile);
				fos.write(data);
				fos.close();

				Log.v("myTag", "Image Saved with number: " + number);

			} catch (FileNotFoundException e) {

				Log.e("myTag", "FileNotFoundException when saving image");
				e.printStackTrace();
				ErrorReporter.INSTANCE.logException("FileNotFoundException when saving image", e);
				return null;
			} catch (IOException e) {
				Log.e("myTag", "IOException when saving image");
				e.printStackTrace();
				ErrorReporter.INSTANCE.logException("IOException when saving image", e);
				try {
					fos.close();
				} catch (IOException ignored) {
				}
				return null;
			}

			// The path is returned only when the image was written.
			return fileName;

		}

	}

	public static File getDir() {

		File SDCardRoot = Environment.getExternalStorageDirectory();

		File file = new File(SDCardRoot, "CrookCatcher");

		return file;
	}

	public static Camera openFrontFacingCamera(Camera.CameraInfo cameraInfo,
			MyApplication application) {

		int cameraCount = 0;
		Camera cam = null;

		cameraCount = Camera.getNumberOfCameras();

		// The first front camera that opens is returned, with its info in cameraInfo. Returns
		// null if none opens.
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				try {
					cam = Camera.open(camIdx);
					break;

				} catch (RuntimeException e) {

					// Google Analytics
					ErrorReporter.INSTANCE.logException("Camera failed to open in CameraUtils.openFrontFacingCamera()", e);

					Log.e("myTag", "Camera failed to open: "
							+ e.getLocalizedMessage());
				}
			}
		}

		return cam;
	}

	/*
	 * Get the appropriate camera parameters for the camera object
	 */
	public static Camera.Parameters getCameraParameters(Context context,
			SharedPreferences prefs, Camera cam, Camera.CameraInfo cameraInfo) {

		Camera.Parameters params = cam.getParameters();

		// Set desired picture size and quality
		setPictureSize(params, context);
		params.setJpegQuality(getPictureQuality(prefs));
		// Set orientation based on the current screen rotation
		params.setRotation(getCorrectRotation(context, prefs, cameraInfo));

		return params;

	}

	// Get picture quality setting
	public static int getPictureQuality(SharedPreferences prefs) {

		if (prefs.getString("key_picturequality", "Best").equals("Normal")) {
			return 75;
		} else {
			return 100;
		}
	}

	/*
	 * Method to get correct rotation of camera given rotation setting and
	 * Context and the cameraInfo object from the camera
	 */
	public static int getCorrectRotation(Context context,
			SharedPreferences prefs, Camera.CameraInfo cameraInfo) {

		String rotation = prefs.getString("key_picturerotation", "Auto");

		Log.v("myTag", "rotation value = " + rotation);

		// If user set a numeric rotation use this as the camera rotation
		if (isNumeric(rotation)) {

			int rotationInt = Integer.parseInt(rotation);

			// A numeric setting from 0 to 360 is used as given; other numbers fall through to the
			// screen-based calculation.
			if (rotationInt >= 0 && rotationInt <= 360) {
				return rotationInt;
			}
		}

		// Set based on current screen rotation:

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		int rotationX = wm.getDefaultDisplay().getRotation();

		int degrees = 0;

		switch (rotationX) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		// Adding 360 keeps the result non-negative. For example, a sensor orientation of 270 with
		// the screen at 90 gives (270 - 90 + 360) % 360 = 180.
		int result = (cameraInfo.orientation - degrees + 360) % 360;
		return result;

	}

	/*
	 * Method to check whether a string is numeric Returns true if string is
	 * numeric, otherwise false
	 */
	public static boolean isNumeric(String str) {
		boolean result = false;

		try {
			Integer.parseInt(str);
			result = true;
		} catch (NumberFormatException nfe) {
			// String is not numeric
		}

		return result;
	}
	
	public static void setPictureSize(Camera.Parameters params, Context context) {

		SharedPreferences prefs = context.getSharedPreferences(
				"com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);

		String pictureSize = prefs.getString("key_picturesize",
				Constants.PREFS_PICTURE_SIZE_DEFAULT);

		// The fallback search only runs when no size is stored. A stored value without an 'x' sets
		// nothing.
		if (pictureSize != null) {

			int index = pictureSize.indexOf('x');

			if (index != -1) {

				// Get new width and height
				int newWidth = Integer.parseInt(pictureSize.substring(0, index));

				// The setting format is "WIDTHxHEIGHT". For example, "1280x720" gives width 1280
				// and height 720.
				int newHeight = Integer.parseInt(pictureSize.substring(index + 1));

				// Set image size
				params.setPictureSize(newWidth, newHeight);
			}
		} else {
			// No setting found in preferences

			// Try to find and set a camera picture size
			initialCameraPictureSize(context, params);
		}

		return;
	}
	
	public static void initialCameraPictureSize(Context context, Camera.Parameters parameters) {

		List<Camera.Size> cameraPictureSizeList = parameters.getSupportedPictureSizes();

		if (cameraPictureSizeList == null) {
			return;
		}

		boolean supportedCameraSizeFound = false;

		// Try designated camera picture sizes in order
		for (String size : context.getResources().getStringArray(R.array.camera_picture_sizes)) {

			supportedCameraSizeFound = setCameraPictureSize(size,
					cameraPictureSizeList, parameters);

			if (supportedCameraSizeFound) {

				// Save in preferences
				SharedPreferences prefs = context.getSharedPreferences(
						"com.melterex.crookcatcher_preferences",
						Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("key_picturesize", size);
				editor.apply();

				// Stop trying to find a supported camera resolution
				break;
			}
		}

		if (!supportedCameraSizeFound) {
			Log.e("myTag", "No supported picture size found");
		}
	}

	public static boolean setCameraPictureSize(String pictureSize,
			List<Camera.Size> cameraPictureSizeList, Camera.Parameters parameters) {

		int index = pictureSize.indexOf('x');

		boolean supportedCameraSizeFound = false;

		if (index != -1) {

			// Get desired width and height
			int newWidth = Integer.parseInt(pictureSize.substring(0, index));
			int newHeight = Integer.parseInt(pictureSize.substring(index + 1));

			for (Camera.Size size : cameraPictureSizeList) {

				if (size.width == newWidth && size.height == newHeight) {
					// Found supported picture size

					supportedCameraSizeFound = true;

					// Set camera picture size
					parameters.setPictureSize(newWidth, newHeight);

					break;
				}
			}
		}

		return supportedCameraSizeFound;
	}

}
