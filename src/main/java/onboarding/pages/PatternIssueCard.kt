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
 * Card body offering a pattern-lock help action; the caller supplies what the button does.
 */
@Composable
fun ColumnScope.PatternIssueCard(
    onClick: () -> Unit,
) {
    // Uses the primary icon style, unlike the secondary style on the keep-alive card.
    iconWith(
        imageVector = Icons.Filled.Info,
        verticalAlignment = Alignment.Top,
        style = CardIconStyle.Primary,
    ) {
        // Same string resource as patternIssueText in OnboardingTestPicturesComposables; keep the
        // two in step.
        Text(text = stringResource(R.string.issues_card_pattern_new), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
    }
    // The box lets the button align to the end of the surrounding column.
    Box(modifier = Modifier.align(Alignment.End)) {
        // The button does whatever the caller passes; the test page passes an action that opens
        // the FAQ page.
        filledGreyButton(
            onClick = onClick,
            label = stringResource(id = R.string.issues_card_pattern_btn),
        )
    }
}
