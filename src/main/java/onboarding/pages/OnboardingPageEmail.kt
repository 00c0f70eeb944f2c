package onboarding.pages

import android.app.Activity
import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.onboarding.components.CustomDialog
import app.onboarding.components.DialogEmailFaq
import app.onboarding.components.EmailRecipientDialog
import app.onboarding.components.NoNetworkDialog
import app.onboarding.components.OnboardingContentSection
import app.onboarding.components.OnboardingCopy
import app.onboarding.components.OnboardingFeatureEnabled
import app.onboarding.components.OnboardingHeroSection
import app.onboarding.components.PrimaryButton
import app.onboarding.components.ProgressDialog
import app.onboarding.components.verticalSpace
import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.utilities.AppUtils
import com.melterex.crookcatcher.utilities.ErrorReporter
import app.data2.GoogleAuthHelper
import onboarding.OnboardingFragment
import onboarding.OnboardingViewModel

@Composable
fun OnboardingPageEmailContent(
    onBtnPrimary: () -> Unit,
    onBtnSecondary: () -> Unit,
    gmailUsed: Boolean
) {
    Box {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.weight(1f)) {
                OnboardingHeroSection(
                    MaterialTheme.colorScheme.primary,
                    2.dp,
                    Color.Black.copy(alpha = 0.12f),
                    illustration = OnboardingIllustration.Email,
                )
            }

            OnboardingContentSection {
                OnboardingCopy(
                    stringResource(R.string.onboarding_email_title),
                    stringResource(R.string.onboarding_email_subtitle),
                )

                if (gmailUsed) {
                    verticalSpace(16.dp)
                    OnboardingFeatureEnabled(
                        message = stringResource(R.string.email_enabled),
                    )
                }
            }

            // Once Gmail is authorized the skip action is dropped, since a null secondary text is
            // passed and the primary button becomes a plain next.
            val btnPrimaryText = if (gmailUsed)
                stringResource(R.string.action_next) else stringResource(R.string.enable_alert_emails)
            val btnSecondaryText = if (gmailUsed)
                null else stringResource(R.string.action_skip)

            PrimaryButton(
                text = btnPrimaryText,
                onClick = onBtnPrimary,
                secondaryText = btnSecondaryText,
                secondaryOnClick = onBtnSecondary,
            )
        }
    }
}

