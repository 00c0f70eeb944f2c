package onboarding.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.melterex.crookcatcher.R
import app.onboarding.components.parseStyledTextWithDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme

/**
 * Card body for the test-ready step, choosing the instruction text from the lock type string,
 * which must match one of these exact constants.
 */
@Composable
fun ColumnScope.ReadyMessage(
    lockType: String,
) {
    // An unrecognised lock type gives an empty message, so the card still renders but shows no
    // text.
    val readyMessage =
                        when (lockType) {
                            "LOCK_TYPE_PIN" ->
                                stringResource(R.string.onboarding_test_picture_ready_pin)
                            "LOCK_TYPE_PASSWORD" ->
                                stringResource(R.string.onboarding_test_picture_ready_password)
                            "LOCK_TYPE_PATTERN" ->
                                stringResource(R.string.onboarding_test_picture_ready_pattern)
                            else -> ""
                        }
                    // The chosen resource string is passed through the styled-text parser, so it
                    // may carry inline styling markup.
                    Text(
                        text = readyMessage.parseStyledTextWithDefaults(),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge,
                    )
}
