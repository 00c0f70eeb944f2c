package onboarding.pages

import android.Manifest
import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.utilities.AppUtils
import permissions.LocationPermissions
import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.anyPermanentlyDenied
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.fondesa.kpermissions.request.PermissionRequest
import app.onboarding.components.PrimaryButton
import app.onboarding.components.CustomDialog
import app.onboarding.components.verticalSpace

/**
 * A full-screen permission rationale dialog for POST_NOTIFICATIONS.
 *
 * Explains the value of notifications and encourages the user to grant permission,
 * while still allowing them to dismiss with "Maybe later".
 *
 * @param activity The hosting activity
 * @param onDismiss Callback when the dialog should disappear
 */
@Composable
fun TrialReminderNotificationDialog(
    activity: Activity,
    onDismiss: () -> Unit
) {
    val notificationPermission = Manifest.permission.POST_NOTIFICATIONS
    val permissionRequest = (activity as AppCompatActivity).permissionsBuilder(
        notificationPermission
    ).build()

    // Seeded once from the real grant state; later updates come only from the resume re-check and
    // the request result, so a grant made elsewhere shows up only after a resume or a request.
    val hasPermission = remember { mutableStateOf(LocationPermissions.hasPermission(activity, notificationPermission)) }
    // Starts false on every new composition, so each fresh dialog lets at least one system request
    // go out before the settings route is offered.
    val permanentlyDenied = remember { mutableStateOf(false) }
    val showDeniedDialog = remember { mutableStateOf(false) }

    // The effect below is keyed on this value, so it restarts whenever the grant state flips and
    // closes the dialog once it becomes true.
    val granted = isGranted(hasPermission)

    LaunchedEffect(granted) {
        if (isGranted(hasPermission)) onDismiss()
    }

    // Update permission state when the activity resumes (user returns from settings)
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // This only re-reads the grant state; returning from system settings with the permission
        // granted flips the key above and closes the dialog.
        refreshGranted(activity, notificationPermission, hasPermission)
    }

    // While the denied dialog is shown, the rationale screen is not drawn at all, so both never
    // appear together.
    if (isDeniedDialogShown(showDeniedDialog)) {
        CustomDialog(
            message = stringResource(R.string.permission_denied_too_many_times),
            confirmLabel = stringResource(R.string.open_system_settings),
            onConfirm = { openSettingsAfterDenial(activity, showDeniedDialog) },
            onDismissRequest = { dismissRationale(onDismiss, showDeniedDialog) },
            content = {
                Icon(
                    imageVector = Icons.Default.Notifications,
                    contentDescription = null
                )
            }
        )
        // Early return is allowed here because nothing after this point registers effects that
        // must run on every composition.
        return
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(top = 64.dp)
            ) {
                // Notification bell icon
                Text(
                    text = "🔔",
                    fontSize = 56.sp,
                    modifier = Modifier.padding(bottom = 20.dp)
                )

                Text(
                    text = stringResource(R.string.notification_reminder_headline),
                    fontWeight = FontWeight.Bold,
                    lineHeight = 34.sp,
                    style = MaterialTheme.typography.headlineSmall
                )

                verticalSpace(16.dp)

                Text(
                    text = stringResource(R.string.notification_reminder_description),
                    color = LocalContentColor.current.copy(0.8f),
                    lineHeight = 24.sp,
                    style = MaterialTheme.typography.bodyMedium
                )

                verticalSpace(24.dp)

                // Benefit highlight
                Text(
                    text = stringResource(R.string.notification_reminder_benefit),
                    color = LocalContentColor.current.copy(alpha = 0.6f),
                    textAlign = TextAlign.Start,
                    lineHeight = 20.sp,
                    style = MaterialTheme.typography.bodySmall
                )

                verticalSpace(16.dp)
            }

            // Buttons at the full width
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = 8.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                PrimaryButton(
                    text = stringResource(R.string.enable_notifications),
                    onClick = {
                        checkAndRequestPermission(permissionRequest, hasPermission, showDeniedDialog, activity, notificationPermission, onDismiss, permanentlyDenied)
                    },
                    horizontalPadding = 0.dp
                )

                Text(
                    text = stringResource(R.string.maybe_later),
                    color = LocalContentColor.current.copy(alpha = 0.6f),
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = {
                            onMaybeLaterClick(onDismiss)
                        })
                        .padding(vertical = 12.dp)
                )
            }
        }
    }
}

