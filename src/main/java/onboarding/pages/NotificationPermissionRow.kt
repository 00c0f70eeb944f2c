package onboarding.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melterex.crookcatcher.R
import app.onboarding.components.labeledCheckbox

/**
 * Row pairing the notification checkbox with an info button; checked reflects the granted value
 * from the caller, not the user's tap.
 */
internal class NotificationPermissionRow(
    private val granted: Boolean,
    private val onRequest: () -> Unit,
    private val onShowExplanation: () -> Unit,
) {
    @Composable
    fun renderRow(scope: ColumnScope) {
        with(scope) {
            Row(
                modifier = Modifier.padding(end = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                labeledCheckbox(
                    checked = granted,
                    onCheckedChange = {
                        if (!granted) {
                            onRequest()
                        }
                    },
                    text = stringResource(R.string.notification_permission),
                    modifier = Modifier.weight(1f)
                )
                // Opens the explanation independently of the grant state, so it remains available
                // after permission is given.
                IconButton(onClick = onShowExplanation) {
                    Icon(
                        painter = painterResource(id = R.drawable.information),
                        contentDescription = "",
                    )
                }
            }
        }
    }
}
