package com.melterex.crookcatcher.setup;

import pages.ActivateFragment;
import pages.AttemptsFragment;
import pages.BatteryFragment;
import pages.CameraFragment;
import pages.EmailFragment;
import pages.LastFragment;
import pages.LockFragment;
import pages.NotificationsFragment;
import pages.WelcomeFragment;

import permissions.PermissionUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.utilities.DeviceUtils;

import java.util.ArrayList;

/**
 * Setup wizard shown as pages in a ViewPager2. The page fields hold adapter indices and are -1
 * when that page is not in the list.
 */
public class SetupActivity extends AppCompatActivity {
    public int activatePage = -1;
    public int cameraPage = -1;
    public int batteryPage = -1;

    private ViewPager2 viewPager;
    private PageAdapter pageAdapter;
    private ProgressBar progressBar;
    private View overlay;
    private ActivateFragment activateFragment;
    private CameraFragment cameraFragment;
    private LocationFragment locationFragment;
    private BatteryFragment batteryFragment;
    ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);

            // Fade the overlay in while scrolling away from the first page
            if (position == 0) {
                // At offset 0 this gives translation -100 and alpha 0, and at offset 1 it gives 0
                // and 1. This matches the hidden state that onCreate sets when no page is asked
                // for in the extras.
                overlay.setTranslationY(100f * positionOffset - 100);
                overlay.setAlpha(positionOffset);
            }

            // Fade the overlay out while scrolling to the last page
            if (position == pageAdapter.getItemCount() - 2) {
                // Mirrors the first-page fade. The overlay goes from 0 to -100 and from alpha 1 to
                // 0 as the last page scrolls in.
                overlay.setTranslationY(-100f * positionOffset);
                overlay.setAlpha(1f - positionOffset);
            }


            // Maps the scroll position onto 0 to 100. With 10 pages, position 4 at offset 0.5
            // gives 4.5 / 9 * 100 = 50.
            int progress = (int) ((position + positionOffset) / ((viewPager.getAdapter().getItemCount() - 1)) * 100f);
            progressBar.setProgress(progress);
        }

        private void requestActivatePermission() {
            activateFragment.requestPermission();
        }

        private void requestBatteryPermission() {
            batteryFragment.requestPermission();
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            // Stay on the "Activate" page and ask again while its permission is missing
            if (position == activatePage + 1 && activateFragment != null && !activateFragment.isPermissionGranted()) {
                // Setting the item inside onPageSelected sends the user back to the Activate page.
                // The request is delayed 250 ms so the scroll back can settle first.
                viewPager.setCurrentItem(activatePage);

                new Handler().postDelayed(this::requestActivatePermission, 250);
            }

            // Stay on the "Battery" page and ask again unless its permission is granted or skipped
            if (position == batteryPage + 1 && batteryFragment != null && !batteryFragment.isPermissionGranted() && !batteryFragment.permissionSkipped) {
                viewPager.setCurrentItem(batteryPage);

                new Handler().postDelayed(this::requestBatteryPermission, 250);
            }

            // Get permission for camera when trying to leave Camera page
            if (DeviceUtils.isCameraAvailable()) {
                if (position == cameraPage + 1 && !PermissionUtils.hasCameraPermission(SetupActivity.this)) {
                    viewPager.setCurrentItem(cameraPage);

                    // cameraFragment is only set once the adapter has created the Camera page, so
                    // it can still be null here.
                    if (cameraFragment != null) {
                        cameraFragment.requestCameraPermission();
                    } else {
                        Toast.makeText(SetupActivity.this, R.string.something_went_wrong_try_again, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        // Pages restored after a recreation are attached without createFragment, so the fields
        // the activity calls into are taken from here as well.
        if (fragment instanceof ActivateFragment) activateFragment = (ActivateFragment) fragment;
        if (fragment instanceof CameraFragment) cameraFragment = (CameraFragment) fragment;
        if (fragment instanceof LocationFragment) locationFragment = (LocationFragment) fragment;
        if (fragment instanceof BatteryFragment) batteryFragment = (BatteryFragment) fragment;
    }

    private void registerPageCallback() {
        viewPager.registerOnPageChangeCallback(pageChangeListener);
    }

    public void goToNextPage() {
        if (viewPager.getCurrentItem() < pageAdapter.getItemCount()) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }

    }

    public void goToPreviousPage() {
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for request code 1005 go to the location fragment, if that page has been
        // created.
        if (requestCode == 1005) {
            if (locationFragment != null) {
                locationFragment.onLocationSettingsResult(resultCode);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        setContentView(R.layout.activity_setup);

        // Get ViewPager
        viewPager = findViewById(R.id.activity_setup_view_pager);
        overlay = findViewById(R.id.activity_setup_overlay);

        // Define Fragment Page Adapter for ViewPager.
        pageAdapter = new PageAdapter(this);
        viewPager.setAdapter(pageAdapter);

        // The callback is registered 500 ms later. Jumps to a page in onCreate below therefore run
        // before it is registered and trigger no permission redirects.
        new Handler().postDelayed(this::registerPageCallback, 500);

        // These indices must be read after the adapter has built its page list.
        activatePage = pageAdapter.getPageIndex("Activate");
        cameraPage = pageAdapter.getPageIndex("Camera");
        batteryPage = pageAdapter.getPageIndex("Battery");

        progressBar = findViewById(R.id.activity_setup_progress_bar);

        // Look for extra info to open certain pages
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("goToEmailPage")) {
                viewPager.setCurrentItem(pageAdapter.getPageIndex("Email"));
                // Returning early skips hiding the overlay, so it stays visible on a page opened
                // directly.
                return;
            } else if (extras.containsKey("goToCameraPage")) {
                viewPager.setCurrentItem(pageAdapter.getPageIndex("Camera"));
                return;
            }
        }
        // Matches the overlay state at position 0, offset 0 in onPageScrolled.
        overlay.setTranslationY(-100f);
        overlay.setAlpha(0f);
    }

    private class PageAdapter extends FragmentStateAdapter {
        private ArrayList<String> pageNames;

        public PageAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);

            initPages(fragmentActivity);
        }

        /**
         * The order of names here sets each page's index. Optional pages shift every later index,
         * so code must look indices up by name and never hard-code them.
         */
        private void initPages(Context context) {

            // Check if website-lock is set
            boolean usingWebsiteLock = DeviceUtils.isUsingWebsiteLock(context);

            boolean deviceOK = DeviceUtils.isCameraAvailable();

            boolean batteryCheck = DeviceUtils.isCameraAvailable();

            pageNames = new ArrayList<>();

            pageNames.add("Welcome");

            if (!usingWebsiteLock) pageNames.add("Lock");

            pageNames.add("Attempts");

            if (deviceOK) {
                pageNames.add("Camera");
            }

            pageNames.add("Location");
            pageNames.add("Email");
            pageNames.add("Notifications");

            if (batteryCheck) {
                pageNames.add("Battery");
            }

            pageNames.add("Activate");
            pageNames.add("Last");
        }

        public int getPageIndex(String name) {
            // Returns -1 for a page that was not added.
            return pageNames.indexOf(name);
        }

        @Override
        public int getItemCount() {
            return pageNames.size();
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Page names must match these cases exactly. An unknown name falls through to an empty
            // Fragment.
            String pageName = pageNames.get(position);

            switch (pageName) {
                case "Welcome":
                    return new WelcomeFragment();
                case "Lock":
                    return new LockFragment();
                case "Attempts":
                    return new AttemptsFragment();
                case "Camera":
                    // Saves the instance the activity calls into later. A recreated page replaces
                    // this reference.
                    cameraFragment = new CameraFragment();
                    return cameraFragment;
                case "Location":
                    locationFragment = new LocationFragment();
                    return locationFragment;
                case "Email":
                    return new EmailFragment();
                case "Notifications":
                    return new NotificationsFragment();
                case "Battery":
                    batteryFragment = new BatteryFragment();
                    return batteryFragment;
                case "Activate":
                    activateFragment = new ActivateFragment();
                    return activateFragment;
                case "Last":
                    return new LastFragment();
            }

            return new Fragment();
        }
    }
}
