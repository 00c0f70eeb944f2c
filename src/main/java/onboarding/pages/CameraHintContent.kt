package onboarding.pages

import app.onboarding.components.TertiaryCard
import androidx.compose.runtime.Composable

/**
 * Reads the shared card content so every hint renders the same text.
 */
val CameraHintContent: @Composable () -> Unit = {
    TertiaryCard(content = OnboardingCameraComposables.tertiaryCardContent)
}
