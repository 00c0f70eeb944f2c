package onboarding.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import checks.DeviceChecks.PaywallGoal
import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.app.onboarding.components.PlanOption

/**
 * Holds composable lambdas as single shared instances, so each caller passes the same object
 * instead of building a new lambda on every recomposition.
 */
object PaywallComposables {
    
    /**
     * The RowScope receiver lets this lambda fill a Row-based content slot such as a button's. Its
     * 60% alpha styling matches continueLimitedButton.
     */
    val seeAllPlansButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.see_all_plans),
            color = Color.k().copy(alpha = 0.6f),
            style = MaterialTheme.typography.c().copy(fontWeight = FontWeight.b())
        )
    }
    
    /**
     * contentDescription comes from action_skip, so the icon-only button still has a spoken label.
     */
    val skipButton: @Composable () -> Unit = {
        Icon(
            f2.f_2.a(a2.c_2.c_3.a),
            contentDescription = stringResource(id = R.string.action_skip),
            tint = Color.k()
        )
    }
    
    val continueLimitedButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.continue_with_limited_protection),
            color = Color.k().copy(alpha = 0.6f),
            style = MaterialTheme.typography.c().copy(fontWeight = FontWeight.b())
        )
    }
    
    @JvmField
    val catchThievesPlan: @Composable () -> Unit = {
        OnboardingPagePaywallTrialContent(
            onConfirm = { /* noop */ },
            paywallGoal = PaywallGoal.CATCH_THIEVES,
            priceMonthly = "€9.99",
            priceWeekly = "€0.83",
            showContinueButton = true
        )
    }
    
    /**
     * Same sample as catchThievesPlan except for the paywall goal.
     */
    @JvmField
    val catchSnoopersPlan: @Composable () -> Unit = {
        OnboardingPagePaywallTrialContent(
            onConfirm = { /* noop */ },
            paywallGoal = PaywallGoal.CATCH_SNOOPERS,
            priceMonthly = "€9.99",
            priceWeekly = "€0.83",
            showContinueButton = true
        )
    }
    
    /**
     * Shows the purchase success view with tonight mode not purchased; completing does nothing.
     */
    @JvmField
    val catchSnoopersToggle: @Composable () -> Unit = {
        PurchaseSuccessView(
            purchasedTonightMode = false,
            onComplete = { /* noop */ }
        )
    }
    
    /**
     * Each sample plan sets a different price field: weekly uses priceOverride, yearly uses
     * weeklyPriceOverride, permanent uses oneTimePriceOverride. selectedPlanId is the yearly
     * plan's id.
     */
    @JvmField
    val planSelector: @Composable () -> Unit = {
        val samplePlans = listOf(
            PlanOption(id = "weekly", title = stringResource(R.string.weekly), priceOverride = "$1.99", badge = null),
            PlanOption(id = "yearly_sub_1", title = stringResource(R.string.yearly), weeklyPriceOverride = "$12.00", badge = null),
            PlanOption(id = "permanent", title = stringResource(R.string.permanent_upgrade), oneTimePriceOverride = "$14.99", subtitle = stringResource(R.string.one_time_payment), badge = null)
        )
        OnboardingPagePaywallContent(
            onUseOffer = { /* noop */ },
            selectedPlanId = "yearly_sub_1",
            onPlanSelected = { _ -> },
            plans = samplePlans,
            onPurchase = { },
            onRestore = { },
            paywallGoal = PaywallGoal.CATCH_SNOOPERS,
            showContinueButton = true,
            showAllPlansButton = false,
            initialPage = 0,
            isLoading = false
        )
    }
    }
