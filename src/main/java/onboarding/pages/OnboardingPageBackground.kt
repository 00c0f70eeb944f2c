package onboarding.pages

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.PowerManager
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import autostart.AutoStartSupport
import com.melterex.crookcatcher.R
import app.onboarding.components.CustomDialog
import app.onboarding.components.OnboardingContentSection
import app.onboarding.components.PrimaryButton
import app.onboarding.components.TertiaryCard
import app.onboarding.components.iconWith
import app.onboarding.components.OnboardingCopy
import app.onboarding.components.OnboardingHeroSection
import app.onboarding.components.verticalSpace
import onboarding.OnboardingFragment.PageNavigationContext
import onboarding.OnboardingViewModel
import com.melterex.crookcatcher.utilities.AppUtils
import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.anyPermanentlyDenied
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.fondesa.kpermissions.request.PermissionRequest
import permissions.LocationPermissions

/**
 * Onboarding step for background work, optional auto-start and the notification permission; the
 * Next button stays disabled until every shown item is granted.
 */
@Composable
fun OnboardingPageBackground(viewModel: OnboardingViewModel, navContext: PageNavigationContext, activity: Activity) {
    val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager

    val batteryOptimizationsIgnored = remember {
        mutableStateOf(powerManager.isIgnoringBatteryOptimizations(activity.packageName))
    }

    val autoStartSupported = AutoStartSupport.isSupported(activity)
    // Auto-start has no queryable state, so it starts false and is set true as soon as the user is
    // sent to the manufacturer screen, not when the setting is actually changed.
    val autoStartGranted = remember { mutableStateOf(false) }

    // Built on every recomposition; the cast requires the host activity to be an AppCompatActivity
    // or this throws.
    val notificationPermissionRequest = (activity as AppCompatActivity)
        .permissionsBuilder(Manifest.permission.POST_NOTIFICATIONS)
        .build()
    // Seeded from the current grant so an already-allowed permission shows as checked on first
    // display.
    val notificationPermissionGranted = remember {
        mutableStateOf(LocationPermissions.hasPermission(activity, Manifest.permission.POST_NOTIFICATIONS))
    }
    val notificationPermissionPermanentlyDenied = remember { mutableStateOf(false) }
    val showPermissionTooManyTimesDialog = remember { mutableStateOf(false) }
    val showNotificationPermissionExplanationDialog = remember { mutableStateOf(false) }

    // The user grants battery exemption and notifications in system screens, so both are re-read
    // on every resume; without this the checkboxes would keep their stale values after returning.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        batteryOptimizationsIgnored.value =
            powerManager.isIgnoringBatteryOptimizations(activity.packageName)
        notificationPermissionGranted.value =
            LocationPermissions.hasPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
    }

    if (showPermissionTooManyTimesDialog.value) {
        CustomDialog(
            title = stringResource(R.string.permission_denied_too_many_times),
            confirmLabel = stringResource(R.string.open_system_settings),
            onConfirm = {
                showPermissionTooManyTimesDialog.value = false
                AppUtils.openPackageDetails(activity)
            },
            onDismissRequest = {
                showPermissionTooManyTimesDialog.value = false
            },
            isError = true,
            content = {
                Icon(
                    painter = painterResource(R.drawable.permission_denied_notification),
                    contentDescription = null
                )
            }
        )
    }

    if (showNotificationPermissionExplanationDialog.value) {
        CustomDialog(
            title = stringResource(R.string.notification_permission_explanation_title),
            confirmLabel = stringResource(R.string.action_ok),
            onConfirm = {
                showNotificationPermissionExplanationDialog.value = false
            },
            onDismissRequest = {
                showNotificationPermissionExplanationDialog.value = false
            },
            content = {
                Icon(
                    painter = painterResource(R.drawable.notification),
                    contentDescription = null
                )
            }
        )
    }

    OnboardingPageBackgroundContent(
        onBtnPrimary = {
            navContext.nextPage()
        },
        autoStartSupported = autoStartSupported,
        backgroundWorkGranted = batteryOptimizationsIgnored.value,
        onRequestBackgroundWork = {
            AppUtils.openPackageUriActivity(activity)
        },
        autoStartGranted = autoStartGranted.value,
        onRequestAutoStart = {
            autoStartGranted.value = true
            AppUtils.openManufacturerAutoStart(activity)
        },
        notificationPermissionGranted = notificationPermissionGranted.value,
        onRequestNotificationPermission = {
            checkNotificationPermission(
                notificationPermissionRequest,
                notificationPermissionPermanentlyDenied,
                showPermissionTooManyTimesDialog,
                activity,
                Manifest.permission.POST_NOTIFICATIONS,
                notificationPermissionGranted
            )
        },
        onShowNotificationPermissionExplanation = {
            showNotificationPermissionExplanationDialog.value = true
        }
    )
}

