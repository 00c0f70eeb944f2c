package onboarding.pages

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.melterex.crookcatcher.R
import app.onboarding.components.PrimaryButton
import app.onboarding.components.OnboardingContentSection
import app.onboarding.components.OnboardingCopy
import app.onboarding.components.OnboardingFeatureEnabled
import app.onboarding.components.OnboardingHeroSection
import app.onboarding.components.verticalSpace
import onboarding.OnboardingFragment
import onboarding.OnboardingViewModel
import com.melterex.crookcatcher.utilities.DeviceAdminHelper

@Composable
fun OnboardingPageAdmin(
    viewModel: OnboardingViewModel,
    navContext: OnboardingFragment.PageNavigationContext,
    activity: Activity,
) {
    // Seeded from the current admin state so a returning user who already granted access sees the
    // enabled state on first frame, before any resume event.
    var adminEnabled by remember { mutableStateOf(DeviceAdminHelper.isAdminActive(activity)) }

    // Re-check admin state when returning from the system admin screen
    LifecycleEventEffect(
        Lifecycle.Event.ON_RESUME,
        onEvent = {
            adminEnabled = DeviceAdminHelper.isAdminActive(activity)
        }
    )

    fun onBtnPrimary() {
        // The same button either advances or asks for access, so the user cannot move past this
        // page until admin is active.
        if (adminEnabled) {
            navContext.nextPage()
        } else {
            // The grant happens on a system screen, so the result shows up only through the
            // ON_RESUME re-check, not here.
            DeviceAdminHelper.requestAdmin(activity)
        }

    }

    OnboardingPageAdminContent(::onBtnPrimary, adminEnabled)
}

@Composable
fun OnboardingPageAdminContent(onBtnPrimary: () -> Unit, adminEnabled: Boolean = false) {
    Column(Modifier.fillMaxSize()) {
        // Weight 1 lets the hero take all leftover height, keeping the copy and button pinned to
        // the bottom.
        Box(Modifier.weight(1f)) {
            OnboardingHeroSection { Icon(Icons.Filled.AdminPanelSettings, contentDescription = "Admin Panel") }
        }
        OnboardingContentSection {
            OnboardingCopy(
                stringResource(R.string.onboarding_admin_title),
                stringResource(R.string.onboarding_admin_message)
            )
            // The enabled notice and its spacing appear only once access is granted.
            if (adminEnabled) {
                verticalSpace(16.dp)
                OnboardingFeatureEnabled(stringResource(R.string.admin_enabled))
            }
        }
        PrimaryButton(
            onBtnPrimary,
            when {
                adminEnabled -> stringResource(R.string.action_next)
                else -> stringResource(R.string.allow_admin_access)
            },
        )
    }
}
