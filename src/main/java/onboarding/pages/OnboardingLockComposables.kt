package onboarding.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melterex.crookcatcher.R
import app.onboarding.components.SurveyOption

/**
 * Renders the lock page with fixed inputs, independent of any view model.
 */
internal object OnboardingLockComposables {
    val contentComposable: @Composable () -> Unit = {
        OnboardingPageLockContent(
            ::onLockSelected,
            ::onLockSettings,
            showSurvey = true,
            selectedId = "LOCK_TYPE_PATTERN",
        )
    }

    /**
     * Both callbacks have empty bodies, so selecting a lock or opening the lock settings changes
     * nothing.
     */
    private fun onLockSelected(selectedLockOption: SurveyOption?) {}

    private fun onLockSettings() {}

    /**
     * Button label only; the button's action is supplied by the caller.
     */
    val buttonTextComposable: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.missing_lock_btn_text))
    }

}
