package onboarding.pages

import androidx.compose.runtime.Composable
import app.onboarding.components.TertiaryCard

/**
 * Implements the composable function type, so StartTestCard(lockType)() renders the card.
 */
class StartTestCard(
    private val lockType: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
    // Wraps the lock-type message in a tertiary card.
    TertiaryCard { ReadyMessage(lockType) }
    }
}
