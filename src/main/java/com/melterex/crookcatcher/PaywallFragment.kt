package com.melterex.crookcatcher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import onboarding.OnboardingFragment
import onboarding.pages.OnboardingPagePaywall
import theme.AppTheme

/**
 * The paywall over the main screen, opened by MainActivity.openUpgradeScreen: the onboarding's
 * paywall page, whose every way on leads back to the screen that opened it.
 */
class PaywallFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                // The fragment must sit in a MainActivity; the cast throws otherwise.
                val activity = requireActivity() as MainActivity
                // This pops the back-stack entry that openFragment added for the paywall, which
                // shows the screen below it again. The same close serves all three navigation
                // callbacks.
                val close = { activity.supportFragmentManager.popBackStack() }
                AppTheme {
                    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        OnboardingPagePaywall(
                            activity.onboardingViewModel,
                            OnboardingFragment.PageNavigationContext(0, 1, close, close, close),
                            activity
                        )
                    }
                }
            }
        }
}
