package com.melterex.crookcatcher.belrimex;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.q;
import android.support.v4.app.u;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.f;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.d;
import com.melterex.crookcatcher.BaseFragment;
import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.alert.AlertService;
import com.melterex.crookcatcher.b.Analytics;
import com.melterex.crookcatcher.b.AppStateListener;
import com.melterex.crookcatcher.b.DeviceUtils;
import com.melterex.crookcatcher.b.ImageSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shared base for the photo detail pager. It handles deletion, map markers, header and footer
 * overlays, and pending geo alerts.
 */
public class BaseBelriMexFragment extends BaseFragment {

    /**
     * Static, so the value is shared by all instances. The adapter reports it as its count, and it
     * must match filePaths.size() after a delete.
     */
    public static int pageCount = 1;
    public DetailPagerAdapter pagerAdapter;
    public Toolbar toolbar;
    public ActionBar actionBar;
    public ViewPager viewPager;
    public List<String> filePaths = new ArrayList<>();
    public List<AlertService.Alert> alerts;
    public int currentPage = 0;
    public String selectedFile = null;
    public View headerOverlay;
    public View footerOverlay;
    public com.google.android.gms.maps.c map;
    public Handler animationHandler;
    public float circleAlpha = 1f;
    public int fillAlpha = 90;
    public int strokeAlpha = 30;
    public String colorHex = "0F9D58";
    public d photoMarker;
    public com.google.android.gms.maps.model.c accuracyCircle;
    public LatLng currentLatLng;
    public ViewGroup contentContainer;
    public boolean pendingDelete = false;
    public int pendingDeletePosition;
    public boolean geoVisible = false;
    public DeviceUtils fileStore = new DeviceUtils();
    private BelriMexPageFragment.PanelLayoutProvider pageListener;

    public BaseBelriMexFragment() {
    }

    public void setPageListener(BelriMexPageFragment.PanelLayoutProvider pageListener) {
        this.pageListener = pageListener;
    }

    public void refreshAlerts() {
        if (getActivity() != null) {
            AlertService alertService = ((MainActivity)getActivity()).getAlertService();
            if (alertService != null) {
                alerts = alertService.getAlerts();

                // Each pending alert is passed to the subclass so its page can show that location
                // is still loading.
                for (AlertService.Alert alert : alerts) {
                    onAlertReceived(alert.path);
                }
            }
        }
    }

    /**
     * Returns 0 when the path is not found, so a missing path can't be told apart from the first
     * item.
     */
    public int indexOf(List<String> list, String filePath) {

        for (int i=0; i<list.size(); i++) {
            if (list.get(i).equals(filePath)) {
                return i;
            }
        }
        return 0;

    }

    public void deleteFile(int position) {
        if (position == -1) {
            Log.v("BaseFragment", "Failed to delete file: Position == -1");
            Toast.makeText(getActivity(), getString(R.string.error_failedToDeleteFile), Toast.LENGTH_SHORT).show();
        } else {
            if (filePaths == null) {
                Toast.makeText(getActivity(), getString(R.string.error_failedToDeleteFile), Toast.LENGTH_SHORT).show();
            } else {

                String fileName = filePaths.get(position).replace("file://", "");
                boolean success = new File(fileName).delete();

                if (!success) {
                    Log.v("BaseFragment", "Failed to delete file");
                    Toast.makeText(getActivity(), getString(R.string.error_failedToDeleteFile), Toast.LENGTH_SHORT).show();
                } else {
                    Log.v("BaseFragment", "File successfully deleted");

                    // The list and the page count only change if the file was actually deleted, so
                    // the pager stays in line with the disk.
                    filePaths.remove(position);
                    pageCount = filePaths.size();
                    // Tells the pager the data changed. getItemPosition returns POSITION_NONE, so
                    // every page is rebuilt.
                    pagerAdapter.c();
                }
            }
        }
    }

