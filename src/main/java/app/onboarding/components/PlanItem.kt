package app.onboarding.components

import com.revenuecat.purchases.Package

/** One plan of the paywall, as the onboarding view model builds it from the store's offering. */
data class PlanItem(
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val price: String? = null,
    val secondaryPrice: String? = null,
    val oldPrice: String? = null,
    val discountPercent: String? = null,
    val oneTimePrice: String? = null,
    val discountLabel: String? = null,
    val revPackage: Package? = null
)
