package app.onboarding.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melterex.crookcatcher.R
import theme.AppFontFamily

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProOfferSelector(
    options: List<SubscriptionOffer>,
    selectedValue: String? = null,
    isSelectable: Boolean = true,
    isOnline: Boolean = true,
    showFreeTrialBadge: Boolean = false,
    showNoOffers: Boolean = false,
    onOptionSelected: (SubscriptionOffer?) -> Unit,
) {
    // Checks run in priority order: offline wins over everything, then an empty list with
    // showNoOffers, then an empty list alone. Each returns early so no offer rows or selection
    // state are created.
    if (!isOnline) {
        TertiaryCard(
            contentPadding = PaddingValues(16.dp),
            content = ProOfferSelectorComposables.noInternetOffersContent
        )
        return
    }

    if (options.isEmpty() && showNoOffers) {
        TertiaryCard(
            contentPadding = PaddingValues(16.dp),
            content = ProOfferSelectorComposables.noOffersFoundContent
        )
        return
    }

    // An empty list without showNoOffers shows the secure-payment card in place of an error.
    if (options.isEmpty()) {
        TertiaryCard(
            contentPadding = PaddingValues(16.dp),
            content = ProOfferSelectorComposables.securePaymentContent
        )
        return
    }

    // Saved across configuration changes, so the initial selectedValue is used only the first
    // time; later caller changes arrive through the LaunchedEffect below.
    var selectedOption by rememberSaveable { mutableStateOf<String?>(selectedValue) }

    // Follow selection changes coming from the caller and report the matching offer
    LaunchedEffect(key1 = selectedValue) {
        // Skips the callback when the caller's value already equals the local selection, so
        // echoing back a tap does not report the same offer twice.
        if (selectedValue != selectedOption) {
            selectedOption = selectedValue
            // Reports null when no offer has a matching value, including when selectedValue is
            // null, so the caller can clear its own selection.
            onOptionSelected(
                options.firstOrNull { it.value == selectedValue }
            )
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        options.forEach { option ->
            val isSelected = option.value == selectedOption
            val containerColor =
                if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface
            val priceTextColor =
                if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface

            val borderColor = if (isSelected) {
                // The selected card uses a 3dp, mostly transparent border, so it looks thicker
                // while the fill color carries the emphasis.
                Color.Transparent.copy(alpha = 0.15f)
            } else {
                MaterialTheme.colorScheme.outline
            }
            val borderWidth = if (isSelected) 3.dp else 1.dp

            Box {
                TertiaryCard(
                    onClick = {
                        if (isSelectable) {
                            selectedOption = option.value
                            onOptionSelected(option)
                        }
                    },
                    contentPadding = PaddingValues(0.dp),
                    containerColor = containerColor,
                    borderColor = borderColor,
                    borderWidth = borderWidth
                ) {
                    Row(
                        modifier = Modifier.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = if (isSelected) Icons.Rounded.CheckCircle else Icons.Outlined.Circle,
                            contentDescription = if (isSelected) "Selected" else "Not Selected",
                            modifier = Modifier.size(32.dp),
                            tint = priceTextColor
                        )
                        Column(
                            modifier = Modifier
                                .padding(start = 12.dp)
                                .weight(1f)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = option.title,
                                    modifier = Modifier.padding(0.dp),
                                    color = priceTextColor,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = AppFontFamily
                                )
                            }
                            // The 4dp gap appears only when the per-month line below is drawn, so
                            // cards without it keep their tight layout.
                            VerticalSpacer(
                                if (option.perMonth != null && option.monthly != null) 4.dp else 0.dp
                            )
                            FlowRow {
                                // Both perMonth and monthly must be present; the line prints
                                // monthly, shown as a secondary price under the title.
                                if (option.perMonth != null && option.monthly != null) {
                                    Text(
                                        text = stringResource(
                                            R.string.PRICE_per_month,
                                            option.monthly
                                        ),
                                        color = priceTextColor.copy(alpha = 0.6f),
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = AppFontFamily,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                            option.description?.let {
                                Text(
                                    text = it,
                                    color = priceTextColor.copy(alpha = 0.6f),
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = AppFontFamily,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                        when {
                            option.perMonth != null -> Text(
                                text = stringResource(R.string.PRICE_per_year, option.perMonth),
                                color = priceTextColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = AppFontFamily
                            )
                            option.monthly != null -> Text(
                                text = stringResource(R.string.PRICE_per_month, option.monthly),
                                color = priceTextColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = AppFontFamily
                            )
                            option.weekly != null -> Text(
                                text = stringResource(R.string.PRICE_per_week, option.weekly),
                                color = priceTextColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = AppFontFamily
                            )
                            option.price != null -> Text(
                                text = option.price,
                                color = priceTextColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = AppFontFamily
                            )
                        }
                    }
                }

                // Any non-null note shows the badge, but the note text itself is never displayed;
                // the label comes from string resources.
                option.note?.let {
                    // Badge overlapping the top edge of the card
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(end = 16.dp)
                            .offset(y = (-12).dp)
                            .height(24.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(brush = badgeBrush)
                    ) {
                        // The free-trial label applies only to the offer whose value is exactly
                        // "yearly"; every other badged offer shows the best-value label.
                        val noteText = if (showFreeTrialBadge && option.value == "yearly") {
                            stringResource(R.string._7_days_free)
                        } else {
                            stringResource(R.string.best_value)
                        }
                        Text(
                            text = noteText,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(horizontal = 16.dp),
                            color = Color.White.copy(alpha = 1f),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = AppFontFamily
                        )
                    }
                }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            IconWithContent(
                R.drawable.google_play_icon,
                content = ProOfferSelectorComposables.googlePlayIcon
            )
        }
    }
}
