package onboarding.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.runtime.Composable
import app.onboarding.components.onboardingHeroIcon

/**
 * Internal keeps these shared lambdas visible only within this module.
 */
internal object OnboardingAdminComposables {

    /**
     * The hero icon is built once and shared by every composition of the admin page.
     */
    val adminHeroSection: @Composable ColumnScope.() -> Unit = {
        onboardingHeroIcon(
            Icons.Filled.AdminPanelSettings,
            "Admin Panel"
        )
    }

    /**
     * Shows the admin content in its disabled state, with a click handler that does nothing.
     */
    val adminContent: @Composable () -> Unit = @Composable {
        // With isAdminEnabled false and an empty handler, tapping the admin action does nothing
        // here.
        OnboardingPageAdminContent(
            onAdminPanelClick = {},
            isAdminEnabled = false
        )
    }
}
