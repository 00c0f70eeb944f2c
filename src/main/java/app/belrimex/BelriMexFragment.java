package app.belrimex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.melterex.crookcatcher.BaseFragment;
import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.MyApplication;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.alert.Alert;
import com.melterex.crookcatcher.alert.CameraService;
import com.melterex.crookcatcher.utilities.CrooksFileUtils;
import com.melterex.crookcatcher.utilities.AdManager;
import com.melterex.crookcatcher.utilities.ErrorReporter;
import com.melterex.crookcatcher.utilities.AppUtils;
import com.melterex.crookcatcher.utilities.ImageShareUtils;

import app.data2.EventDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BelriMexFragment extends BaseFragment {

    private static final String TAG = "BelriMexFragment";

    // One file's details load at a time, in the order asked, so an earlier file still loading
    // never overwrites the shared location fields of a later one.
    private static final ExecutorService DETAILS_THREAD = Executors.newSingleThreadExecutor();

    public View rootView;

    public View noLocationOverlay;
    public View loadingOverlay;

    private TextView alertText;
    private TextView locationText;
    private TextView dateText;
    private TextView openMapsButton;
    private TextView shareButton;
    private View mapCard;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private BelriMexAdapter adapter;
    private ExoPlayer player;

    public Toolbar toolbar;
    private SupportMapFragment mapFragment;
    public GoogleMap map;
    public Marker marker;
    public LatLng latLng;
    public boolean locationFound = false;
    private boolean mapReady = false;
    private Location location = null;

    private Runnable mapSetupTask;
    public Circle circle;
    private float latitude;
    private float longitude;

    private String fileName;
    private String dateString;
    private String locationDetails;

    public List files = new ArrayList<>();
    public List geoQueue;

    public int currentPosition = 0;
    public String currentFilePath = null;

    public AppUtils fileUtils = new AppUtils();

    private final Handler handler = new Handler();
    private int snapPosition = -1;
    private int deletePosition = -1;

    public float highlightAlpha = 1;
    public int strokeAlpha = 90;
    public int fillAlpha = 30;
    public String highlightHex = "0F9D58";

    /**
     * Runs on a background thread. The activity is checked again after each step because listing
     * files may take long enough for the fragment to be detached.
     */
    private void loadFileList() {

        files = AppUtils.getAllFiles(getActivity(), true, true, true, true, true);

        if (getActivity() == null) return;

        getActivity().runOnUiThread(this::checkDataNotEmpty);

        // The position is worked out before the recycler view is set up, because setup scrolls
        // straight to it.
        currentPosition = indexOfFile(files, fileName);

        if (getActivity() == null) return;
        getActivity().runOnUiThread(this::initAfterData);

        // Bind listeners
        bindClickListeners();
    }

    private void checkDataNotEmpty() {
        if (files.size() == 0) {
            Toast.makeText(getActivity(), "Data not found", Toast.LENGTH_SHORT).show();
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void bindClickListeners() {
        rootView.findViewById(R.id.btn_delete).setOnClickListener(this::onDeleteClicked);

        dateText.setOnClickListener(this::copyDate);
        locationText.setOnClickListener(this::copyLocation);

        openMapsButton.setOnClickListener(this::openInMaps);
        shareButton.setOnClickListener(this::shareFile);
    }

    private void copyDate(View clickedView) {
        AppUtils.copyToClipboard(getActivity(), dateString);
        Toast.makeText(getActivity(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }


    /**
     * Nothing is copied when no location was found.
     */
    private void copyLocation(View clickedView) {
        if(locationDetails != null) {
            AppUtils.copyToClipboard(getActivity(), locationDetails);
            Toast.makeText(getActivity(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Playback is paused before leaving for the maps app. The query uses the rounded coordinates.
     */
    private void openInMaps(View clickedView) {
        if (player != null && player.isPlaying()) {
            player.pause();
        }

        String url = "https://www.google.com/maps/search/?api=1&query=" +
                latitude + "," + longitude;

        Intent mapIntent = new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse(url));

        // Open Google Maps in an external app
        startActivity(mapIntent);
    }

    /**
     * This shares the page at the snap position. Files that are not an image, video or audio file
     * are ignored, and any failure shows a restart message.
     */
    private void shareFile(View clickedView) {

        if (player != null && player.isPlaying()) {
            player.pause();
        }

        try{
            String currentFileUrl = (String) files.get(snapPosition);
            if (AppUtils.isVideoFile(currentFileUrl)) {
                ImageShareUtils.shareImage(getActivity(), currentFileUrl);
            } else if (AppUtils.isMp4File(currentFileUrl)) {
                ImageShareUtils.shareVideo(getActivity(), currentFileUrl);
            } else if (AppUtils.isJpegFile(currentFileUrl)) {
                ImageShareUtils.shareAudio(getActivity(), currentFileUrl);
            }
        } catch (Exception e) {
            ErrorReporter.INSTANCE.logException("Failed to share file", e);
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.error_please_restart), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onDeleteClicked(View clickedView) {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        showDeletePrompt(snapPosition);
    }

    /**
     * If the file no longer exists, this shows a toast and returns before any view is changed.
     */
    private void loadFile(String url, boolean moveMap) {

        currentFilePath = url;

        if (url != null && !new File(url).exists()) {
            if (getActivity() != null) {
                if (!getActivity().getSupportFragmentManager().isStateSaved()) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                Toast.makeText(getActivity(), R.string.file_not_found, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        toolbar.setTitle(AppUtils.getBaseName(url));
        dateString = AppUtils.formatDateTime(getContext(), new File(url).lastModified());
        dateText.setText(dateString);

        // The location line fades out here and fades back in once the details thread has shown
        // text or the failure message.
        locationText.animate().alpha(0f).setDuration(200);

        // A marker is only present from an earlier file. It is faded out before the next location
        // is drawn.
        if (marker != null) {
            animateHighlight(marker, circle);
        }

        mapCard.setVisibility(View.VISIBLE);
        locationText.setVisibility(View.VISIBLE);
        openMapsButton.setVisibility(View.VISIBLE);

        DETAILS_THREAD.execute(() -> loadFileDetails(url, moveMap));
    }

    /**
     * Runs on the details thread, from loadFile. Views are only touched through
     * runOnUiThread, and each of those calls first checks that the activity still exists.
     */
    private void loadFileDetails(String url, boolean moveMap) {
        // A file scrolled past, or a screen left, while this waited its turn is skipped.
        if (!isAdded() || !url.equals(currentFilePath)) return;
        Log.i(TAG, "loadPageContent: file " + url);

        CrooksFileUtils.Meta meta = CrooksFileUtils.readMeta(url);

        // in case meta is null, location will be looked up from the file itself
        if (meta != null) {
            location = meta.getLocation();
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> showAlertType(meta));
            }
        } else {
            location = null;
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> hideAlertType());
            }
        }

        // If this is not stored in the meta data
        if (location == null) {
            location = AppUtils.readLocationFromExif(url);
        }

        if (location != null) {
            latitude = (float) location.getLatitude();
            longitude = (float) location.getLongitude();

            // Round long and lat with 6 decimals
            latitude = (float) Math.round(latitude * 1000000f) / 1000000f;
            longitude = (float) Math.round(longitude * 1000000f) / 1000000f;

            float accuracy = location.getAccuracy();

            String accuracyStr = " \u2022  " + getString(R.string.accuracy).toLowerCase() + ": " + String.valueOf(accuracy).substring(0, String.valueOf(accuracy).indexOf(".")) + "m";

            String geoCoordinates = latitude + ", " + longitude + (accuracy > 0 ? accuracyStr : "");

            AppUtils appUtils = new AppUtils();
            String address = appUtils.getAddressLine(getActivity(), location);

            locationDetails = geoCoordinates + " \u2022 " + address;

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (url.equals(currentFilePath)) showLocationText(geoCoordinates, address);
                });
            }
        } else {

            locationDetails = null;
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> updateLocationUi(moveMap, url, meta));
        }
    }
    private void showLocationText(String coordinates, String address) {
        locationText.setText(Html.fromHtml("<b>" + coordinates + "</b><br>" + address));
        locationText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        locationText.animate().alpha(1f).setDuration(200);
    }

    /**
     * The loading state is shown while the file is still in the geo queue. Once it resolves,
     * onGeoFileResolved reloads the file and this method runs again.
     */
    private void updateLocationUi(boolean moveMap, String url, CrooksFileUtils.Meta meta) {

        if (!isAdded() || !url.equals(currentFilePath)) return; // Fragment gone, or another file now shown

        if (location != null) { // SUCCESS: We found a location for the photo
            locationFound = true;
            hideLoadingOverlay();
            hideNoLocationOverlay();
            openMapsButton.setEnabled(true);
            showLocationOnMap(moveMap);
        } else if (containsFile(geoQueue, url)) { // LOADING: the location is still being resolved

            hideNoLocationOverlay();
            showLoadingOverlay();
            openMapsButton.setEnabled(false);
        } else { // FAIL: We did not find a location for the photo

            hideLoadingOverlay();
            showNoLocationOverlay();
            openMapsButton.setEnabled(false);

            String message;
            // A comment stored with the meta data explains why there is no location, and it is
            // shown in place of the generic message.
            if (meta != null && meta.locationComment != null) {
                message = meta.locationComment;
            } else {
                message = getString(R.string.no_location_registered);
            }
            locationText.setText(message);

            locationText.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(getActivity(), R.drawable.location_off_24px),
                    null,
                    null,
                    null
            );
            locationText.animate().alpha(1f).setDuration(200);
        }
    }

    private void hideAlertType() {
        alertText.setVisibility(View.GONE);
    }

    private void showAlertType(CrooksFileUtils.Meta meta) {
        if (meta.alertType != null) {
            alertText.setText(meta.alertType.getLabel());
            alertText.setVisibility(View.VISIBLE);
        } else {
            alertText.setVisibility(View.GONE);
        }
    }

    public void collectGeoQueue(CameraService cameraService) {
        if (cameraService != null) {
            geoQueue = cameraService.getGeoQueue();
            for (Alert alert : (List<Alert>) geoQueue) {
                for (Object file : alert.getPaths()) {
                    onGeoFileResolved((String) file);
                }
            }
        }
    }

    public void setGeoQueue(List queue) {
        this.geoQueue = queue;
    }

    /**
     * This is called from onCreate so the queue is known before the first file loads and
     * updateLocationUi can tell "loading" apart from "no location".
     */
    public void fetchGeoQueue() {
        if (getActivity() != null) {
            CameraService cameraService = ((MainActivity) getActivity()).getCameraService();
            if (cameraService != null) {
                geoQueue = cameraService.getGeoQueue();
                Log.i(TAG, "setGeoQueue: get geo queue of size " + geoQueue.size());
                for (Alert alert : (List<Alert>) geoQueue) {
                    for (Object file : alert.getPaths()) {
                        onGeoFileResolved((String) file);
                    }
                }
            } else {
                Log.i(TAG, "GeoQueue: Camera service is null");
            }
        }
    }

    /**
     * Only the file currently on screen is reloaded. Resolved files for other pages are picked up
     * when those pages are loaded.
     */
    public void onGeoFileResolved(String url) {
        if (url.equals(currentFilePath)) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> reloadFileDelayed(url));
            }
        }
    }

    private void reloadFile(String url) {
        if (isAdded()) {
            loadFile(url, true);
        }
    }

    /**
     * The 250 ms delay goes through the fragment's handler, so onDestroyView cancels a reload that
     * has not run yet. reloadFile also checks isAdded.
     */
    private void reloadFileDelayed(String url) {
        handler.postDelayed(() -> reloadFile(url), 250);
    }

    /**
     * The entry is removed from the list and adapter even when the file delete returns false, so
     * the pages stay in line with the list.
     */
    public void deleteFile(int position) {
        if (position == -1) {
            Log.i(TAG, "deleteFile: position is -1, returning");
            return;
        }

        try {
            boolean success = CrooksFileUtils.deleteFile(((String) files.get(position)).replace("file://", ""));

            if (success) {
                EventDatabase.Companion.insertEvent(EventDatabase.EventType.DELETED_FILE, getContext());
            }

            Log.i(TAG, (success ? "Deleted file at position " : "Failed to delete file at position ") + position);
            files.remove(position);
            adapter.notifyItemRemoved(position);

        } catch (Exception e) {
            Log.e(TAG, "Error deleting file", e);
            ErrorReporter.INSTANCE.logException("Failed to delete file", e);
        }
    }

    /**
     * Positions outside the list, such as -1 before the list has loaded, are reported and ignored.
     */
    public void showDeletePrompt(int position) {
        Log.v(TAG, "showDeletePrompt for position " + position);

        if (position < 0 || position >= files.size()) {
            Toast.makeText(getActivity(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            ErrorReporter.INSTANCE.logException(new Exception("showDeletePrompt: position is out of bounds, index: " + position + " length: " + files.size()));
            return;
        }

        new MaterialAlertDialogBuilder(getActivity())
                .setIcon(R.drawable.delete_24px)
                .setTitle(getString(R.string.delete_s, AppUtils.getBaseName((String) files.get(position))))
                .setMessage(R.string.dialog_delete_image_content_2)
                .setNeutralButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_delete, (dialog, which) -> onDeleteConfirmed(position, dialog, which))
                .show();
    }

    private void onDeleteConfirmed(int position, DialogInterface dialog, int which) {

        // last image deleted
        if (adapter.getItemCount() == 1) {
            deleteFile(position);
            getParentFragmentManager().popBackStack();
            Log.i(TAG, "showDeletePrompt: last image deleted, going back to home");
            return;
        }

        deletePosition = position;

        // This scrolls forward unless the deleted item is the last one, in which case it scrolls
        // back. The actual removal happens when the scroll settles.
        if (position < files.size() - 1) {
            scrollToNext();
        } else {
            scrollToPrevious();
        }
    }

    /**
     * Visibility is set first so the fade-in can be seen. The animation is skipped if the overlay
     * is already opaque.
     */
    public void showLoadingOverlay() {
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.VISIBLE);
            if (loadingOverlay.getAlpha() != 1f) {
                loadingOverlay.animate().alpha(1f).setDuration(350);
            }
        }

    }

    public void showNoLocationOverlay() {
        if (noLocationOverlay != null) {
            noLocationOverlay.setVisibility(View.VISIBLE);
            if (noLocationOverlay.getAlpha() != 1f) {

                noLocationOverlay.animate().alpha(1f).setDuration(350);
            }
        }
    }

    /**
     * This does nothing if the overlay is already fully transparent. It sets GONE only when the
     * fade ends, so the overlay stops taking space after it has faded out.
     */
    public void hideLoadingOverlay() {
        if (loadingOverlay != null && loadingOverlay.getAlpha() != 0) {
            loadingOverlay.animate().alpha(0f).setDuration(350).withEndAction(new Runnable() {
                @Override
                public void run() {
                    loadingOverlay.setVisibility(View.GONE);
                }
            });
        }
    }

    public void hideNoLocationOverlay() {
        if (noLocationOverlay != null && noLocationOverlay.getAlpha() != 0) {
            noLocationOverlay.animate().alpha(0f).setDuration(350).withEndAction(new Runnable() {
                @Override
                public void run() {
                    noLocationOverlay.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Every condition must hold. Whichever of the map callback and the details load finishes first
     * will skip this, and the second one draws the marker.
     */
    private void showLocationOnMap(boolean moveMap) {
        if (map != null && mapReady && location != null) {
            addLocationMarker(location);
            moveCameraToLocation(moveMap);
        }

    }

    /**
     * An animated move keeps the current zoom. The instant move also sets zoom 14.
     */
    public void moveCameraToLocation(boolean animate) {
        if (latLng != null && map != null) {
            if (animate) {
                map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            } else {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
            }
        }
    }

    public void addLocationMarker(Location location) {

        if (location != null) {
            if (map == null) {
                Toast.makeText(getActivity(), "An error occurred. Map is null", Toast.LENGTH_SHORT).show();
                return;
            }
            latLng = new LatLng(location.getLatitude(), location.getLongitude());

            marker = map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(AppUtils.createMarkerIcon(getActivity(), R.drawable.ic_place_green_48dp))
                    .title("Photo")
            );

            // Accuracy below 3 m is drawn without a circle, and any circle left from earlier is
            // removed. At 3 m or more, the circle radius equals the accuracy in metres.
            if (location.getAccuracy() < 3) {
                if (circle != null) circle.remove();
            } else {
                circle = map.addCircle(new CircleOptions()
                        .center(latLng)
                        .radius(location.getAccuracy())
                        .fillColor(Color.parseColor("#305ba374"))
                        .strokeColor(Color.parseColor("#905ba374"))
                        .strokeWidth(5)
                );
            }
        }
    }

    private void setupRecyclerView() {
        recyclerView = rootView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new BelriMexAdapter(this, getContext(), files);
        recyclerView.setAdapter(adapter);

        final PagerSnapHelper snapHelper = new PagerSnapHelper();

        snapHelper.attachToRecyclerView(recyclerView);

        // The snap position starts at the opened file so the first idle scroll only reacts to a
        // real page change.
        recyclerView.scrollToPosition(currentPosition);
        snapPosition = currentPosition;

        // For video exoplayer
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
        player = new ExoPlayer
                .Builder(getActivity())
                .setMediaSourceFactory(new DefaultMediaSourceFactory(getActivity(), extractorsFactory))
                .build();

        adapter.setAttachListener(this::onPhotoBound);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View snapView = snapHelper.findSnapView(layoutManager);
                    if (snapView != null) {
                        int position = layoutManager.getPosition(snapView);

                        // This only acts once the snapped page changes, so settling back on the
                        // same page does not reload the file or move the player.
                        if (position != snapPosition) {

                            BelriMexAdapter.ViewHolder viewHolder = findAdapterViewHolder(position);

                            // Attach the player to the snapped page if its view holder is available
                            if (viewHolder != null) {
                                // The single player is moved to the page that is now centred. If
                                // the view holder is not laid out yet, the player stays where it
                                // was.
                                viewHolder.attachPlayer(player);
                            }
                            loadFile(adapter.getItem(position), true);

                            // A confirmed delete is held until the scroll to a neighbouring page
                            // settles, so the removed page is never the one on screen. If the
                            // removed index was before the new page, every later index shifts down
                            // by one. For example, deleting 2 after landing on 3 makes the snap
                            // position 2.
                            if (deletePosition != -1) {
                                deleteFile(deletePosition);
                                if (deletePosition < position) {
                                    position--;
                                }
                                deletePosition = -1;
                            }

                            snapPosition = position;
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                View snapView = snapHelper.findSnapView(layoutManager);
                if (snapView != null) {
                    int position = layoutManager.getPosition(snapView);
                    // The title follows the page under the snap point while the user drags. The
                    // file details only load once the scroll is idle.
                    if (position != snapPosition) {
                        toolbar.setTitle(AppUtils.getBaseName(adapter.getItem(position)));
                    }
                }
            }
        });
    }

    private BelriMexAdapter.ViewHolder findAdapterViewHolder(int position) {
        return (BelriMexAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
    }

    private BelriMexAdapter.ViewHolder findLayoutViewHolder(int position) {
        return (BelriMexAdapter.ViewHolder) recyclerView.findViewHolderForLayoutPosition(position);
    }

    private void scrollToNext() {
        if (snapPosition < files.size() - 1) {
            recyclerView.smoothScrollToPosition(snapPosition + 1);
        }
    }

    private void scrollToPrevious() {
        if (snapPosition > 0) {
            recyclerView.smoothScrollToPosition(snapPosition - 1);
        }
    }

    /**
     * The map fragment is a child fragment in map_container. onDestroyView takes it out again.
     */
    private void addMapFragment() {
        if (!isAdded() || isRemoving()) return;

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        mapFragment = new SupportMapFragment();
        transaction.replace(R.id.map_container, mapFragment);
        transaction.commit();

        mapFragment.getMapAsync(map -> this.onMapReady(map));
    }

    private void onMapReady(GoogleMap googleMap) {

        map = googleMap;
        mapReady = true;

        // Setup Google Maps
        rootView.findViewById(R.id.btn_zoom_in).setOnClickListener(this::onZoomInClicked);
        rootView.findViewById(R.id.btn_zoom_out).setOnClickListener(this::onZoomOutClicked);

        // The camera starts at 0,0 so a later non-animated move jumps straight to the location.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 14));

        // Disable gestures; zooming is done with the buttons
        map.getUiSettings().setAllGesturesEnabled(false);

        // Apply the dark mode map style
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.map_style_dark));

        // Do not show info window on click
        map.setOnMarkerClickListener(marker -> true);

        // The map is hidden, then fades in after a 1 s delay, so the initial 0,0 view is not seen.
        rootView.findViewById(R.id.map_container).setAlpha(0f);
        rootView.findViewById(R.id.map_container).animate().alpha(1).setStartDelay(1000);

        showLocationOnMap(false);

        rootView.findViewById(R.id.btn_switch_layer).setOnClickListener(this::onMapTypeClicked);

    }


    private void onZoomInClicked(View view) {
        map.animateCamera(CameraUpdateFactory.zoomIn());
    }

    private void onZoomOutClicked(View view) {
        map.animateCamera(CameraUpdateFactory.zoomOut());
    }

    private void onMapTypeClicked(View view) {
        if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * This returns 0 when the name is not in the list, so an unknown file opens on the first entry
     * instead of failing.
     */
    public int indexOfFile(List files, String name) {
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).equals(name)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The listener clears itself first so this only runs for the first bound view holder. It looks
     * the holder up by layout position because adapter positions may not be settled yet.
     */
    private void onPhotoBound(BelriMexAdapter.ViewHolder viewHolder) {
        // Only done once, when the first view holder has been bound to the RecyclerView
        adapter.setAttachListener(null);

        // The view holder is looked up by its layout position here
        BelriMexAdapter.ViewHolder viewHolderFromLayout = findLayoutViewHolder(currentPosition);
        if (viewHolderFromLayout != null) {
            viewHolderFromLayout.attachPlayer(player);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileName = getArguments().getString("file");
        MyApplication.setNewCrooksCount(0);

        // Make sure we have the current geo queue
        fetchGeoQueue();

        if (getActivity() != null) {
            AdManager adManager = ((MainActivity) getActivity()).getAdManager();

            if (adManager != null) {
                adManager.onDetailOpened();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_belrimex, container, false);
    }

    /**
     * Both mute flags are reset to false each time the view is destroyed, so the next detail
     * screen starts from those values.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mapFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(mapFragment);
            transaction.commitAllowingStateLoss();
            mapFragment = null;
        }

        if (player != null) {
            player.release();
        }

        if (getActivity() != null) {
            SharedPreferences prefs = getActivity().getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
            prefs.edit()
                    .putBoolean("unmuted", false)
                    .putBoolean("btn_mute_shrunk", false)
                    .apply();
        }

        // Cancel any pending callbacks; the next view posts its own map setup
        handler.removeCallbacksAndMessages(null);
        mapSetupTask = null;

        if (getActivity() != null) {
            AdManager adManager = ((MainActivity) getActivity()).getAdManager();

            if (adManager != null) {
                adManager.onDetailClosed();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(mapSetupTask);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && getActivity().getApplication() != null) {
            ErrorReporter.INSTANCE.setCurrentScreen(getActivity(), "BelriMex");
        }

        // A map setup that onPause or onStop cancelled before it ran is posted again.
        if (mapSetupTask != null && mapFragment == null) {
            handler.postDelayed(mapSetupTask, 500);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(mapSetupTask);
    }

    private boolean onMenuItemClicked(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
            showDeletePrompt(snapPosition);
            return true;
        }
        return false;
    }

    private void onBackClicked(View view) {
        if (getActivity() != null) {
            getActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * The map fragment is added 500 ms after the list is set up. The pending task is cancelled in
     * onPause and onStop and posted again in onResume, and addMapFragment also returns early if the
     * fragment is detached or being removed.
     */
    private void initAfterData() {
        if (!isAdded()) return; // The fragment may no longer be attached when this runs
        loadFile(fileName, false);
        setupRecyclerView();
        mapSetupTask = this::addMapFragment;
        handler.postDelayed(mapSetupTask, 500);
    }

    /**
     * A null queue counts as containing nothing, so the screen shows the no-location state instead
     * of loading.
     */
    public boolean containsFile(List geoQueue, String url) {
        if (geoQueue != null) {
            for (Alert alert : (List<Alert>) geoQueue) {
                for (Object file : alert.getPaths()) {
                    if (((String) file).equals(url)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        noLocationOverlay = view.findViewById(R.id.mapOverlay_nolocation);
        loadingOverlay = view.findViewById(R.id.mapOverlay_locationLoading);

        alertText = view.findViewById(R.id.tv_trigger);

        locationText = view.findViewById(R.id.tv_location);
        dateText = view.findViewById(R.id.tv_date);

        openMapsButton = view.findViewById(R.id.btn_open_maps);
        shareButton = view.findViewById(R.id.btn_share);

        mapCard = view.findViewById(R.id.map_card);

        // The pager takes 65% of the screen height; for example, 2000 px gives 1300 px.
        final int screenHeight = getResources().getDisplayMetrics().heightPixels;
        view.findViewById(R.id.recycler_view).getLayoutParams().height = (int) (screenHeight * 0.65);

        // Hide all items initially
        locationText.setAlpha(0f);
        dateText.setAlpha(0f);

        // Fade it in
        locationText.animate().alpha(1f).setDuration(250).setStartDelay(150);
        dateText.animate().alpha(1f).setDuration(250).setStartDelay(150);

        // Toolbar
        toolbar = view.findViewById(R.id.intruders_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        toolbar.inflateMenu(R.menu.crooks_details_menu);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClicked);

        // Load all data
        new Thread(this::loadFileList).start();
    }

    /**
     * Fades the marker and its accuracy circle out, then removes both from the map. This runs
     * before a new file's location is drawn, so the old highlight does not stay on the map.
     */
    public void animateHighlight(final Marker marker, Circle circle) {


        if (marker == null) return;
        // These reset on every call, so starting a new highlight while one is running restarts the
        // fade from full strength.
        highlightAlpha = 1;
        strokeAlpha = 90;
        fillAlpha = 30;

        handler.post(new Runnable() {
            @Override
            public void run() {

                if (circle != null) {
                    // The decimal value is placed as text in front of the six hex digits and is
                    // parsed as hex. For example, 30 gives "#300F9D58", and 6 is padded to "06" so
                    // the string keeps eight digits. The fill steps are 30, 24, 18, 12, 6, 0 and
                    // stop once the value goes below 0.
                    if (fillAlpha >= 0) {
                        circle.setFillColor(
                                Color.parseColor("#"
                                        + (String.valueOf(fillAlpha).length() == 1 ? ("0" + String.valueOf(fillAlpha)) : String.valueOf(fillAlpha))
                                        + highlightHex)
                        );
                        fillAlpha -= 6;
                    }

                    // The stroke uses the same text-as-hex scheme and steps 90, 72, 54, 36, 18, 0.
                    if (strokeAlpha >= 0) {
                        circle.setStrokeColor(
                                Color.parseColor("#"
                                        + (String.valueOf(strokeAlpha).length() == 1 ? ("0" + String.valueOf(strokeAlpha)) : String.valueOf(strokeAlpha))
                                        + highlightHex)
                        );
                        strokeAlpha -= 18;
                    }
                }

                marker.setAlpha(highlightAlpha);

                highlightAlpha -= 0.2f;

                // Tick period ms
                if (highlightAlpha > 0) {
                    handler.postDelayed(this, 10);
                } else {
                    marker.remove();
                    if (circle != null) {
                        circle.remove();
                    }

                }
            }
        });
    }
}
