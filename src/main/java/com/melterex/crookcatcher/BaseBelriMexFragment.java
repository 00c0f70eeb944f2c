package com.melterex.crookcatcher;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * This fragment shows details for an intruder, and hosts a ViewPager that is used
 * to navigate between intruders.
 */
public class BaseBelriMexFragment extends BaseFragment {

	public GoogleMap map;
	public Marker marker;
	public Circle circle;
	public LatLng markerPoint;
	public View noLocationCover;
	public ViewGroup rootView;
	public Toolbar mToolbar;
	public ActionBar mActionBar;

	public ViewPager mPager;
	public ScreenSlidePagerAdapter mPagerAdapter;
	/**
	 * Page count shared by every instance of this fragment; the adapter reports it as its size,
	 * and deleteFile resets it to the remaining file count.
	 */
	public static int NUM_PAGES = 1;
	public boolean toDelete = false;
	public int toDeletePosition;

	public boolean isGeoAvailable = false;
	public List<String> mFileStrings = new ArrayList<String>();
	public int initPosition = 0;

	// Custom listener and callback for observing what happens with data in the
	// view pager of this fragment
	private BelriMexPageFragment.IntrudersDetailWatcher intrudersDetailWatcher;

	public Utilities utils = new Utilities();
	public Handler markerFadeHandler;

	/*
	 * The below variables control the speed and beauty of the fading out
	 * functionality for the marker and circle of the map.
	 */
	public float fadeOutValue = 1.0f;
	public int strokeFadeValue = 90;
	public int fillFadeValue = 30;
	public String color = "57aa23";

	public BaseBelriMexFragment() {
		// Empty constructor required for fragment subclasses
	}

	public void setIntrudersDetailWatcher(
			BelriMexPageFragment.IntrudersDetailWatcher intrudersDetailWatcher) {

		this.intrudersDetailWatcher = intrudersDetailWatcher;
	}

	/*
	 * The adapter for the ViewPager.
	 */
	public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Maps a pager position to its live page so menu actions can reach the current page;
		 * entries are dropped again in destroyItem.
		 */
		HashMap<Integer, BelriMexPageFragment> mPageReferenceMap = new HashMap<>();

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			// Create new fragment
			BelriMexPageFragment fragment = new BelriMexPageFragment();

			// Registered before the data checks, so the page is tracked even when the list turns
			// out to be empty.
			mPageReferenceMap.put(position, fragment);

			// Load file path data if it's null
			if (mFileStrings == null) {

				mFileStrings = utils.loadImageFiles("CrookCatcher");

				// An empty or null list only shows a toast, pops the back stack and returns the
				// page without data.
				if (mFileStrings == null || mFileStrings.size() == 0) {
					Toast.makeText(getActivity(),
							"No data found in the adapter", Toast.LENGTH_SHORT)
							.show();
					getFragmentManager().popBackStack();
					return fragment;
				}

			} else {

				if (mFileStrings.size() == 0) {
					Toast.makeText(getActivity(),
							"No data found in the adapter", Toast.LENGTH_SHORT)
							.show();
					getFragmentManager().popBackStack();
					return fragment;
				}

			}

			// Send data to fragment
			Bundle args = new Bundle();
			// The position must be below mFileStrings.size(); NUM_PAGES has to match the list size
			// or this index goes out of range.
			args.putString("file", mFileStrings.get(position));

