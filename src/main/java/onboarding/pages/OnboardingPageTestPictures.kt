package onboarding.pages

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.onboarding.components.PrimaryButton
import app.onboarding.components.TertiaryCard
import app.onboarding.components.verticalSpace
import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.utilities.AppUtils
import java.io.File
import onboarding.OnboardingFragment
import onboarding.OnboardingViewModel

/** START explains the test, WAITING waits for the photo of a failed unlock, FAILURE got none. */
enum class PageState { START, WAITING, FAILURE }

/**
 * The last page: the user locks the phone and fails to unlock it; the photo that the app takes of
 * them ends the onboarding, and with no photo the page tells what can stop it.
 */
@Composable
fun OnboardingPageTestPictures(
    viewModel: OnboardingViewModel,
    navContext: OnboardingFragment.PageNavigationContext,
    activity: Activity
) {
    // remember keeps the page state across recompositions only; it is not saved, so leaving the
    // composition starts the page again at START.
    val pageState = remember { mutableStateOf(PageState.START) }
    // Given to the waiter as shared state together with pageState; this page never reads it
    // itself.
    val pictureFiles = remember { mutableStateOf<Collection<File>>(emptyList()) }
    // With no known lock type the pattern type is assumed, so the pattern help card still shows on
    // failure.
    val lockType = viewModel.LockSettings().getLockType() ?: "LOCK_TYPE_PATTERN"

    when (pageState.value) {
        PageState.START -> StartTestPage(
            onStartTestClick = { pageState.value = PageState.WAITING },
            lockType = lockType
        )

        PageState.WAITING -> {
            LoadingPage()
            // The Unit key starts the effect once on entering WAITING. Leaving WAITING cancels it,
            // and each new entry from START starts a fresh waiter.
            LaunchedEffect(Unit) {
                // The waiter gets pageState, which is how this page can leave WAITING. The waiter
                // is built and called in one step.
                PictureUnlockWaiter(activity, navContext, pictureFiles, pageState)()
            }
        }

        // Test again returns to START, not WAITING, so the instructions are shown again before the
        // next attempt.
        PageState.FAILURE -> TestDefeatPage(
            lockType = lockType,
            onTestAgainClick = { pageState.value = PageState.START },
            onPatternHelpClick = { AppUtils.openFaqPage(activity) },
            onDontKillAppClick = { AppUtils.openUrl(activity, "https://dontkillmyapp.com") }
        )
    }
}

@Composable
fun LoadingPage() {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator()
        verticalSpace(24.dp)
        Text(
            text = stringResource(R.string.onboarding_test_picture_waiting),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

@Composable
fun StartTestPage(onStartTestClick: () -> Unit, lockType: String) {
    TestPage(
        emoji = "\uD83D\uDCF8",
        title = stringResource(R.string.onboarding_test_picture_title),
        button = stringResource(R.string.onboarding_test_picture_start),
        onClick = onStartTestClick
    ) {
        // StartTestCard is a class, so it is built first and then called like a lambda.
        StartTestCard(lockType)()
    }
}

@Composable
fun TestDefeatPage(lockType: String, onTestAgainClick: () -> Unit, onPatternHelpClick: () -> Unit, onDontKillAppClick: () -> Unit) {
    TestPage(
        emoji = "\uD83D\uDE15",
        title = stringResource(R.string.onboarding_test_picture_failed),
        button = stringResource(R.string.onboarding_test_picture_again),
        onClick = onTestAgainClick
    ) {
        // Only the exact string "LOCK_TYPE_PATTERN" shows the pattern card. That is also the
        // fallback used when the lock type is unknown.
        if (lockType == "LOCK_TYPE_PATTERN") {
            TertiaryCard { PatternIssueCard(onPatternHelpClick) }
            verticalSpace(8.dp)
        }
        TertiaryCard { DontKillAppCard(onDontKillAppClick) }
    }
}

@Composable
private fun TestPage(emoji: String, title: String, button: String, onClick: () -> Unit, content: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxSize()) {
        // weight(1f) gives this column all the height left after the button, so long content
        // scrolls and the button stays at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            Text(text = emoji, fontSize = 56.sp, modifier = Modifier.padding(bottom = 16.dp))
            Text(text = title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            verticalSpace(24.dp)
            content()
        }
        PrimaryButton(onClick = onClick, text = button)
    }
}
