package onboarding.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melterex.crookcatcher.R

/**
 * Button label for the defeat card: trial users see a cancel-trial label, everyone else a refund
 * label.
 */
@Composable
fun RowScope.DefeatButtonLabel(
    isTrial: Boolean,
) {
        // The RowScope receiver limits this to row content, such as the content slot of the card's
        // Button.
        Text(
            text =
                stringResource(
                    if (isTrial) {
                        // Must stay paired with the cancel-trial message in the defeat card.
                        R.string.onboarding_error_defeat_cancel_trial_btn
                    } else {
                        // Every user who is not on a trial gets the refund label.
                        R.string.onboarding_error_defeat_refund_btn
                    },
                ),
        )
}
