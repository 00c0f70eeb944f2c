package com.melterex.crookcatcher.setup;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.utils.AccountsLister;

public class SetupPermissionsFragment extends BaseSetupFragment {

    private SwitchCompat cameraSwitch, locationSwitch, storageSwitch;
    private ImageView cameraTick, locationTick, storageTick;

    /**
     * Tapping a row can only turn its switch on, never off. Turning it on goes through
     * checkedChangeListener, which requests the permission.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.setup_permissions_camera_item:
                    if (!cameraSwitch.isChecked())
                        cameraSwitch.setChecked(true);
                    break;

                case R.id.setup_permissions_location_item:
                    if (!locationSwitch.isChecked())
                        locationSwitch.setChecked(true);
                    break;

                case R.id.setup_permissions_storage_item:
                    if (!storageSwitch.isChecked())
                        storageSwitch.setChecked(true);
                    break;

                default:
                    break;
            }

        }
    };
    /**
     * Only a change to checked requests a permission. Unchecking, including the reset after a
     * denial, does nothing.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked) {
                // Request codes: 1 = camera, 2 = location, 3 = storage
                switch (buttonView.getId()) {
                    case R.id.switch_setup_permissions_camera:
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                        break;

                    case R.id.switch_setup_permissions_location:
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                        break;

                    case R.id.switch_setup_permissions_storage:
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                        break;

                    default:
                        break;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout is inflated without attaching to the container; the fragment machinery adds
        // the returned view itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.setup_6_permissions, container, false);

        cameraSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_setup_permissions_camera);
        locationSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_setup_permissions_location);
        storageSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_setup_permissions_storage);

        cameraTick = (ImageView) rootView.findViewById(R.id.switch_setup_permissions_camera_tick);
        locationTick = (ImageView) rootView.findViewById(R.id.switch_setup_permissions_location_tick);
        storageTick = (ImageView) rootView.findViewById(R.id.switch_setup_permissions_storage_tick);

        // Switches for already granted permissions are checked here, before the listeners are
        // attached, so that reopening this page fires no permission requests.
        if (ActivityCompat.checkSelfPermission(i(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraSwitch.setChecked(true);
            cameraSwitch.setVisibility(View.GONE);
            cameraTick.setVisibility(View.VISIBLE);
        }

        if (ActivityCompat.checkSelfPermission(i(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationSwitch.setChecked(true);
            locationSwitch.setVisibility(View.GONE);
            locationTick.setVisibility(View.VISIBLE);
        }

        if (ActivityCompat.checkSelfPermission(i(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            storageSwitch.setChecked(true);
            storageSwitch.setVisibility(View.GONE);
            storageTick.setVisibility(View.VISIBLE);
        }

        // The listeners must stay attached after the initial setChecked calls above, or each
        // granted permission would be requested again on every view creation.
        cameraSwitch.setOnCheckedChangeListener(checkedChangeListener);
        locationSwitch.setOnCheckedChangeListener(checkedChangeListener);
        storageSwitch.setOnCheckedChangeListener(checkedChangeListener);

        rootView.findViewById(R.id.setup_permissions_camera_item).setOnClickListener(itemClickListener);
        rootView.findViewById(R.id.setup_permissions_location_item).setOnClickListener(itemClickListener);
        rootView.findViewById(R.id.setup_permissions_storage_item).setOnClickListener(itemClickListener);

        rootView.findViewById(R.id.setup_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SetupActivity) i()).previousPage();
            }
        });

        rootView.findViewById(R.id.setup_nav_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next is blocked until every permission reported by AccountsLister is granted,
                // not just the three on this page.
                if (AccountsLister.getMissingPermissions(i()).length == 0) {
                    ((SetupActivity)i()).nextPage();
                } else {
                    showPermissionErrorDialog(i());
                }
            }
        });

        return rootView;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        boolean granted;

        // These codes must match the ones passed to requestPermissions in checkedChangeListener.
        switch (requestCode) {
            case 1:
                // An empty grantResults counts as a denial, since the request can end without an
                // answer.
                granted = (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                // A denial turns the switch back off so the user can tap it again to retry. A
                // grant leaves it checked, so no change event fires and nothing is requested
                // twice.
                cameraSwitch.setChecked(granted);
                if (granted) {
                    fadeOutAndHide(cameraSwitch);
                    fadeInAndShow(cameraTick);
                }
                break;

            case 2:
                granted = (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                locationSwitch.setChecked(granted);
                if (granted) {
                    fadeOutAndHide(locationSwitch);
                    fadeInAndShow(locationTick);
                }
                break;

            case 3:
                granted = (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                storageSwitch.setChecked(granted);
                if (granted) {
                    fadeOutAndHide(storageSwitch);
                    fadeInAndShow(storageTick);
                }
                break;

            default:
                break;

        }

        // The page advances on its own once nothing is missing. This check runs after every
        // result, including unknown request codes.
        if (AccountsLister.getMissingPermissions(i()).length == 0) ((SetupActivity)i()).nextPage();

    }

    private void fadeOutAndHide(final View view) {
        // The view stays in the layout until the fade ends. Otherwise the row would collapse
        // before the animation could be seen.
        view.animate().alpha(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        });
    }

    private void fadeInAndShow(View view) {
        // Alpha is zeroed before the view becomes visible so it does not flash at full opacity
        // before fading in.
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1);
    }

    /**
     * This is static so other screens can show the same dialog with only a Context.
     */
    public static void showPermissionErrorDialog(Context context) {

        new MaterialDialog.Builder(context)
                .a(R.string.setup_permissions_error_dialog_title)
                .e(R.string.setup_permissions_error_dialog_message)
                .g(R.string.action_ok).c();

    }
}