    public void updateLocation(Location location) {
        if (location != null) {
            if (map == null) {
                Toast.makeText(getActivity(), "An error occurred. Map is null", Toast.LENGTH_SHORT).show();
            } else {
                currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());

                float[] colorHsv = new float[3];
                Color.colorToHSV(Color.parseColor("#" + colorHex), colorHsv);
                com.google.android.gms.maps.model.a_2 icon = com.google.android.gms.maps.model.b_2.a();

                photoMarker = map.a(new MarkerOptions().a(currentLatLng).a(icon).a("Photo"));

                // Below 3 m of accuracy no circle is drawn, and any earlier circle is removed.
                if (location.getAccuracy() < 3f) {
                    if (accuracyCircle != null) {
                        accuracyCircle.a();
                    }
                } else {
                    accuracyCircle = map.a(new CircleOptions()
                            .a(currentLatLng)
                            .a((double) location.getAccuracy())
                            .b(Color.parseColor("#305ba374"))
                            .a(Color.parseColor("#905ba374"))
                            .a(5f));
                }
            }
        }
    }

    /**
     * Fades the marker and circle out in 0.2 steps every 10 ms, then removes both. That is about 5
     * frames starting at alpha 1.
     */
    public void startPulseAnimation(final d marker, final com.google.android.gms.maps.model.c circle) {
        if (marker != null) {
            circleAlpha = 1f;
            fillAlpha = 90;
            strokeAlpha = 30;

            animationHandler = new Handler();
            animationHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (circle != null) {
                        if (strokeAlpha >= 0) {
                            // The alpha is padded to two characters to form an ARGB hex string.
                            // For example, 6 becomes "06", giving "#060F9D58". The decimal value
                            // is used as if it were hex digits.
                            String strokeAlphaString = String.valueOf(strokeAlpha).length() == 1 ? "0" + String.valueOf(strokeAlpha) : String.valueOf(strokeAlpha);
                            circle.b(Color.parseColor("#" + strokeAlphaString + colorHex));
                            // Goes 30, 24, ... 0, then stops once the value is below zero.
                            strokeAlpha = strokeAlpha - 6;
                        }
                        if (fillAlpha >= 0) {
                            String fillAlphaString = String.valueOf(fillAlpha).length() == 1 ? "0" + String.valueOf(fillAlpha) : String.valueOf(fillAlpha);
                            circle.a(Color.parseColor("#" + fillAlphaString + colorHex));
                            // Goes 90, 72, ... 0 by steps of 18.
                            fillAlpha = fillAlpha - 18;
                        }
                    }

                    marker.a(circleAlpha);
                    circleAlpha = circleAlpha - 0.2f;

                    if (circleAlpha > 0) {
                        animationHandler.postDelayed(this, 10);
                    } else {
                        marker.a();

                        if (circle != null) {
                            circle.a();
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.openFile:
                BelriMexPageFragment f = pagerAdapter.getFragment(viewPager.getCurrentItem());
                if (f != null) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("file://" + new File(f.getFilePath())), "image/*");
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.send:
                BelriMexPageFragment fragment = (BelriMexPageFragment) pagerAdapter.getFragment(viewPager.getCurrentItem());
                if (fragment != null) {
                    ImageSharer imageSharer = new ImageSharer(getActivity(), fragment.getFilePath());
                    imageSharer.share();

                    Analytics.trackEvent(getActivity().getApplication(), "Default", "Shared Image");
                } else {
                    Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.delete:
                showDeletePrompt(viewPager.getCurrentItem());
                break;
            case R.id.action_switch_layer:
                // map type 1 is normal, 2 is satellite
                if (map.a() == 1) {
                    map.a(2);
                } else {
                    map.a(1);
                }
                break;
            case android.R.id.home:
                getActivity().e().c();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.crooks_detail_options, menu);
    }

    public void showDeletePrompt(final int position) {
        Log.v("BaseFragment", "showDeletePrompt for position " + position);

        new f.a_2(getActivity())
                .e(R.string.dialog_delete_image_content)
                .j(R.string.action_cancel)
                .g(R.string.action_delete)
                .a(new f.b_2() {
                    @Override
                    public void b(f materialDialog) {
                        // With only one page, the file is deleted and the screen closes. On later
                        // pages the pager first moves back one page, and pendingDelete lets a
                        // subclass delete after the scroll finishes.
                        if (viewPager.getChildCount() == 1) {
                            deleteFile(position);
                            getNavigationHelper().goBack();
                        } else {
                            if (viewPager.getCurrentItem() == 0) {
                                deleteFile(position);
                            } else {
                                pendingDelete = true;
                                pendingDeletePosition = position;
                                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                            }
                        }

                        // Called on every branch, including the deferred one where the file still
                        // exists.
                        onDeleteComplete();
                    }
                })
                .c();
    }

    public void onDeleteComplete() {

    }

    public void onAlertReceived(String path) {

    }

    public void setAlerts(List<AlertService.Alert> alerts) {
        this.alerts = alerts;
    }

    public boolean containsAlert(List<AlertService.Alert> alerts, String path) {
        if (alerts != null) {
            for (AlertService.Alert alert : alerts) {

                if (alert.path.equals(path)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void loadAlertsFrom(final AlertService alertService) {
        if (alertService != null) {

            alerts = alertService.getAlerts();

            for (AlertService.Alert alert : alerts) {
                onAlertReceived(alert.path);
            }

        }
    }

    /**
     * Makes the view visible before fading in, since hideHeader leaves it GONE.
     */
    public void showHeader() {
        if (headerOverlay != null) {
            headerOverlay.setVisibility(View.VISIBLE);
            if (headerOverlay.getAlpha() != 1) {
                headerOverlay.animate().alpha(1f).setDuration(350);
            }
        }
    }

    public void hideHeader() {
        if (headerOverlay != null) {
            if (headerOverlay.getAlpha() != 0) {
                headerOverlay.animate().alpha(0).setDuration(350).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        headerOverlay.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    public void showFooter() {
        if (footerOverlay != null) {
            footerOverlay.setVisibility(View.VISIBLE);
            if (footerOverlay.getAlpha() != 1) {
                footerOverlay.animate().alpha(1f).setDuration(350);
            }
        }
    }

    public void hideFooter() {
        if (footerOverlay != null) {
            if (footerOverlay.getAlpha() != 0) {
                footerOverlay.animate().alpha(0).setDuration(350).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        footerOverlay.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        AppStateListener appStateListener = ((MainActivity)getActivity()).getAppStateListener();
        if (appStateListener != null) {
            appStateListener.onPause();
        }

    }

    /**
     * Pager adapter that tracks the fragments it creates by position, so menu actions can reach
     * the current page.
     */
    public class DetailPagerAdapter extends u {

        HashMap<Integer, BelriMexPageFragment> fragments = new HashMap<>();

        public DetailPagerAdapter(q fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {

            BelriMexPageFragment f = new BelriMexPageFragment();

            // Replaces any fragment stored earlier for this position. destroyItem removes the
            // entry.
            fragments.put(i, f);

            // reload the file list in case data is not ready yet
            if (filePaths == null || filePaths.size() == 0) {

                // If the list is empty, it is reloaded from the "CrookCatcher" directory. When
                // still empty the screen navigates back and the page is returned without a file.
                filePaths = fileStore.listFiles("CrookCatcher");

                if (filePaths == null || filePaths.size() == 0) {
                    Toast.makeText(getActivity(), "No data found in the adapter", Toast.LENGTH_SHORT).show();
                    getNavigationHelper().goBack();
                    return f;
                }

            }

            Bundle args = new Bundle();
            args.putString("file", filePaths.get(i));
            args.putInt("position", i);
            // Marks the page as waiting for a location if an alert is pending for this file.
            args.putBoolean("geo_loading", containsAlert(alerts, filePaths.get(i)));

            f.g(args);

            f.setPanelProvider(pageListener);

            return f;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragments.remove(position);
        }

        public BelriMexPageFragment getFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        // this makes sure that the adapter is refreshed between delete/update
        @Override
        public int getItemPosition(Object object)   {
            // Always reports changed, so notifyDataSetChanged rebuilds every page after a delete
            // and no stale file is shown.
            return POSITION_NONE;
        }

    }

}
