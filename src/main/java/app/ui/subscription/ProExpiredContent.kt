package app.ui.subscription

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Camera
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.theme.displayFontFamily
import com.melterex.crookcatcher.R

@Composable
fun ProExpiredContent(
    isLoading: Boolean,
    yearlyPrice: String?,
    monthlyPrice: String?,
    showButton: Boolean = false,
    subtitle: String? = null,
    onRenew: () -> Unit = {},
    onGradientClick: () -> Unit = {},
    onSubscribe: () -> Unit = {},
    onContinue: () -> Unit = {}
) {
    // The pricing block and whether the lower button renews or continues both depend on this flag.
    // Only the yearly price's presence is checked, so a monthly price alone shows no offer card.
    val hasYearlyPrice = yearlyPrice != null
    // rememberScrollState keeps the scroll position across recompositions, such as when isLoading
    // or the prices change.
    val scrollState = rememberScrollState()

    // The header stays fixed above the inner scrolling column, so the expiry notice stays visible
    // while the offer scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        // --- Header ---
        Spacer(modifier = Modifier.height(16.dp))

        // The icon and headline both use the error color to mark the expired state.
        Icon(
            imageVector = Icons.Filled.Error,
            contentDescription = "Error icon",
            modifier = Modifier.size(32.dp),
            tint = MaterialTheme.colorScheme.error
        )

        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = stringResource(id = R.string.your_subscription_has_expired),
            color = MaterialTheme.colorScheme.error,
            fontSize = 22.sp,
            fontFamily = displayFontFamily,
            lineHeight = 26.sp,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(8.dp))

        // --- Scrollable content ---
        Column(
            modifier = Modifier
                .verticalScroll(scrollState)
                .fillMaxWidth()
        ) {

            // While loading, the features, pricing and every button are replaced by the progress
            // bar. No callback can fire until isLoading turns false.
            if (isLoading) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                Text(
                    text = stringResource(R.string.don_t_lose_access_to_these_essential_features),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp)
                )

                // Order here is display order. Each pair is an icon and the string resource that
                // labels it, and the last entry stands in for all remaining features.
                val features = listOf(
                    Pair(Icons.Filled.Videocam, R.string.pro_feature_video),
                    Pair(Icons.Filled.Camera, R.string.pro_feature_rear_view_camera),
                    Pair(Icons.Filled.Warning, R.string.pro_feature_break_in),
                    Pair(Icons.Filled.DirectionsCar, R.string.pro_feature_drive),
                    Pair(Icons.Filled.MoreHoriz, R.string.much_more)              // More features
                )
                features.forEach { (icon, stringRes) ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 8.dp, end = 8.dp, bottom = 12.dp)
                    ) {
                        // With a null contentDescription, accessibility services skip the icon, so
                        // the text beside it is the only announced label.
                        Icon(
                            imageVector = icon,
                            contentDescription = null, // Text provides the label
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            text = stringResource(id = stringRes),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // --- Pricing section ---

                if (hasYearlyPrice) {
                    // Together with the 16dp spacer above, this gives 48dp of space before the
                    // offer headline, but only when the offer is shown.
                    Spacer(modifier = Modifier.height(32.dp))

                    // The font is scaled by 1.2 from bodyLarge, so it follows the theme's size.
                    // For example, a 16sp bodyLarge renders at 19.2sp.
                    Text(
                        text = stringResource(id = R.string.renew_now_to_get_50_off_for_a_year),
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge.copy(
                            fontSize = MaterialTheme.typography.bodyLarge.fontSize * 1.2f
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 16.dp)
                    )

                    // The Box wraps a single child, so the card lays out as if it were placed
                    // directly.
                    Box {
                        // The whole card is clickable and calls onRenew, the same callback as the
                        // lower button when a yearly price exists. Both entry points must
                        // therefore stay in step.
                        Card(
                            modifier = Modifier
                                .fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                            onClick = onRenew
                        ) {
                            Row(
                                modifier = Modifier.padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Both columns take weight 1f, so each gets half the row's width
                                // after padding. Long localized text wraps inside its half rather
                                // than pushing the prices off the card.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = stringResource(id = R.string.yearly_subscription),
                                        color = MaterialTheme.colorScheme.onSurface,
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.bodyLarge
                                    )
                                    Text(
                                        text = stringResource(id = R.string.save_50_the_first_year),
                                        color = MaterialTheme.colorScheme.onSurface,
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }

                                Column(
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(start = 12.dp),
                                    horizontalAlignment = Alignment.End
                                ) {
                                    // Previous price, struck through
                                    if (monthlyPrice != null) {
                                        Text(
                                            text = stringResource(R.string.PRICE_per_year, monthlyPrice),
                                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                                            fontWeight = FontWeight.Bold,
                                            fontFamily = displayFontFamily,
                                            style = MaterialTheme.typography.bodyMedium.copy(
                                                textDecoration = TextDecoration.LineThrough
                                            )
                                        )
                                    }

                                    // Current yearly price
                                    Text(
                                        text = stringResource(R.string.PRICE_per_year, yearlyPrice ?: ""),
                                        color = MaterialTheme.colorScheme.onSurface,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = displayFontFamily,
                                        style = MaterialTheme.typography.bodyLarge
                                    )
                                }
                            }
                        }
                    }

                    Text(
                        text = stringResource(id = R.string.limited_time_offer_only_available_now),
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .fillMaxWidth()
                    )
                }

                // This spacer applies whether or not the offer block was shown, so the buttons
                // always sit below a 32dp gap.
                Spacer(modifier = Modifier.height(32.dp))

                // This button appears only when the caller sets showButton. It defaults to false,
                // so callers that pass nothing get no extra button and onGradientClick is never
                // called.
                if (showButton) {
                    TextButton(onClick = onGradientClick) {
                        Text(stringResource(R.string.pro_feature_video))
                    }

                    Spacer(modifier = Modifier.height(8.dp))
                }

                // Renews when a discounted price is available, otherwise continues
                TextButton(onClick = if (hasYearlyPrice) onRenew else onContinue) {
                    Text(text = stringResource(id = R.string.yearly_subscription))
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Only this button spans the full width. contentColor is set here, but the Text
                // inside sets its own color, so the primary color is what shows.
                TextButton(
                    onClick = onSubscribe,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = Color.Transparent,
                        contentColor = Color.Black.copy(alpha = 0.5f)
                    )
                ) {
                    Text(
                        text = stringResource(id = R.string.your_subscription_has_expired),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }
}
