package onboarding.pages

import android.app.Activity
import androidx.compose.runtime.MutableState
import onboarding.OnboardingFragment
import com.melterex.crookcatcher.utilities.AppUtils
import com.melterex.crookcatcher.utilities.ErrorReporter
import java.io.File
import kotlinx.coroutines.delay

class PictureUnlockWaiter(
    private val activity: Activity,
    private val pageNavigationContext: OnboardingFragment.PageNavigationContext,
    private val pictureFilesState: MutableState<Collection<File>>,
    private val pageState: MutableState<PageState>,
) {
    suspend operator fun invoke() {
        // Polls once a second, so the first check happens only after a full second and the page
        // fails after about ten seconds with no photo found.
        repeat(10) { // Try for 10 seconds
            delay(1000)
            pictureFilesState.value = AppUtils().getPhotoFiles(activity).map { File(it) }
            // Any photo file counts as success; the state keeps the latest list even when it stays
            // empty.
            if (pictureFilesState.value.isNotEmpty()) {
                ErrorReporter.log(activity, "setup_test_success_auto_continue")
                // Continue onboarding automatically
                pageNavigationContext.finishOnboarding()
                return
            }
        }
        // Reached only when all ten polls found no photo files.
        pageState.value = PageState.FAILURE
        ErrorReporter.log(activity, "Setup Test Result: FAILED_UNLOCK_NO_PICTURE")
    }
}
