package app.onboarding.components

import android.app.Activity
import android.os.Bundle
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.utilities.AppUtils
import com.melterex.crookcatcher.utilities.ErrorReporter
import theme.AppTheme

/**
 * Both the OK button and an outside dismissal run the same callback, so the caller handles a
 * single close path.
 */
@Composable
fun NoNetworkDialog(onDismissRequest: () -> Unit) = AppTheme {
    CustomDialog(
        message = stringResource(R.string.error_noNetwork),
        confirmLabel = stringResource(R.string.action_ok),
        onConfirm = onDismissRequest,
        onDismissRequest = onDismissRequest
    )
}

/**
 * Shows only a spinner with no buttons, so it closes only when onDismissRequest leads the caller
 * to remove it.
 */
@Composable
fun ProgressDialog(onDismissRequest: () -> Unit) {
    CustomDialog(
        onDismissRequest = onDismissRequest
    ) {
        CircularProgressIndicator()
    }
}

@Composable
fun DialogEmailFaq(activity: Activity?, onDismissRequest: () -> Unit) {
    // Each Triple holds a stable id used for logging and matching, then the two display strings
    // for that entry.
    val items = listOf(
        Triple(
            "faq_gmail_usage",
            stringResource(R.string.faq_gmail_usage_q),
            stringResource(R.string.faq_gmail_usage_a)
        ),
        Triple(
            "faq_read_emails",
            stringResource(R.string.faq_read_emails_q),
            stringResource(R.string.faq_read_emails_a)
        ),
        Triple(
            "faq_revoke_access",
            stringResource(R.string.faq_revoke_access_q),
            stringResource(R.string.faq_revoke_access_a)
        ),
        Triple(
            "faq_abuse_assurance",
            stringResource(R.string.faq_abuse_assurance_q),
            stringResource(R.string.faq_abuse_assurance_a)
        ),
        Triple(
            "faq_privacy_policy",
            stringResource(R.string.faq_privacy_policy_q),
            stringResource(R.string.faq_privacy_policy_a)
        )
    )

    CustomDialog(
        confirmLabel = stringResource(R.string.action_ok),
        onConfirm = onDismissRequest,
        onDismissRequest = onDismissRequest
    ) {
        // Each tap on a question is logged with its id, and only the privacy policy entry gets an
        // extra link below its answer.
        FaqList(items = items, onItemClick = { id -> trackEmailFaqView(activity, id) }) { id ->
            if (id == "faq_privacy_policy") {
                Text(
                    modifier = Modifier
                        .clickable { AppUtils.openUrl(activity, "https://www.app-site.example/privacy") }
                        .padding(top = 4.dp),
                    text = stringResource(R.string.faq_privacy_policy_btn),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall.copy(textDecoration = TextDecoration.Underline),
                )
            }
        }
    }
}

/**
 * A dialog where users can confirm their chosen destination email or change it.
 *
 * @param initialEmail Email to display in dialog.
 * @param onConfirm callback invoked with confirmed email
 * @param allowMultiple Whether multiple addresses are allowed.
 */