@Composable
fun OnboardingPageEmail(
    viewModel: OnboardingViewModel,
    navContext: OnboardingFragment.PageNavigationContext,
    activity: Activity,
    authHelper: GoogleAuthHelper
) {
    // Held in rememberSaveable so the result survives recreation; it starts as NOT_INITIALIZED
    // until authHelper reports one, and only AUTHORIZED counts as Gmail being in use.
    var authResult by rememberSaveable { mutableStateOf(GoogleAuthHelper.AuthState.NOT_INITIALIZED) }
    // Exactly one dialog shows at a time; every flow step moves by replacing this value, and NONE
    // shows nothing.
    var dialogState by rememberSaveable { mutableStateOf(DialogState.NONE) }
    var email: String? by rememberSaveable { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the result callback is registered once when the page enters composition,
    // not on every recomposition. A LOADING restored after recreation is dropped: the authorize
    // callback went with the old page and would never close it.
    LaunchedEffect(Unit) {
        if (dialogState == DialogState.LOADING) dialogState = DialogState.NONE
        authHelper.checkAccess { result ->
            authResult = result
        }
    }

    // Once authorized, the primary button only advances; otherwise it starts the dialog flow, and
    // without a connection it stops at the no-network dialog.
    val onBtnPrimary: () -> Unit = {
        if (authResult == GoogleAuthHelper.AuthState.AUTHORIZED) {
            navContext.nextPage()
        } else {
            if (AppUtils.isNetworkConnected(activity)) {
                dialogState = DialogState.GMAIL_USE
            } else {
                dialogState = DialogState.NO_NETWORK
            }
        }
    }

    // Skipping the email setup moves straight on to the next page
    OnboardingPageEmailContent(
        onBtnPrimary = onBtnPrimary,
        onBtnSecondary = navContext.nextPage,
        gmailUsed = authResult == GoogleAuthHelper.AuthState.AUTHORIZED
    )

    when (dialogState) {
        DialogState.NONE -> {}

        // Closing the FAQ goes back to account selection rather than to NONE, so reading it does
        // not leave the flow.
        DialogState.FAQ -> DialogEmailFaq(activity, onDismissRequest = {
            dialogState = DialogState.SELECT_ACCOUNT
        })

        DialogState.GMAIL_USE ->
            CustomDialog(
                message = stringResource(R.string.onboarding_email_dialog_gmail_use),
                confirmLabel = stringResource(R.string.action_next),
                onConfirm = {
                    dialogState = DialogState.SELECT_ACCOUNT
                },
                onCancel = {
                    dialogState = DialogState.NONE
                }
            )

        // Dismissing this dialog, as opposed to cancelling it, opens the FAQ; confirming shows the
        // loading dialog until authorize calls back.
        DialogState.SELECT_ACCOUNT ->
            CustomDialog(
                icon = Icons.Default.Email,
                message = stringResource(R.string.onboarding_email_dialog_select_account),
                confirmLabel = stringResource(R.string.action_next),
                onConfirm = {
                    dialogState = DialogState.NONE
                    dialogState = DialogState.LOADING
                    authHelper.authorize { result, account ->
                        val gmailAddress = account as String?
                        dialogState = DialogState.NONE
                        authResult = result
                        // Any result other than AUTHORIZED only clears the loading dialog and
                        // leaves the page as it was, with the enable button still shown.
                        if (authResult == GoogleAuthHelper.AuthState.AUTHORIZED) {
                            // An authorized result with no address is treated as a failure:
                            // nothing is written to preferences, and authResult is forced to ERROR
                            // so the page does not report Gmail as enabled.
                            gmailAddress?.let {
                                viewModel.PreferencesEditor().putEmail(gmailAddress)
                                viewModel.PreferencesEditor().putFlag(true)
                                viewModel.PreferencesEditor().putTimestamp(System.currentTimeMillis())
                                // The signed-in address is stored as the recipient up front, so a
                                // recipient exists even before the user confirms the RECIPIENT
                                // dialog; that dialog then overwrites it.
                                viewModel.PreferencesEditor()
                                    .putRecipient(gmailAddress)
                                email = gmailAddress
                                // Keeping the address in email lets the recipient dialog start
                                // with it filled in, including after recreation.
                                dialogState = DialogState.RECIPIENT
                            } ?: run {
                                ErrorReporter.logException(Exception("Gmail Authorization failed: Gmail is null"))
                                Log.w("Robin", "Gmail Authorization failed: Gmail is null")
                                dialogState = DialogState.ERROR
                                authResult = GoogleAuthHelper.AuthState.ERROR
                            }
                        }
                    }
                },
                onCancel = {
                    dialogState = DialogState.NONE
                },
                onDismissRequest = {
                    dialogState = DialogState.FAQ
                }
            )

        // The empty cancel handler keeps the progress dialog up until the authorize callback
        // replaces it, or until a recreated page drops it.
        DialogState.LOADING ->
            ProgressDialog(onDismissRequest = {})

        // The dialog can't be cancelled, so the flow only leaves this step through confirm, which
        // saves the chosen recipient.
        DialogState.RECIPIENT ->
            EmailRecipientDialog (
                initialEmail = email ?: "email@gmail.com",
                onConfirm = { recipientEmail ->
                    viewModel.PreferencesEditor().putRecipient(recipientEmail)
                    dialogState = DialogState.NONE
                },
            )

        DialogState.ERROR ->
            CustomDialog(
                message = stringResource(R.string.something_went_wrong),
                confirmLabel = stringResource(R.string.action_ok),
                onConfirm = {
                    dialogState = DialogState.NONE
                },
                onCancel = {
                    dialogState = DialogState.NONE
                }
            )

        DialogState.NO_NETWORK ->
            NoNetworkDialog(onDismissRequest = {
                dialogState = DialogState.NONE
            })
    }
}

/** The step of the e-mail set-up that shows its dialog; NONE shows none. */
enum class DialogState { NONE, GMAIL_USE, SELECT_ACCOUNT, FAQ, LOADING, RECIPIENT, ERROR, NO_NETWORK }
