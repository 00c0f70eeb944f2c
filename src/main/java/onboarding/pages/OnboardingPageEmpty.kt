package onboarding.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.onboarding.components.PrimaryButton
import onboarding.OnboardingFragment
import onboarding.OnboardingViewModel

/**
 * Both buttons advance to the next page, so Skip behaves the same as Next here; the view model is
 * accepted but not read.
 */
@Composable
fun OnboardingPageEmpty(viewModel: OnboardingViewModel, navContext: OnboardingFragment.PageNavigationContext) {
    OnboardingPageEmptyContent(
        onBtnPrimary = navContext.nextPage,
        onBtnSecondary = navContext.nextPage
    )
}

/**
 * Stateless layout, so it can be previewed or tested by passing plain lambdas.
 */
@Composable
fun OnboardingPageEmptyContent(onBtnPrimary: () -> Unit, onBtnSecondary: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // Weight 1 makes this box take all height left over after the buttons, pinning the buttons
        // to the bottom.
        Box(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                modifier = Modifier.align(Alignment.Center),
                text = "Page",
                style = MaterialTheme.typography.headlineSmall
            )
        }

        // Bottom buttons
        PrimaryButton(
            onClick = onBtnPrimary,
            text = "Next",
            secondaryOnClick = onBtnSecondary,
            secondaryText = "Skip"
        )
    }
}
