package onboarding.pages

import androidx.compose.runtime.Composable

/**
 * Shows the email buttons disabled, with click handlers that do nothing.
 */
val ButtonsContent: @Composable () -> Unit = {
    OnboardingPageEmailContent(
        gmailUsed = false,
        onBtnPrimary = { ignorePrimaryClick() },
        onBtnSecondary = { ignoreSecondaryClick() }
    )
}

private fun ignorePrimaryClick() {
}

private fun ignoreSecondaryClick() {
}
