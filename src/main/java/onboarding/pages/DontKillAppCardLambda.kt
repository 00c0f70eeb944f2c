package onboarding.pages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.app.onboarding.components.filledGreyButton
import com.melterex.crookcatcher.app.onboarding.components.iconWith

/**
 * Card body offering the keep-app-running help action; the caller supplies the click handler.
 */
class DontKillAppCardLambda(
    private val onClick: () -> Unit,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun ColumnScope.invoke() {
    // Secondary icon style, which sets this card apart from the pattern issue card.
    iconWith(
        imageVector = Icons.Filled.Info,
        verticalAlignment = Alignment.Top,
        style = CardIconStyle.Secondary,
    )
    // Aligns the button to the end of the surrounding column.
    Box(modifier = Modifier.align(Alignment.End)) {
        filledGreyButton(
            onClick = onClick,
            label = stringResource(id = R.string.help_dontkillmyapp_btn),
        )
    }
    }
}