@Composable
fun OnboardingPageBackgroundContent(
    onBtnPrimary: () -> Unit,
    autoStartSupported: Boolean,
    onRequestBackgroundWork: () -> Unit,
    onRequestAutoStart: () -> Unit,
    backgroundWorkGranted: Boolean,
    autoStartGranted: Boolean = false,
    notificationPermissionGranted: Boolean,
    onRequestNotificationPermission: () -> Unit,
    onShowNotificationPermissionExplanation: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Weight 1 makes the hero area take all leftover height, keeping the copy, cards and
        // button at the bottom.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopCenter,
            propagateMinConstraints = false
        ) {
            OnboardingHeroSection {
                Icon(
                    imageVector = Icons.Default.BatteryAlert,
                    contentDescription = stringResource(R.string.onboarding_battery_heading)
                )
            }
        }
        OnboardingContentSection {
            OnboardingCopy(
                title = stringResource(R.string.onboarding_background_title),
                subtitle = stringResource(R.string.onboarding_background_message)
            )

            verticalSpace(16.dp)

            TertiaryCard(contentPadding = PaddingValues(0.dp)) {
                BackgroundWorkCheckbox(
                    checked = backgroundWorkGranted,
                    onUncheck = onRequestBackgroundWork
                ).renderCheckbox(this)
            }

            // The auto-start card and its spacer are omitted entirely on unsupported devices.
            if (autoStartSupported) {
                verticalSpace(8.dp)
                TertiaryCard(contentPadding = PaddingValues(0.dp)) {
                    AutoStartCheckbox(
                        checked = autoStartGranted,
                        onUncheck = onRequestAutoStart
                    ).renderCheckbox(this)
                }
            }

            verticalSpace(8.dp)
            TertiaryCard(contentPadding = PaddingValues(0.dp)) {
                NotificationPermissionRow(
                    granted = notificationPermissionGranted,
                    onRequest = onRequestNotificationPermission,
                    onShowExplanation = onShowNotificationPermissionExplanation
                ).renderRow(this)
            }

            verticalSpace(16.dp)
            iconWith(
                imageVector = Icons.Default.Info,
            ) {
                Text(stringResource(R.string.onboarding_background_tip))
            }
        }
        // Auto-start counts only when the device supports it; on other devices background work and
        // notifications alone enable Next.
        val allRequiredGranted =
            backgroundWorkGranted &&
                (!autoStartSupported || autoStartGranted) &&
                notificationPermissionGranted
        PrimaryButton(
            onClick = onBtnPrimary,
            text = stringResource(R.string.action_next),
            enabled = allRequiredGranted
        )
    }
}

private fun checkNotificationPermission(
    request: PermissionRequest,
    permanentlyDenied: MutableState<Boolean>,
    showPermissionTooManyTimesDialog: MutableState<Boolean>,
    activity: Activity,
    permission: String,
    permissionGranted: MutableState<Boolean>
) {
    // A tap after a permanent denial shows the settings dialog instead of launching again, since
    // the system would show no prompt.
    if (permanentlyDenied.value) {
        showPermissionTooManyTimesDialog.value = true
        return
    }
    request.addListener(object : PermissionRequest.Listener {
        override fun onPermissionsResult(result: List<PermissionStatus>) {
            // Once the system no longer shows its prompt, the flag sends the next tap to the
            // settings dialog; otherwise the granted state is re-read from the system, so a denied
            // first attempt still allows another launch.
            if (result.anyPermanentlyDenied()) {
                permanentlyDenied.value = true
            } else {
                permissionGranted.value =
                    LocationPermissions.hasPermission(activity, permission)
            }
            // The listener removes itself after one result, so repeated taps do not stack
            // listeners on the same request.
            request.removeListener(this)
        }
    })
    request.send()
}
