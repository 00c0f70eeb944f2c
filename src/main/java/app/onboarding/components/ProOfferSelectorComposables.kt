package app.onboarding.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melterex.crookcatcher.R

// Composable lambdas used by ProOfferSelector: the card contents for the
// no-internet, loading and no-offers states, the secure payment note and the
// preview content with sample offers.

object ProOfferSelectorComposables {
    /**
     * Held as a ColumnScope lambda so the selector card can drop it into its Column as-is; full
     * width plus centred text keeps the message centred across the card.
     */
    val noInternetOffersContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = stringResource(R.string.no_internet_offers_message),
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }

    /**
     * Shown while offers are still loading; the padded full-width Box keeps the spinner centred
     * with some space around it in the card column.
     */
    val loadingOffersContent: @Composable ColumnScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Uses the theme's primary colour, so the spinner follows the current colour scheme
            // without a colour of its own.
            CircularProgressIndicator(
                color = MaterialTheme.colorScheme.primary,
                strokeWidth = 4.dp,
            )
        }
    }

    /**
     * Shown when loading finished but the list of offers came back empty, with the same style as
     * the no-internet message so both states look alike.
     */
    val noOffersFoundContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = stringResource(R.string.no_offers_found),
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }

    /**
     * Plain lambda with no scope receiver, so it can be placed outside the offer card's Column.
     */
    val securePaymentNote: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.secure_payment_cancel_anytime),
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * Preview of ProOfferSelectorContent with sample pricing data.
     * Shows a yearly, a weekly and a monthly offer.
     */
    val proOfferSelectorContentPreview: @Composable () -> Unit = {
        val mockPricingMap = listOf(
            ProOffer(
                id = "yearly",
                durationPreference = "Yearly",
                pricePerMonth = "$0.83",
                displayPrice = "$9.99",
                strikethroughDisplayPrice = "$17.99",
                savePercent = "45",
                productDetails = null,
            ),
            ProOffer(
                id = "weekly",
                durationPreference = "Weekly",
                freeTrialLabel = "$1.99",
                productDetails = null,
            ),
            ProOffer(
                id = "monthly_sub_1",
                durationPreference = "Monthly",
                pricePerMonth = "$1.99",
                productDetails = null,
            ),
        )

        ProOfferSelectorContent(
            freeTrialPricingMap = mockPricingMap,
            selectedOffer = "yearly",
            isOnline = true,
            onOfferSelected = {},
        )
    }
}
