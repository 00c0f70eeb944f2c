package onboarding.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melterex.crookcatcher.R
import app.onboarding.components.labeledCheckbox

/**
 * Checkbox for manufacturer auto-start; its checked value comes from the caller and is never
 * toggled here.
 */
internal class AutoStartCheckbox(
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
                text = stringResource(R.string.onboarding_background_checkbox_autostart)
            )
        }
    }
}
