package onboarding.pages

import android.Manifest
import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.utilities.AppUtils
import app.onboarding.components.OnboardingContentSection
import app.onboarding.components.OnboardingCopy
import app.onboarding.components.OnboardingFeatureEnabled
import app.onboarding.components.OnboardingHeroSection
import app.onboarding.components.Padding
import app.onboarding.components.PrimaryButton
import app.onboarding.components.verticalSpace
import onboarding.OnboardingFragment
import onboarding.OnboardingViewModel
import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.anyPermanentlyDenied
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.fondesa.kpermissions.request.PermissionRequest
import permissions.LocationPermissions

@Composable
fun OnboardingPageCamera(
    viewModel: OnboardingViewModel,
    navContext: OnboardingFragment.PageNavigationContext,
    activity: Activity
) {
    val permission = Manifest.permission.CAMERA

    // The cast throws unless the host activity is an AppCompatActivity. The builder runs on every
    // recomposition, so listeners are added to whichever request the latest composition built.
    val permissionRequest = (activity as AppCompatActivity).permissionsBuilder(
        permission
    ).build()

    // Seeded from the current grant so a returning user sees the enabled state without tapping.
    val granted = remember {
        mutableStateOf(
            LocationPermissions.hasPermission(activity, permission)
        )
    }

    val deniedBefore = remember {
        mutableStateOf(false)
    }

    fun isPermitted() = granted.value
    fun wasDenied() = deniedBefore.value

    fun setPermitted(value: Boolean) {
        granted.value = value
    }

    fun setDenied(value: Boolean) {
        deniedBefore.value = value
    }

    fun checkPermission() {
        setPermitted(
            LocationPermissions.hasPermission(activity, permission)
        )
    }

    fun proceedToNextPage() = navContext.nextPage()

    fun openAppSettingsScreen() = AppUtils.openPackageDetails(activity)

    fun requestPermission() {
        // Granted: continue; permanently denied before: only the system settings can help; else ask.
        fun handlePermissionResult() {
            when {
                isPermitted() -> proceedToNextPage()
                wasDenied() -> openAppSettingsScreen()
                else -> {
                    permissionRequest.addListener(
                        object : PermissionRequest.Listener {
                            override fun onPermissionsResult(result: List<PermissionStatus>) {
                                // Once any result is permanently denied, the next tap opens
                                // settings instead of asking again, because the system dialog
                                // would no longer appear.
                                if (result.anyPermanentlyDenied()) {
                                    setDenied(true)
                                } else {
                                    // Granted state is read back from the system rather than from
                                    // the result list, so a plain denial leaves it false and the
                                    // next tap asks again.
                                    setPermitted(
                                        LocationPermissions.hasPermission(activity, permission)
                                    )
                                }
                                // The listener removes itself after one result, so a later tap
                                // cannot stack listeners that each update state for the same
                                // request.
                                permissionRequest.removeListener(this)
                            }
                        }
                    )
                    permissionRequest.send()
                }
            }
        }

        handlePermissionResult()
    }

    // Re-reading on resume picks up a grant made in system settings after openAppSettingsScreen,
    // since no result callback arrives for that path.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        checkPermission()
    }

    val onClick = { requestPermission() }

    val isPermitted = isPermitted()
    // A grant made in settings clears the denied state for display only; deniedBefore itself stays
    // true, yet isPermitted is checked first on click, so a grant always wins.
    val wasDenied = wasDenied() && !isPermitted()

    // With no lock type set, the pattern illustration is shown.
    val lockType = viewModel.LockSettings().getLockType() ?: "LOCK_TYPE_PATTERN"

    OnboardingPageCameraContent(onClick, isPermitted, wasDenied, lockType)
}

@Composable
fun OnboardingPageCameraContent(
    onBtnPrimary: () -> Unit,
    isPermitted: Boolean = false,
    wasDenied: Boolean = false,
    lockType: String = "LOCK_TYPE_PASSWORD"
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.Center
        ) {
            OnboardingHeroSection {
                Image(
                    painter = when (lockType) {
                        "LOCK_TYPE_PATTERN" -> painterResource(R.drawable.ill_lock_pattern)
                        "LOCK_TYPE_PIN" -> painterResource(R.drawable.ill_lock_pin)
                        "LOCK_TYPE_PASSWORD" -> painterResource(R.drawable.ill_lock_password)
                        else -> painterResource(R.drawable.ill_lock_pattern)
                    },
                    contentDescription = "Localized description",
                    modifier = Modifier.fillMaxSize()
                )
            }
        }

        OnboardingContentSection {
            OnboardingCopy(
                title = stringResource(R.string.onboarding_camera_title),
                subtitle = stringResource(R.string.onboarding_camera_subtitle)
            )

            if (isPermitted) {
                verticalSpace(16.dp)
                OnboardingFeatureEnabled(message = stringResource(R.string.picture_enabled))
            }

            if (wasDenied) Padding(top = 16.dp, bottom = 16.dp) {
                OnboardingCameraComposables.cameraHintContent()
            }
        }

        PrimaryButton(
            onClick = onBtnPrimary,
            text = when {
                isPermitted -> stringResource(R.string.action_next)
                !wasDenied -> stringResource(R.string.allow_camera_access)
                else -> stringResource(R.string.open_system_settings)
            }
        )
    }
}
