package app.onboarding.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.melterex.crookcatcher.R

// Composable lambdas used by the shared onboarding widgets and their previews.

object WidgetsComposables {

    /**
     * The auto-mirrored arrow flips in right-to-left layouts; the content description lets screen
     * readers announce it as the back action.
     */
    val backArrowIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.action_back),
        )
    }

    // Back arrow icon shown inside a scrim.
    val backArrowScrim: @Composable () -> Unit = {
        scrim(0.3f, content = backArrowIcon)
    }

    /**
     * RowScope receiver matches a button content slot, so the label can be passed directly as
     * button content.
     */
    val skipButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.action_skip),
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Preview of skipButton as a sub step.
     */
    val skipButtonPreview: @Composable () -> Unit = {
        skipButton(isSubStep = true)
    }

    /**
     * Preview of trialOverviewCard for a yearly plan.
     */
    val trialOverviewCardPreview: @Composable () -> Unit = {
        trialOverviewCard(isYearly = true, displayPrice = "9.99 eur")
    }

    // Content that renders nothing for the given text.
    val emptyStringContent: @Composable (String) -> Unit = {}
}
