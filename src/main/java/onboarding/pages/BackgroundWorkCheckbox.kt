package onboarding.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melterex.crookcatcher.R
import app.onboarding.components.labeledCheckbox

/**
 * Checkbox for the battery-optimization exemption; it never changes state itself and only reflects
 * the checked value passed in.
 */
internal class BackgroundWorkCheckbox(
    private val checked: Boolean,
    private val onUncheck: () -> Unit
) {
    @Composable
    fun renderCheckbox(scope: ColumnScope) {
        with(scope) {
            labeledCheckbox(
                checked = checked,
                onCheckedChange = {
                    if (!checked) {
                        onUncheck()
                    }
                },
                text = stringResource(R.string.onboarding_background_checkbox_bg_work)
            )
        }
    }
}
