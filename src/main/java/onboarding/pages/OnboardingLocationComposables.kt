package onboarding.pages

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.onboarding.components.animatedScaler
import app.onboarding.components.tertiaryCard
import com.melterex.crookcatcher.R
import e3.s3_2
import h1.f0_2

/**
 * Holding these lambdas in an object keeps each one the same instance across recompositions,
 * instead of building a new lambda every time a page composes.
 */
object OnboardingLocationComposables {

    /**
     * The earth image starts at 130% of the height and grows to 140%, so it always overflows the
     * box and is clipped rather than showing its edges.
     */
    val heroSectionLambda: @Composable BoxScope.() -> Unit = {

        // Location drawing
        animatedScaler(
            modifier = Modifier.fillMaxHeight(),
            initialScaleFactor = 1.3f, // Start with 130% of the height
            targetScaleFactor = 1.40f, // Gradually grow to 140% of the height
            durationMills = 20000, // Animation duration 20 seconds
            easing = f0_2.f(),
            initialPosition = s3_2.a(0.5f, 0f), // Horizontally centred, at the top
            drawable = {
                Image(
                    painter = painterResource(R.drawable.ill_earth),
                    contentDescription = "Earth location",
                    modifier = Modifier.align(Alignment.TopEnd),
                )
            }
        )

    }

    /**
     * Both lines are bold body text, and only the first has bottom padding, which separates the
     * denial notice from the missing-access message.
     */
    val tertiaryCardLambda: @Composable ColumnScope.() -> Unit = {

        Text(
            text = stringResource(R.string.permission_denied_too_many_times),
            modifier =
            Modifier.padding(bottom = 16.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            text = stringResource(R.string.onboarding_missing_location_access),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyLarge
        )

    }

    /**
     * This reuses the card content lambda, so the dialog and any other user of tertiaryCardLambda
     * show the same text.
     */
    val locationDialogLambda: @Composable () -> Unit = {

        tertiaryCard(content = tertiaryCardLambda)

    }

    /**
     * This holds only the message text, with no card, title or padding, unlike the location
     * dialog, which wraps tertiaryCardLambda in a tertiary card.
     */
    val enableDialogMessageLambda: @Composable () -> Unit = {

        Text(text = stringResource(R.string.onboarding_enable_location_dialog_message))

    }

    /**
     * The dismiss callback does nothing, because in preview mode the content is only rendered and
     * never closed.
     */
    val previewDialogLambda: @Composable () -> Unit = {

        OnboardingLocationContent({}, isPreview = true)

    }

}
