package onboarding.pages

import androidx.compose.runtime.Composable

/**
 * Preview of the camera page with the hint hidden and the primary button doing nothing.
 */
val CameraDoneContent: @Composable () -> Unit = {
    OnboardingPageCameraContent(
        onBtnPrimary = {},
        wasDenied = false
    )
}
