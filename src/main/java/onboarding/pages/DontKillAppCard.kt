package onboarding.pages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.melterex.crookcatcher.R
import app.onboarding.components.filledGreyButton
import app.onboarding.components.iconWith

/**
 * Card body offering the keep-app-running help action; the caller supplies the click handler.
 */
@Composable
fun ColumnScope.DontKillAppCard(
    onClick: () -> Unit,
) {
    // Secondary icon style, which sets this card apart from the pattern issue card.
    iconWith(
        imageVector = Icons.Filled.Info,
        verticalAlignment = Alignment.Top,
        style = CardIconStyle.Secondary,
    ) {
        // The text is the icon's content, so it sits beside the info icon, top-aligned with it.
        Text(text = stringResource(R.string.help_dontkillmyapp_content_new), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
    }
    // Aligns the button to the end of the surrounding column.
    Box(modifier = Modifier.align(Alignment.End)) {
        // The click is left to the caller, so this card only draws and runs no action of its own.
        filledGreyButton(
            onClick = onClick,
            label = stringResource(id = R.string.help_dontkillmyapp_btn),
        )
    }
}