@Composable
fun EmailRecipientDialog(
    initialEmail: String = "",
    onConfirm: (email: String) -> Unit = {},
    allowMultiple: Boolean = false
) = AppTheme {
    // remember keeps the edited address across recompositions; a later change to initialEmail is
    // not picked up once the dialog is shown.
    val email = remember { mutableStateOf(initialEmail) }
    // Starts false and is set to true only by the cancel action, so the recipient can be edited
    // only after the user asks to change it; nothing in this dialog sets it back to false.
    val changeHidden = remember { mutableStateOf(false) }
    CustomDialog(
        title = stringResource(R.string.onboarding_email_success_dialog_title),
        message = stringResource(R.string.onboarding_email_success_text, email.value),
        confirmLabel = stringResource(R.string.action_ok),
        cancelLabel = if (changeHidden.value) "" else stringResource(R.string.action_change_recipient),
        onConfirm = { onConfirm(email.value) },
        onCancel = { changeHidden.value = true },
        onDismissRequest = { },
        enabled = AppUtils.isValidEmail(email.value, allowMultiple)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The input field appears once the user asked to change the recipient
            if (changeHidden.value) {
                TextField(
                    value = email.value,
                    modifier = Modifier.fillMaxWidth(),
                    isError = !AppUtils.isValidEmail(email.value, allowMultiple),
                    onValueChange = { newEmail -> email.value = newEmail }
                )
                // The hint about several addresses is shown only when the validator accepts more
                // than one address.
                if (allowMultiple) {
                    verticalSpace(8.dp)
                    Text(text = stringResource(id = R.string.email_input_tip_several_emails), fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * @param verticalButtons Stacks full-width buttons below each other instead of placing them in a row.
 */
@Composable
fun CustomDialog(
    title: String? = null,
    message: String? = null,
    confirmLabel: String? = null,
    onConfirm: () -> Unit = {},
    enabled: Boolean = true,
    isError: Boolean = false,
    cancelLabel: String? = null,
    icon: ImageVector? = null,
    onCancel: () -> Unit = {},
    onDismissRequest: () -> Unit = {},
    backgroundColor: Color = MaterialTheme.colorScheme.surface,
    verticalButtons: Boolean = false,
    content: @Composable () -> Unit = {},
) {
    // Wrapping the callback in a lambda means the dialog always runs the onDismissRequest passed
    // on the current composition.
    Dialog(onDismissRequest = { onDismissRequest() }) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentSize()
                .background(backgroundColor, RoundedCornerShape(16.dp))
                .padding(22.dp)
        ) {
            // Title, message, content and buttons are laid out top to bottom; title and message
            // each appear only when non-null.
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                if (title != null) {
                    Text(
                        text = title,
                        modifier = Modifier.padding(bottom = 16.dp),
                        color = if (isError) MaterialTheme.colorScheme.error else Color.Unspecified,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium
                    )
                }

                if (message != null) {
                    Text(
                        text = message,
                        modifier = Modifier.padding(bottom = 16.dp),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Medium
                    )
                }

                // weight with fill = false lets the content shrink and scroll when the dialog
                // would be taller than the window, while a short content keeps its natural height
                // and pushes nothing down.
                Box(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                ) {
                    content()
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Stacked mode gives both buttons full width and the same shape and text size; row
                // mode uses a text cancel button and a fixed 48dp confirm button.
                if (verticalButtons) {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // In both layouts, each button appears only when its label or icon is
                        // non-null.
                        if (icon != null) {
                            IconButton(onClick = onCancel) {
                                Icon(imageVector = icon, contentDescription = "Back", modifier = Modifier.size(32.dp))
                            }
                        }
                        if (cancelLabel != null) {
                            OutlinedButton(
                                onClick = onCancel,
                                modifier = Modifier.fillMaxWidth(),
                                enabled = enabled,
                                shape = RoundedCornerShape(8.dp),
                                border = BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
                            ) {
                                Text(
                                    text = cancelLabel,
                                    modifier = Modifier
                                        .padding(horizontal = 8.dp, vertical = 10.dp)
                                        .fillMaxWidth(),
                                    fontSize = 18.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                        // This spacer is added even when one or both buttons are left out.
                        verticalSpace(8.dp)
                        if (confirmLabel != null) {
                            Button(
                                onClick = { onConfirm() },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = enabled,
                                shape = RoundedCornerShape(8.dp)
                            ) {
                                Text(
                                    text = confirmLabel,
                                    modifier = Modifier
                                        .padding(horizontal = 8.dp, vertical = 10.dp)
                                        .fillMaxWidth(),
                                    fontSize = 18.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = if (cancelLabel == null) Arrangement.Center else Arrangement.SpaceBetween
                    ) {
                        if (icon != null) {
                            // The icon button shares onCancel with the cancel button, so both
                            // trigger the same callback.
                            IconButton(onClick = onCancel) {
                                Icon(imageVector = icon, contentDescription = "Back", modifier = Modifier.size(32.dp))
                            }
                        }
                        if (cancelLabel != null) {
                            TextButton(onClick = onCancel) {
                                Text(text = cancelLabel)
                            }
                        }
                        // The weighted spacer takes up the remaining width so the confirm button
                        // sits at the far end of the row.
                        Spacer(modifier = Modifier.weight(1f))
                        if (confirmLabel != null) {
                            Button(
                                onClick = { onConfirm() },
                                modifier = Modifier.height(48.dp),
                                enabled = enabled
                            ) {
                                Text(
                                    text = confirmLabel,
                                    modifier = Modifier.padding(horizontal = 8.dp),
                                    fontSize = 18.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * activity may be null; it is passed on unchanged to the event logger.
 */
private fun trackEmailFaqView(activity: Activity?, id: String) {
    val bundle = Bundle().apply {
        // The id is stored under a fixed key so that views of the same question are grouped in the
        // logged events.
        putString("email_faq_question_id", id)
    }
    ErrorReporter.logEvent(activity, "Viewed email FAQ question", bundle)
}
