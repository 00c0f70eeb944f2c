package onboarding.pages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melterex.crookcatcher.R
import app.onboarding.components.horizontalSpace

/**
 * Card shown when setup cannot succeed; the trial flag picks both the message and the button label
 * so the two always agree.
 */
@Composable
fun ColumnScope.DefeatCard(
    isTrial: Boolean,
    onClick: () -> Unit,
) {
        // Non-trial users see the refund message, which matches the refund label below.
        Text(
            text =
                stringResource(
                    if (isTrial) {
                        R.string.onboarding_error_defeat_cancel_trial_message
                    } else {
                        R.string.onboarding_error_defeat_refund_message
                    },
                ),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Despite its name this adds the gap below the message before the button.
        horizontalSpace(8.dp)
        // Align(Alignment.End) needs the ColumnScope receiver and puts the button at the trailing
        // edge. With the button's 16dp top padding, the gap under the message is 8 + 16 = 24dp.
        Box(modifier = Modifier.align(Alignment.End)) {
            // The same trial flag goes to the label so the button text matches the message above
            // it.
            Button(
                onClick = onClick,
                modifier = Modifier.padding(top = 16.dp),
                colors = ButtonDefaults.filledTonalButtonColors(),
                content = { DefeatButtonLabel(isTrial) },
            )
        }
}