/**
 * Re-reads whether the notification permission is granted and stores the result.
 */
private fun refreshGranted(activity: Activity, permission: String, hasPermission: MutableState<Boolean>) {
    val currentlyGranted = LocationPermissions.hasPermission(activity, permission)
    setGranted(hasPermission, currentlyGranted)
}

/**
 * Opens the system app settings so the user can re-enable the permission.
 */
private fun openSettingsAfterDenial(activity: Activity, showDeniedDialog: MutableState<Boolean>) {
    // The flag is cleared before leaving the app, so on return the rationale screen shows again
    // and the resume re-check can close it.
    writeDenialFlag(showDeniedDialog, false)
    AppUtils.openPackageDetails(activity)
}

/**
 * Dismisses the rationale dialog without requesting any permission.
 */
private fun dismissRationale(onDismiss: () -> Unit, showDeniedDialog: MutableState<Boolean>) {
    // Cleared first so that, if the caller keeps this composable on screen, it falls back to the
    // rationale layout instead of the denied dialog.
    writeDenialFlag(showDeniedDialog, false)
    onDismiss()
}

private fun writeGranted(hasPermission: MutableState<Boolean>, value: Boolean) {
    hasPermission.value = value
}

/**
 * Forwards every argument unchanged; kept separate so the button lambda stays a single call.
 */
private fun checkAndRequestPermission(
    permissionRequest: PermissionRequest,
    hasPermission: MutableState<Boolean>,
    showDeniedDialog: MutableState<Boolean>,
    activity: Activity,
    notificationPermission: String,
    onDismiss: () -> Unit,
    permanentlyDenied: MutableState<Boolean>
) {
    requestPermissionCheck(
        permissionRequest,
        hasPermission,
        showDeniedDialog,
        activity,
        notificationPermission,
        onDismiss,
        permanentlyDenied
    )
}

private fun onMaybeLaterClick(onDismiss: () -> Unit) {
    onDismiss()
}

private fun isGranted(hasPermission: MutableState<Boolean>): Boolean {
    return hasPermission.value
}

private fun setGranted(hasPermission: MutableState<Boolean>, value: Boolean) {
    writeGranted(hasPermission, value)
}

private fun wasPermanentlyDenied(permanentlyDenied: MutableState<Boolean>): Boolean {
    return permanentlyDenied.value
}

private fun setFlag(permanentlyDenied: MutableState<Boolean>, value: Boolean) {
    writeFlag(permanentlyDenied, value)
}

private fun writeFlag(permanentlyDenied: MutableState<Boolean>, value: Boolean) {
    permanentlyDenied.value = value
}

private fun isDeniedDialogShown(showDeniedDialog: MutableState<Boolean>): Boolean {
    return showDeniedDialog.value
}

private fun requestPermissionCheck(
    permissionRequest: PermissionRequest,
    hasPermission: MutableState<Boolean>,
    showDeniedDialog: MutableState<Boolean>,
    activity: Activity,
    notificationPermission: String,
    onDismiss: () -> Unit,
    permanentlyDenied: MutableState<Boolean>
) {
    // Once the system no longer shows the prompt, point the user to the settings instead
    if (wasPermanentlyDenied(permanentlyDenied)) {
        writeDenialFlag(showDeniedDialog, true)
        return
    }
    // A new listener is added on each tap; each removes itself after its first result, so repeated
    // taps do not leave listeners behind.
    permissionRequest.addListener(object : PermissionRequest.Listener {
        override fun onPermissionsResult(result: List<PermissionStatus>) {
            if (result.anyPermanentlyDenied()) {
                // Once the system no longer shows its prompt, the flag sends the next tap to the
                // settings dialog instead of a system request.
                setFlag(permanentlyDenied, true)
            } else {
                // The grant state is read again, because the result list alone decides only
                // which branch runs.
                val granted = LocationPermissions.hasPermission(
                    activity, notificationPermission
                )
                setGranted(hasPermission, granted)
                // Closes right away when the re-read shows a grant; the keyed effect would also
                // close it on the next recomposition.
                if (isGranted(hasPermission)) {
                    onDismiss()
                }
            }
            permissionRequest.removeListener(this)
        }
    })
    // The listener must be registered before the request is sent, or a result that arrives right
    // away could be missed.
    permissionRequest.send()
}

private fun writeDenialFlag(showDeniedDialog: MutableState<Boolean>, value: Boolean) {
    showDeniedDialog.value = value
}
