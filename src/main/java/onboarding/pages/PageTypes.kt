package onboarding.pages

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/** How a card's icon is drawn: in the primary colour, or dimmed. */
enum class CardIconStyle { Primary, Secondary }

/** Pictures that a page's hero section can show in place of its own content. */
enum class OnboardingIllustration(val content: @Composable BoxScope.() -> Unit) {
    /**
     * Each entry holds the shared lambda from OnboardingEmailComposables, so every use draws the
     * same instance.
     */
    Email(OnboardingEmailComposables.heroSectionContent),
}
