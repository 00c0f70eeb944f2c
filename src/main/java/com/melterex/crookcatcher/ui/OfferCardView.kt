package com.melterex.crookcatcher.ui

import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import com.melterex.crookcatcher.MainActivity
import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.utilities.DeviceUtils
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.ui.revenuecatui.extensions.isMonthly
import com.revenuecat.purchases.ui.revenuecatui.extensions.isSubscription

/**
 * Card showing one purchasable package, with its price, an optional secondary price line and a
 * click action. Built entirely in init, so it is not inflatable from XML despite the attrs
 * parameters.
 */
class OfferCardView(
    private val mainActivity: MainActivity,
    revPackage: Package,
    title: String,
    subtitle: String,
    subPrice: String = "",
    style: CardStyle = CardStyle.DARK,
    private val clickAction: (() -> Unit)? = null,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(mainActivity, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(mainActivity).inflate(R.layout.component_offer_card, this, true)

        val layout = findViewById<MaterialCardView>(R.id.cardLayout)

        var price = revPackage.product.price.formatted
        var pricePerMonth: String? = null

        if (revPackage.isSubscription()) {
            // Any non-monthly subscription period is labelled with the yearly string, not only
            // yearly ones.
            if (!revPackage.isMonthly()) {
                price = mainActivity.getString(R.string.fs_price_yearly, price)
                pricePerMonth = "(" + mainActivity.getString(
                    R.string.fs_price_per_month,
                    revPackage.product.formattedPricePerMonth()
                ) + ")"
            } else {
                price = mainActivity.getString(R.string.fs_price_per_month, price)
            }
        }

        findViewById<TextView>(R.id.titleLabel).text = title
        findViewById<TextView>(R.id.descriptionLabel).text = subtitle
        findViewById<TextView>(R.id.priceLabel).text = price
        // Subscriptions that aren't monthly show their per-month equivalent here and subPrice is
        // ignored; everything else falls back to subPrice, which may be empty.
        findViewById<TextView>(R.id.creditLabel).text = pricePerMonth ?: subPrice

        // The listener is set even when clickAction is null, so the card still takes clicks and
        // ripples but does nothing.
        layout.setOnClickListener { clickAction?.invoke() }

        when (style) {
            CardStyle.GREEN -> {
                layout.setCardBackgroundColor(DeviceUtils.getAttrColor(mainActivity, R.attr.colorGreen))
                layout.setRippleColorResource(R.color.colorGreenDark)
                findViewById<TextView>(R.id.titleLabel)
                    .setTextColor(DeviceUtils.getAttrColor(mainActivity, R.attr.colorOnSurface))
                findViewById<TextView>(R.id.descriptionLabel)
                    .setTextColor(DeviceUtils.getAttrColor(mainActivity, R.attr.colorOnSurface))
                findViewById<TextView>(R.id.priceLabel)
                    .setTextColor(DeviceUtils.getAttrColor(mainActivity, R.attr.colorOnSurface))
                findViewById<TextView>(R.id.creditLabel)
                    .setTextColor(DeviceUtils.getAttrColor(mainActivity, R.attr.colorOnSurface))
            }
            // DARK keeps the colours from the inflated layout.
            CardStyle.DARK -> Unit
            CardStyle.OUTLINE -> {
                layout.setCardBackgroundColor(
                    ContextCompat.getColor(
                        mainActivity,
                        android.R.color.transparent
                    )
                )
                // Elevation is zeroed so the transparent card casts no shadow and only the stroke
                // outlines it.
                layout.cardElevation = 0f
                layout.strokeColor = ContextCompat.getColor(mainActivity, R.color.grey6)
                layout.strokeWidth = DeviceUtils.dpToPx(mainActivity, 1f)
            }
        }

        // Make the per-month price prominent for non-monthly subscriptions
        if (revPackage.isSubscription() && !revPackage.isMonthly()) {
            // This runs after the style block so the emphasis applies under every CardStyle; the
            // size is in sp.
            findViewById<TextView>(R.id.creditLabel).textSize = 14f
            findViewById<TextView>(R.id.creditLabel).setTypeface(null, Typeface.BOLD)
        }
    }

    enum class CardStyle {
        GREEN, DARK, OUTLINE
    }
}
