package com.melterex.crookcatcher.main;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melterex.crookcatcher.BaseFragment;
import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.about.AboutFragment;
import com.melterex.crookcatcher.util.Analytics;
import com.melterex.crookcatcher.util.DeviceUtils;

public class HomeFragment extends BaseFragment {

    protected DevicePolicyManager devicePolicyManager;
    protected ComponentName adminComponent;
    private ViewGroup rootView;
    private SwitchCompat activateSwitch;
    private boolean needsRefresh = false;
    private CardView rateCard;

    //
    // Life cycle
    //

    private boolean isAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    @Override
    public View a(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);

        applyScreenLayout(((MainActivity) i()).getCurrentConfiguration());
        updateHomeGraphic(((MainActivity) i()).getCurrentConfiguration());

        SharedPreferences sharedPreferences = i().getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);

        devicePolicyManager = (DevicePolicyManager) i().getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(i(), com.melterex.crookcatcher.receivers.AdminReceiver.class);

        activateSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_compat_activate);
        // The switch is set before its listener is attached, so this initial state does not
        // trigger activation or removal.
        activateSwitch.setChecked(isAdminActive());

        updateStatusText(isAdminActive());

        activateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton,
                                         boolean isChecked) {
                if (isChecked) {
                    if (!isAdminActive()) {
                        requestAdminActivation();

                        // The switch stays disabled while the system activation screen is open.
                        // refreshAdminState re-enables it and sets it to the actual admin state
                        // when the fragment resumes.
                        activateSwitch.setEnabled(false);
                    }
                } else {
                    // Unchecking removes the device admin right away, without asking for
                    // confirmation.
                    devicePolicyManager.removeActiveAdmin(adminComponent);

                    updateStatusText(false);
                }
            }
        });

        // Setup buttons
        rootView.findViewById(R.id.home_card_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) i()).showFragment(new AboutFragment(), "fragment_about");
            }
        });
        rootView.findViewById(R.id.ibtn_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutFragment fragment = new AboutFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("page", 1);
                fragment.g(bundle);

                ((MainActivity) i()).showFragment(fragment, "fragment_about");
            }
        });

        ((TextView) rootView.findViewById(R.id.tv_version)).setText("CrookCatcher v" + new DeviceUtils().getVersionName(i())
                .substring(0, 3));

        checkForUpdate(rootView);

        if (shouldShowRatePrompt()) {
            showRateCard(rootView);
        }

        return rootView;
    }

    private void checkForUpdate(final ViewGroup container) {
        com.d.a.a.a_2 appUpdaterUtils = new com.d.a.a.a_2(i())
                .a(com.d.a.a.a.c.GOOGLE_PLAY)
                .a(new com.d.a.a.a_2.b_2() {
                    @Override
                    public void a(com.d.a.a.b.b_2 update, Boolean isUpdateAvailable) {
                        // The update card is shown only when an update is reported and the
                        // screen is still attached. Errors are only logged, and the layout stays
                        // unchanged.
                        if (isUpdateAvailable && i() != null) {
                            showUpdateCard(container);
                        }
                    }

                    @Override
                    public void a(com.d.a.a.a.a_2 error) {
                        Log.d("AppUpdater Error", "Something went wrong");
                    }
                });
        appUpdaterUtils.a();
    }

    private void showUpdateCard(ViewGroup rootView) {
        final FrameLayout contentHolder = (FrameLayout) rootView.findViewById(R.id.contentHolder);
        final CardView view = (CardView) rootView.findViewById(R.id.home_card_update);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.melterex.crookcatcher"));
                a(intent);

                if (i() != null) Analytics.trackEvent(i().getApplication(), "Default", "Clicked update app from home prompt");
            }
        });

        final int appUpdateHeight = DeviceUtils.dpToPx(i(), 104);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime,
                                               Transformation t) {
                // The top margin grows from 0 up to the full card height. For example, with a
                // height of 312 px, an interpolated time of 0.5 gives a margin of 156 px.
                int height = (int) (appUpdateHeight * interpolatedTime);
                ((FrameLayout.LayoutParams) contentHolder.getLayoutParams()).setMargins(0, height, 0, 0);
                contentHolder.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setInterpolator(i(), android.R.anim.accelerate_decelerate_interpolator);
        a.setDuration(350);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The card starts fully transparent and becomes visible only after the margin has
                // opened, then fades in over 250 ms.
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
                view.animate()
                        .alpha(1f)
                        .setDuration(250)
                        .start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // If the rate card is already showing, the 104 dp gap already exists. In that case the
        // update card fades in over it and the rate card is hidden, instead of the margin being
        // animated again.
        if (rateCard != null) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate()
                    .alpha(1f)
                    .setDuration(250)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            rateCard.setVisibility(View.GONE);
                        }
                    })
                    .start();
        } else {
            contentHolder.startAnimation(a);
        }
    }

    private boolean shouldShowRatePrompt() {
        SharedPreferences sharedPreferences = i().getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);

        int nFiles = sharedPreferences.getInt("key_filenumber", 0);
        int nRatePrompts = sharedPreferences.getInt("key_number_of_rate_prompts", 0);

        // The card is shown only after more than 5 saved files, and at most 3 times. For example,
        // with 6 files and 2 earlier prompts it is shown; with 3 earlier prompts it is not.
        return (nFiles > 5) && (nRatePrompts < 3);
    }

    private void showRateCard(ViewGroup rootView) {
        if (DeviceUtils.isRatePromptAllowed(i())) {
            SharedPreferences sharedPreferences = i().getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
            sharedPreferences.edit()
                    .putInt("key_number_of_rate_prompts", sharedPreferences.getInt("key_number_of_rate_prompts", 0) + 1)
                    .apply();

            final FrameLayout contentHolder = (FrameLayout) rootView.findViewById(R.id.contentHolder);
            rateCard = (CardView) rootView.findViewById(R.id.home_card_rate);
            rateCard.setVisibility(View.VISIBLE);
            ((FrameLayout.LayoutParams) contentHolder.getLayoutParams()).setMargins(0, DeviceUtils.dpToPx(i(), 104), 0, 0);
            rateCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(i(), a(R.string.thank_you), Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.melterex.crookcatcher"));
                    a(intent);

                    SharedPreferences sharedPreferences = i().getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
                    // Setting 100 keeps the count well above the limit of 3, so the card never
                    // appears again once it has been tapped.
                    sharedPreferences.edit()
                            .putInt("key_number_of_rate_prompts", 100)
                            .apply();

                    Analytics.trackEvent(i().getApplication(), "Default", "Clicked rate from home prompt");

                    // The card waits 1 s, fades out over 350 ms, and only then does the content
                    // slide back up, so the toast can be seen first.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rateCard.animate()
                                    .alpha(0f)
                                    .setDuration(350)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            rateCard.setVisibility(View.GONE);
                                            contentHolder.startAnimation(createHideAnimation(contentHolder));
                                        }
                                    });
                        }
                    }, 1000);
                }
            });
        }
    }

    private Animation createHideAnimation(final View view) {
        final int appUpdateHeight = DeviceUtils.dpToPx(i(), 104);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime,
                                               Transformation t) {
                // On the last frame the margin is set to exactly 0, so that no rounding leftover
                // from the int cast remains.
                if (interpolatedTime == 1) {
                    ((FrameLayout.LayoutParams) view.getLayoutParams()).setMargins(0, 0, 0, 0);
                    view.requestLayout();
                } else {
                    // The margin shrinks from the full height down to 0. For example, with 312 px
                    // at 0.25, the margin is 312 - 78 = 234 px.
                    int height = appUpdateHeight - (int) (appUpdateHeight * interpolatedTime);
                    ((FrameLayout.LayoutParams) view.getLayoutParams()).setMargins(0, height, 0, 0);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setInterpolator(i(), android.R.anim.accelerate_decelerate_interpolator);
        a.setDuration(350);
        // The final state is kept after the animation ends.
        a.setFillAfter(true);

        return a;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyScreenLayout(newConfig);
        updateHomeGraphic(newConfig);
    }

    private void updateHomeGraphic(Configuration config) {
        Resources resources = j();
        String screenType = resources.getString(R.string.screen_type);
        // Only phones swap the graphic by orientation. Other screen types keep the image set by
        // the layout.
        if (screenType.equals("phone")) {
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                ((ImageView) rootView.findViewById(R.id.iv_home_graphic)).setImageResource(R.drawable.home_graphic_logo);
            } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ((ImageView) rootView.findViewById(R.id.iv_home_graphic)).setImageResource(R.drawable.logo_one_line);
            }
        }
    }

    private void applyScreenLayout(Configuration config) {
        DeviceUtils.adjustLayoutForScreen(i(), rootView.findViewById(R.id.contentView), config);
    }

    @Override
    public void r() {
        super.r();

        refreshAdminState();

        if (needsRefresh) {
            ((MainActivity) i()).refresh();
            needsRefresh = false;
        }
    }

    //
    // Control
    //

    private void refreshAdminState() {
        boolean adminActive = isAdminActive();

        // Setting checked here can fire the listener. When the value already matches the admin
        // state, the listener requests nothing new.
        activateSwitch.setChecked(adminActive);
        activateSwitch.setEnabled(true);
        updateStatusText(adminActive);
    }

    private void updateStatusText(boolean active) {
        TextView tvStatus = (TextView) rootView.findViewById(R.id.tv_home_switch_status);

        if (active) {
            tvStatus.setText(R.string.activated);
            tvStatus.setTextColor(j().getColor(R.color.material_green_500));
        } else {
            tvStatus.setText(R.string.deactivated);
            tvStatus.setTextColor(j().getColor(R.color.material_red_500));
        }
    }

    //
    // User interaction
    //

    private void requestAdminActivation() {
        String dialogText = a(R.string.add_admin_extra_app_text) + "\n\n" +
                a(R.string.setup_activate_dialog_uninstall_note);

        new MaterialDialog.Builder(i())
                .b(dialogText)
                .g(R.string.action_continue)
                .a(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void b(MaterialDialog dialog) {
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, HomeFragment.this.a(R.string.add_admin_extra_app_text));
                        // Request code 1. The result is not read here; the switch is brought back
                        // in line with the real state by refreshAdminState on resume.
                        HomeFragment.this.startActivityForResult(intent, 1);
                    }
                })
                .a(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the explanation dialog puts the switch back to off and
                        // enabled, since activation was never requested.
                        activateSwitch.setChecked(false);
                        activateSwitch.setEnabled(true);
                    }
                })
                .c();
    }

}
