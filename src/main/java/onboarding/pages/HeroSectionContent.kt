package onboarding.pages

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.TransformOrigin
import app.onboarding.components.scaler

/**
 * Scales the illustration to 150% around the top-right corner, so it grows leftward and downward
 * from there.
 */
val HeroSectionContent: @Composable BoxScope.() -> Unit = {
    scaler(
        scale = 1.5f,
        originMultiplier = TransformOrigin(1f, 0f),
        content = EmailIllustrationContent(this)
    )
}
