package onboarding.pages

import android.Manifest
import android.app.Activity
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import app.onboarding.components.CustomDialog
import app.onboarding.components.OnboardingContentSection
import app.onboarding.components.Padding
import app.onboarding.components.PrimaryButton
import app.onboarding.components.OnboardingCopy
import app.onboarding.components.OnboardingFeatureEnabled
import app.onboarding.components.OnboardingHeroSection
import app.onboarding.components.verticalSpace
import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.allGranted
import com.fondesa.kpermissions.anyPermanentlyDenied
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.fondesa.kpermissions.isDenied
import com.fondesa.kpermissions.isGranted
import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.utilities.AppUtils
import onboarding.OnboardingFragment
import onboarding.OnboardingViewModel
import permissions.LocationPermissions

/**
 * Asks for fine and coarse location and, from Android R on, background location as well. Granted
 * continues, a permanent denial leads to app settings, and skip always moves on.
 */
@Composable
fun OnboardingPageLocation(
    viewModel: OnboardingViewModel,
    navContext: OnboardingFragment.PageNavigationContext,
    activity: Activity
) {
    // This throws ClassCastException if the host is not an AppCompatActivity.
    val activity = activity as AppCompatActivity
    // Both flags start false and are set by refreshPermissions on resume and after each request
    // result.
    var isLocationGranted by remember { mutableStateOf(false) }
    // Nothing here sets this back to false. It stops mattering once isLocationGranted turns true,
    // because that branch is checked first.
    var isLocationPermanentlyDenied by remember { mutableStateOf(false) }

    val permissions = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    // Remember keeps a single request across recompositions instead of building a new one each
    // time.
    val permissionRequest =
        remember { activity.permissionsBuilder(permissions[0], permissions[1]).build() }
    // Background location is asked separately, and only after foreground access is granted on
    // Android R or later.
    val backgroundPermissionRequest = remember {
        activity.permissionsBuilder(Manifest.permission.ACCESS_BACKGROUND_LOCATION).build()
    }

    fun refreshPermissions() {
        val permissionGranted = LocationPermissions.hasPermissions(activity, permissions.toTypedArray())
        val backgroundPermissionAllowed =
            if (AppUtils.isAndroidROrLater()) {
                LocationPermissions.hasPermission(
                    activity,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
            } else {
                true
            }
        // Location counts as granted only when both foreground and background access are held.
        // Before Android R, background access is treated as held, so foreground access alone is
        // enough there.
        isLocationGranted = permissionGranted && backgroundPermissionAllowed
        // The saved setting follows every refresh, so it turns false again if access is later
        // revoked in settings.
        viewModel.Settings().setLocationEnabled(isLocationGranted)
    }

    fun onLocationPermissionResult(result: List<PermissionStatus>) {
        if (result.anyPermanentlyDenied()) {
            // A permanent denial can no longer be answered by a system prompt, so this flag
            // switches the primary button to opening the app settings instead of sending the
            // request again.
            isLocationPermanentlyDenied = true
        } else if (result.allGranted() && AppUtils.isAndroidROrLater()) {
            // Foreground location granted, ask for background location as well
            backgroundPermissionRequest.send()
        } else if (
            result[0].isDenied() &&
            result[1].isGranted()
        ) {
            // Fine denied with coarse granted means only approximate location was allowed. This
            // reads result[0] as fine and result[1] as coarse, the order they are passed in at
            // permissionRequest.
            Toast.makeText(
                activity,
                activity.getString(R.string.please_enable_precise_location),
                Toast.LENGTH_SHORT
            ).show()
        }
        // This runs after every outcome, including a denial, so the saved setting always matches
        // what the system now reports.
        refreshPermissions()
    }

    permissionRequest.addListener { result -> onLocationPermissionResult(result) }

    // Handles the answer to the background-location prompt.
    fun onBackgroundPermissionResult(result: List<PermissionStatus>) {
        // This has the same effect as the foreground case: once background access is permanently
        // denied, only the settings screen can grant it.
        if (result.anyPermanentlyDenied()) {
            isLocationPermanentlyDenied = true
        }
        refreshPermissions()
    }

    backgroundPermissionRequest.addListener { result -> onBackgroundPermissionResult(result) }

    // The user may change permissions in system settings and come back, so the state is read again
    // each time the screen resumes.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        refreshPermissions()
    }

    OnboardingPageLocationContent(
        onBtnPrimary = {
            if (isLocationGranted) {
                // The order matters. Granted moves on, a permanent denial goes to settings, and
                // anything else prompts the user.
                navContext.nextPage() // Continue to next page
            } else if (isLocationPermanentlyDenied) {
                // Opens this app's system details screen, the only place a permanently denied
                // permission can still be granted.
                AppUtils.openPackageDetails(activity)
            } else {
                // Fine and coarse are asked together. On Android R and later the result handler
                // then asks for background access.
                permissionRequest.send()
            }
        },
        onSkip = {
            navContext.nextPage()
        },
        onPrivacyPolicy = {
            AppUtils.openUrl(activity, "https://www.appsite.example/privacy")
        },
        isLocationGranted = isLocationGranted,
        isLocationPermanentlyDenied = isLocationPermanentlyDenied
    )
}