			args.putInt("position", position);
			fragment.setArguments(args);
			// Important! Setup the watcher if your activity needs to react to
			// data changes in the view pager
			fragment.setIntrudersDetailWatcher(intrudersDetailWatcher);
			return fragment;

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			mPageReferenceMap.remove(Integer.valueOf(position));
		}

		public BelriMexPageFragment getFragment(int key) {
			return mPageReferenceMap.get(key);
		}

		@Override
		public int getCount() {

			return NUM_PAGES;
		}

		/**
		 * Returning POSITION_NONE makes every page get rebuilt on notifyDataSetChanged, so
		 * positions shift correctly after a delete.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

	}

	// Method for finding the position of a specific string in a list
	public int getPositionOfStringInList(List<String> list, String textToFind) {

		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).equals(textToFind)) {
				return i;
			}
		}

		// Returns 0, not -1, when the text is absent, so a missing entry quietly selects the first
		// item.
		return 0;
	}

	public void deleteFile(int position) {

		if (position == -1) {
			Log.v("BaseFragment", "Failed to delete file: Position == -1");
			Toast.makeText(getActivity(), getString(R.string.toast_failed_delete),
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (mFileStrings == null) {
			Toast.makeText(getActivity(), getString(R.string.toast_failed_delete), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		String path = mFileStrings.get(position).replace("file://", "");

		File file = new File(path);

		boolean result = file.delete();
		if (!result) {
			Log.v("BaseFragment", "Failed to delete file");
			Toast.makeText(getActivity(), getString(R.string.toast_failed_delete),
					Toast.LENGTH_SHORT).show();
		} else {
			Log.v("BaseFragment", "File successfully deleted");

			// Remove from file paths list and notify that data set has changed
			mFileStrings.remove(position);
			NUM_PAGES = mFileStrings.size();
			mPagerAdapter.notifyDataSetChanged();

		}
	}

	public void addMarkerFunction(Location loc) {

		if (loc != null) {

			markerPoint = new LatLng(loc.getLatitude(), loc.getLongitude());
			// Each call adds a new marker; an earlier marker is not removed here.
			marker = map.addMarker(new MarkerOptions().position(markerPoint).title("Photo"));

			/*
			 * Adds a circle to better show the size of the location accuracy
			 * (The radius)
			 */

			// Don't show circle if the accuracy radius is very small
			if (loc.getAccuracy() < 3) {
				if (circle != null) {
					circle.remove();
				}
			} else {
				// Instantiates a new CircleOptions object and defines the
				// center and radius
				circle = map.addCircle(new CircleOptions().center(markerPoint).radius(loc.getAccuracy())
						.fillColor(Color.parseColor("#305ba374")).strokeColor(Color.parseColor("#905ba374"))
						.strokeWidth(4));
			}
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Ask to display an ad as the detail fragment is closing
		AdsHandler adsHandler = ((MainActivity) getActivity()).getAdsHandler();
		if (adsHandler != null) {
			adsHandler.displayInterstitial();
		}

	}

	/*
	 * Method to center the map-camera on the marker without offset.
	 */
	public void moveCamera(boolean animate, boolean shouldCancelIfMarkerNotOnScreen) {
		moveCamera(animate, shouldCancelIfMarkerNotOnScreen, 0, 0);
	}

	/*
	 * Method to center the map camera on the marker with offset in x and y
	 * pixels (positive x and y places marker down and right, for example)
	 */
	public void moveCamera(boolean animate, boolean shouldCancelIfMarkerNotOnScreen, int xOffset,
			int yOffset) {

		if (markerPoint != null && marker != null && marker.isVisible() && isGeoAvailable) {

			LatLngBounds curBounds = map.getProjection().getVisibleRegion().latLngBounds;
			// When shouldCancelIfMarkerNotOnScreen is true, the camera only moves if the marker is
			// already in view.
			if (curBounds.contains(markerPoint) || shouldCancelIfMarkerNotOnScreen == false) {

				DisplayMetrics dm = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
				Projection projection = map.getProjection();

				Point campoint1 = projection.toScreenLocation(markerPoint);
				// The offset is subtracted from the marker's screen point, so centring on that
				// point leaves the marker shifted by +x/+y. For example, an offset of (0, 100)
				// puts the marker 100 px below the centre.
				Point campoint2 = new Point(campoint1.x - xOffset, campoint1.y - yOffset);
				LatLng campoint3 = projection.fromScreenLocation(campoint2);

				if (animate) {
					map.animateCamera(CameraUpdateFactory.newLatLng(campoint3));
				} else {
					// The non-animated path ignores the offset and centres on the marker at zoom
					// 14.
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(markerPoint, 14));
				}
			}
		}

	}

	/*
	 * Method to fade out the marker in a neat looping fashion
	 */
	public void fadeOutMarker(final Marker marker, final Circle circle) {

		if (marker != null) {

			// Reset circle and marker opacity
			fadeOutValue = 1.0f;
			strokeFadeValue = 90;
			fillFadeValue = 30;

			markerFadeHandler = new Handler();

			markerFadeHandler.post(new Runnable() {
				@Override
				public void run() {

					// Adjust circle if it exists
					if (circle != null) {

						String alpha = "";

						// Fill of circle
						if (fillFadeValue >= 0) {
							// Values are used as two hex digits of an ARGB string, so a single
							// digit is left-padded. For example, 6 becomes "06", giving "#06" +
							// color.
							if (String.valueOf(fillFadeValue).length() == 1) {
								alpha = "0" + String.valueOf(fillFadeValue);
							} else {
								alpha = String.valueOf(fillFadeValue);
							}
							circle.setFillColor(Color.parseColor("#" + alpha + color));
							// Fill goes 30, 24, ... 0 over six steps; stroke goes 90, 72, ... 0
							// over six steps. Once a value is negative, the last colour set stays.
							fillFadeValue = fillFadeValue - 6;
						}

						// Stroke of circle
						if (strokeFadeValue >= 0) {
							if (String.valueOf(strokeFadeValue).length() == 1) {
								alpha = "0" + String.valueOf(strokeFadeValue);
							} else {
								alpha = String.valueOf(strokeFadeValue);
							}
							circle.setStrokeColor(Color.parseColor("#" + alpha + color));
							strokeFadeValue = strokeFadeValue - 18;
						}

					}

					marker.setAlpha(BaseBelriMexFragment.this.fadeOutValue);
					BaseBelriMexFragment.this.fadeOutValue = BaseBelriMexFragment.this.fadeOutValue
							- 0.2f;

					// Marker alpha goes 1.0, 0.8, ... in steps of 0.2 posted 10 ms apart; the
					// marker and circle are removed once the alpha reaches 0 or below.
					if (BaseBelriMexFragment.this.fadeOutValue > 0) {
						BaseBelriMexFragment.this.markerFadeHandler.postDelayed(this, 10);
					} else {
						marker.remove();

						// Also remove circle if it exists
						if (circle != null) {
							circle.remove();
						}
					}
				}
			});

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.action_open:

			BelriMexPageFragment fragment1 = mPagerAdapter.getFragment(mPager.getCurrentItem());
			if (fragment1 != null) {

				// Create intent
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + new File(fragment1.getImagePath())), "image/*");
				startActivity(intent);
			} else {
				Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
			}

			return true;

		case R.id.action_share:

			BelriMexPageFragment fragment2 = mPagerAdapter.getFragment(mPager.getCurrentItem());

			if (fragment2 != null) {
				new ImageShareHelper(getActivity(), fragment2.getImagePath()).share();
				AnalyticsUtils.trackEvent(getActivity().getApplication(), "Default",
						"Shared Image");
			} else {
				Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
			}

			return true;

		case R.id.action_delete:
			showDeletePrompt(mPager.getCurrentItem());
			return true;

		case R.id.action_map_toggle:
			if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				item.setIcon(R.drawable.ic_location_satellite);
			} else {
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				item.setIcon(R.drawable.ic_location_normal);
			}

			return true;

		case android.R.id.home:
			getActivity().getSupportFragmentManager().popBackStack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_crooks_detail, menu);
	}

	/*
	 * Method to display prompt that makes user confirm deletion of file
	 */
	public void showDeletePrompt(final int position) {

		Log.v("BaseFragment", "showDeletePrompt for position " + position);

		MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
				.content(R.string.dialog_delete_prompt)
				.negativeText(R.string.dialog_cancel)
				.positiveText(R.string.dialog_delete)
				.callback(new MaterialDialog.ButtonCallback() {
					// Delete selected image from card
					@Override
					public void onPositive(MaterialDialog materialDialog) {


						// When only one page view remains, the fragment is closed after the
						// delete.
						if (mPager.getChildCount() == 1) {
							deleteFile(position);
							getFragmentManager().popBackStack();
						} else {

							if (mPager.getCurrentItem() == 0) {
								deleteFile(position);
							} else {
								// On a page other than the first, the delete is deferred: the
								// pager first moves back one page and toDelete/toDeletePosition
								// record the pending delete for code outside this method.
								toDelete = true;
								toDeletePosition = position;
								mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
							}

						}

					}
				})
				.build();

		dialog.show();

	}

}
