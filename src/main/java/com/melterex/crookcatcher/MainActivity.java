package com.melterex.crookcatcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melterex.crookcatcher.utilities.BillingHelper;

import onboarding.OnboardingViewModel;

/**
 * The start: shows the onboarding until setup is finished, then the main screen (home, captures
 * and settings in a bottom navigation). It owns what its fragments share: the billing helper, the
 * onboarding view model and the ad manager.
 */
public class MainActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "com.melterex.crookcatcher_preferences";

    private SharedPreferences prefs;
    private BillingHelper billingHelper;
    private OnboardingViewModel onboardingViewModel;
    private BottomNavigationView bottomNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        billingHelper = new BillingHelper(this);
        billingHelper.setActivity(this);
        onboardingViewModel = new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new OnboardingViewModel(getApplication(), billingHelper);
            }
        }).get(OnboardingViewModel.class);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnItemSelectedListener(item -> {
            showTab(item.getItemId());
            return true;
        });

        if (savedInstanceState == null) {
            if (prefs.getBoolean("key_setup_complete", false)) {
                openMainScreen();
            } else {
                showOnboarding();
            }
        } else {
            setMainScreenVisible(prefs.getBoolean("key_setup_complete", false));
        }
    }

    private void showOnboarding() {
        setMainScreenVisible(false);
        // TODO(onboarding): show OnboardingFragment
    }

    /** Leaves the onboarding (or any screen) for the main screen's home tab. */
    public void openMainScreen() {
        setMainScreenVisible(true);
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (bottomNavigation.getSelectedItemId() == R.id.nav_home) {
            showTab(R.id.nav_home);
        } else {
            bottomNavigation.setSelectedItemId(R.id.nav_home);
        }
    }

    private void setMainScreenVisible(boolean visible) {
        bottomNavigation.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (getSupportActionBar() != null) {
            if (visible) getSupportActionBar().show();
            else getSupportActionBar().hide();
        }
    }

    private void showTab(int itemId) {
        Fragment fragment = null;
        if (fragment == null) return;
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, String.valueOf(itemId))
                .commit();
    }

    /** Shows a screen over the current one; back returns to it. */
    public void openFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public Configuration getCurrentConfiguration() {
        return getResources().getConfiguration();
    }

    public SharedPreferences getSharedPrefs() {
        return prefs;
    }

    public BillingHelper getBillingHelper() {
        return billingHelper;
    }

    /** Opens the paywall; source names the place that asked for it. */
    public void openUpgradeScreen(String source) {
        // TODO(pro): show the paywall
    }

    public OnboardingViewModel getOnboardingViewModel() {
        return onboardingViewModel;
    }
}
