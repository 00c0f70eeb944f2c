package onboarding.pages

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.onboarding.components.PlanItem
import app.onboarding.components.PrimaryButton
import app.onboarding.components.TertiaryCard
import app.onboarding.components.iconWith
import app.onboarding.components.verticalSpace
import checks.DeviceChecks.PaywallGoal
import com.melterex.crookcatcher.MainActivity
import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.utilities.AppUtils
import com.melterex.crookcatcher.utilities.BillingHelper
import onboarding.OnboardingFragment
import onboarding.OnboardingViewModel

/**
 * The Pro offer: the plans of the store's current offering, bought through the view model. While
 * offerings load it shows a spinner, and with none (offline, or the store unavailable) it says so;
 * the user can always go on with the free version.
 */
@Composable
fun OnboardingPagePaywall(
    viewModel: OnboardingViewModel,
    navContext: OnboardingFragment.PageNavigationContext,
    activity: Activity
) {
    // RememberSaveable keeps the chosen plan across configuration changes. "yearly" is only a
    // default; if no plan has that id, the buy button stays disabled until a plan is picked.
    var selectedPlanId by rememberSaveable { mutableStateOf("yearly") }
    // The welcome page stores the goal under the PaywallGoal names.
    val paywallGoal = PaywallGoal.values().firstOrNull { it.name == viewModel.GoalStore().loadGoal() }
        ?: PaywallGoal.CATCH_THIEVES

    // Only a completed purchase whose last result is PURCHASED replaces the offer with the success
    // view; any other result shows the offer again.
    if (viewModel.getPurchaseCompleted() &&
        viewModel.getLastPurchaseResult() == BillingHelper.PurchaseResult.PURCHASED
    ) {
        PurchaseSuccessView(onComplete = navContext.nextPage)
        return
    }

    val plans = viewModel.plansState.value
    // IsOnline is read during composition, so the offline message changes only when this page
    // recomposes.
    OnboardingPagePaywallContent(
        selectedPlanId = selectedPlanId,
        onPlanSelected = { selectedPlanId = it },
        plans = plans,
        onPurchase = {
            plans.firstOrNull { it.id == selectedPlanId }?.revPackage?.let {
                // This runs only when the selected id matches a plan that has a revPackage;
                // otherwise the tap does nothing.
                viewModel.purchase(it, viewModel.getShowIntroOffer(), "onboarding_paywall", viewModel.getShowRestore())
            }
        },
        onRestore = { BillingHelper.restorePurchases(activity as MainActivity) },
        onContinue = navContext.nextPage,
        paywallGoal = paywallGoal,
        isOnline = AppUtils.isNetworkConnected(activity),
        isLoading = viewModel.getLoading()
    )
}

/**
 * Stateless paywall layout. Exactly one of spinner, empty notice or plan list shows, checked in
 * that order, so loading wins even when plans are present.
 */
@Composable
fun OnboardingPagePaywallContent(
    selectedPlanId: String?,
    onPlanSelected: (String) -> Unit,
    plans: List<PlanItem>,
    onPurchase: () -> Unit,
    onRestore: () -> Unit,
    onContinue: () -> Unit,
    paywallGoal: PaywallGoal,
    isOnline: Boolean = true,
    showContinueButton: Boolean = true,
    isLoading: Boolean = false,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // Weight(1f) with verticalScroll keeps the buttons fixed at the bottom while the content
        // above scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            Text(text = "\uD83D\uDEE1\uFE0F", fontSize = 56.sp, modifier = Modifier.padding(bottom = 16.dp))
            // Every goal other than CATCH_SNOOPERS, including the CATCH_THIEVES fallback, gets the
            // thieves title.
            Text(
                text = stringResource(
                    if (paywallGoal == PaywallGoal.CATCH_SNOOPERS) R.string.paywall_title_snoopers else R.string.paywall_title_thieves
                ),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            verticalSpace(16.dp)
            // Each feature line is followed by 8dp, so the last one ends with 8 + 16 = 24dp before
            // the plans.
            listOf(R.string.paywall_feature_video, R.string.paywall_feature_alerts, R.string.paywall_feature_no_ads).forEach {
                iconWith(imageVector = Icons.Rounded.Check) {
                    Text(text = stringResource(it), style = MaterialTheme.typography.bodyMedium)
                }
                verticalSpace(8.dp)
            }
            verticalSpace(16.dp)

            when {
                isLoading -> Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }

                // An empty list looks the same whether there were no offers or no connection, so
                // isOnline picks which message explains it.
                plans.isEmpty() -> TertiaryCard {
                    Text(
                        text = stringResource(if (isOnline) R.string.no_offers_found else R.string.no_internet_offers_message),
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Medium
                    )
                }

                else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    plans.forEach { plan ->
                        PlanRow(plan, plan.id == selectedPlanId) { onPlanSelected(plan.id) }
                    }
                }
            }
            verticalSpace(8.dp)
            Text(
                text = stringResource(R.string.secure_payment_cancel_anytime),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Buy is disabled while loading and whenever the selected id matches no shown plan, for
        // example the default "yearly" when the offering has no such plan.
        PrimaryButton(
            onClick = onPurchase,
            text = stringResource(R.string.paywall_btn_upgrade),
            enabled = !isLoading && plans.any { it.id == selectedPlanId },
            secondaryText = if (showContinueButton) stringResource(R.string.continue_with_limited_protection) else null,
            secondaryOnClick = onContinue
        )
        // Restore stays available while loading and when no plans are shown.
        TextButton(onClick = onRestore, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text(
                text = stringResource(R.string.restore_purchase),
                textDecoration = TextDecoration.Underline,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * One selectable plan card. The middle line prefers discountLabel over subtitle. The price falls
 * back from price to secondaryPrice to oneTimePrice, then to an empty string.
 */
@Composable
private fun PlanRow(plan: PlanItem, selected: Boolean, onClick: () -> Unit) {
    TertiaryCard(
        onClick = onClick,
        colorRest = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = if (selected) Icons.Rounded.CheckCircle else Icons.Outlined.Circle,
                contentDescription = null,
                modifier = Modifier.size(28.dp)
            )
            // Weight(1f) gives the text column all the remaining width, which pushes the prices to
            // the end.
            Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
                Text(text = plan.title, fontWeight = FontWeight.Bold)
                (plan.discountLabel ?: plan.subtitle)?.let {
                    Text(text = it, style = MaterialTheme.typography.labelSmall)
                }
                // This shows in addition to the label line, so a plan can show both a discount
                // label and a percentage.
                plan.discountPercent?.let {
                    Text(text = stringResource(R.string.save_percent, it), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                plan.oldPrice?.let {
                    Text(text = it, textDecoration = TextDecoration.LineThrough, style = MaterialTheme.typography.labelSmall)
                }
                // With no price of any kind the Text is still composed, just empty.
                Text(text = plan.price ?: plan.secondaryPrice ?: plan.oneTimePrice ?: "", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Shown once a purchase went through. */
@Composable
fun PurchaseSuccessView(onComplete: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "\uD83C\uDF89", fontSize = 56.sp)
            verticalSpace(16.dp)
            Text(
                text = stringResource(R.string.paywall_purchase_success),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
        // The paywall passes navContext.nextPage here, so Continue moves on to the next page.
        PrimaryButton(onClick = onComplete, text = stringResource(R.string.action_continue))
    }
}
