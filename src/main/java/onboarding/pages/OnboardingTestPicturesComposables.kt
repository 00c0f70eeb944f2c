package onboarding.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melterex.crookcatcher.R

/**
 * Static composable lambdas used by the onboarding test-pictures page.
 */
internal object OnboardingTestPicturesComposables {

    /**
     * Held as a single object-level value, so every composition reuses the same lambda instance.
     * The spinner is a faint 5% black ring, 248 dp tall, centred within the parent column.
     */
    val heroSection: @Composable ColumnScope.() -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.height(248.dp).align(Alignment.CenterHorizontally),
            color = Color.Black.copy(alpha = 0.05f),
            strokeWidth = 12.dp,
        )
    }

    /**
     * Both text lambdas share bold bodyMedium styling and differ only in the string resource.
     */
    val patternIssueText: @Composable () -> Unit = @Composable {
        // Same string resource as the text in PatternIssueCard; change both together.
        Text(
            text = stringResource(R.string.issues_card_pattern_new),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    val dontKillMyAppText: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.help_dontkillmyapp_content_new),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * Held as a value so callers that need a composable lambda can pass LoadingPage without
     * building a new one.
     */
    val loadingPage: @Composable () -> Unit = @Composable { LoadingPage() }

    /**
     * A fixed sample: pattern lock type, no background unlock, and a click handler that does
     * nothing.
     */
    val startTestPage: @Composable () -> Unit = @Composable {
        StartTestPage(
            onStartTestClick = {},
            lockType = "LOCK_TYPE_PATTERN",
            backgroundUnlockAvailable = false,
        )
    }

    val successPage: @Composable () -> Unit = @Composable {
        // An empty code list shows the success page with no detected entries.
        TestResultSuccessPage(
            onNextClicked = {},
            detectedGenderPackageCodes = emptyList(),
        )
    }

    /**
     * Uses the pattern lock type, the same value the test page falls back to when none is known.
     */
    val noUnlockPage: @Composable () -> Unit = @Composable {
        TestNoUnlockPage(lockType = "LOCK_TYPE_PATTERN")
    }

    /**
     * Pattern lock with the two-camera warning switched on.
     */
    val cameraErrorPage: @Composable () -> Unit = @Composable {
        TestCameraErrorPage(
            lockType = "LOCK_TYPE_PATTERN",
            twoCamerasWarning = true,
        )
    }

    /**
     * Only the click handler is given; every other argument keeps its default.
     */
    val defeatPage: @Composable () -> Unit = @Composable {
        // Without a lock type argument, whether the pattern card shows depends on the default in
        // the called function.
        TestDefeatPage(
            onTestAgainClick = {},
        )
    }

    /**
     * Same page as above, but with background unlock available and manual mode on.
     */
    val defeatPageManual: @Composable () -> Unit = @Composable {
        TestDefeatPage(
            onTestAgainClick = {},
            backgroundUnlockAvailable = true,
            manualMode = true,
        )
    }
}