/**
 * Stateless layout for the location page; the caller owns the permission state. With its defaults
 * it shows the not-granted state with the allow-access label.
 */
@Composable
fun OnboardingPageLocationContent(
    onBtnPrimary: () -> Unit,
    onSkip: () -> Unit = { },
    onPrivacyPolicy: () -> Unit = { },
    isLocationGranted: Boolean = false,
    isLocationPermanentlyDenied: Boolean = false,
    showEnableDialog: Boolean = false
) {
    // remember keeps only the first value, so a later change to showEnableDialog does not reopen
    // or close the dialog.
    var showDialog by remember { mutableStateOf(showEnableDialog) }
    Box(contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Weight(1f) lets the hero take all the height that the copy and buttons leave free.
            Box(modifier = Modifier.weight(1f)) {
                OnboardingHeroSection(
                    tint = MaterialTheme.colors.primary,
                    shadowElevation = 2.dp,
                    shadowColor = Color.Black.copy(alpha = 0.12f),
                    content = {
                        Icon(imageVector = Icons.Filled.LocationOn, contentDescription = null)
                    }
                )
            }

            OnboardingContentSection {
                OnboardingCopy(
                    title = stringResource(R.string.onboarding_location_title),
                    subtitle = stringResource(R.string.onboarding_location_message)
                )

                if (isLocationGranted) {
                    verticalSpace(16.dp)
                    OnboardingFeatureEnabled(stringResource(R.string.location_enabled))
                }

                // The settings hint is shown only while the primary button leads to system
                // settings, which means not yet granted and permanently denied.
                if (isLocationPermanentlyDenied && !isLocationGranted) {
                    Padding(
                        top = 16.dp,
                        bottom = 16.dp,
                        content = {
                            Icon(imageVector = Icons.Filled.Settings, contentDescription = null)
                        }
                    )
                }
            }

            PrimaryButton(
                onClick = {
                    if (isLocationGranted || isLocationPermanentlyDenied) {
                        // Once granted or permanently denied, the caller's action runs at once,
                        // since a system prompt would not help. Otherwise the explanation dialog
                        // comes first.
                        onBtnPrimary()
                    } else {
                        showDialog = true
                    }
                },
                text = if (isLocationGranted) {
                    stringResource(R.string.action_next)
                } else if (!isLocationPermanentlyDenied) {
                    // The labels follow the same order as the caller's onBtnPrimary branches, so
                    // the text names what a press does.
                    stringResource(R.string.allow_location_access)
                } else {
                    stringResource(R.string.open_system_settings)
                },
                secondaryOnClick = onSkip,
                secondaryText = if (isLocationGranted) {
                    // No skip label once location is granted, because the primary button already
                    // continues.
                    null
                } else {
                    stringResource(R.string.action_skip)
                }
            )
        }

        // Dismissing the dialog only hides it. No request is sent until its primary button is
        // pressed.
        if (showDialog) {
            // Confirm closes the dialog before running the primary action. onCancel opens the
            // privacy policy and does not itself clear showDialog.
            CustomDialog(
                title = stringResource(R.string.onboarding_enable_location_dialog_title),
                confirmLabel = stringResource(R.string.action_next),
                onConfirm = {
                    showDialog = false
                    onBtnPrimary()
                },
                cancelLabel = stringResource(R.string.privacy_policy),
                onCancel = onPrivacyPolicy,
                onDismissRequest = { showDialog = false },
                content = {
                    Text(text = stringResource(R.string.onboarding_location_message))
                }
            )
        }
    }
}
