package onboarding.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melterex.crookcatcher.R

/**
 * Runs inside a column, so the two texts stack; the bottom padding separates the denial notice
 * from the camera hint.
 */
val TertiaryCardContent: @Composable ColumnScope.() -> Unit = {
    Text(
        modifier = Modifier.padding(bottom = 16.dp),
        text = stringResource(R.string.permission_denied_too_many_times),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.bodyMedium
    )
    Text(
        text = stringResource(R.string.onboarding_missing_camera_access),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.bodyMedium
    )
}
