package onboarding.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.melterex.crookcatcher.R
import app.onboarding.components.SurveyOption

/**
 * Composable lambdas used by the welcome onboarding page.
 */
object WelcomePageComposables {

    /**
     * Receiver scope is RowScope, so this content is meant for a Row-based slot such as a button
     * body.
     */
    val termsButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.terms_acceptance),
            color = MaterialTheme.colorScheme.primary,
            textAlign = TextAlign.Center,
        )
    }

    /**
     * Every callback is a no-op and the last argument is null, so this renders the welcome content
     * without reacting to any input.
     */
    val welcomeContent: @Composable () -> Unit = {
        OnboardingPageWelcomeContent(
            { _: SurveyOption? -> },
            {},
            { _: String -> },
            null,
        )
    }
}
