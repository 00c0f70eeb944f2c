package onboarding.pages

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melterex.crookcatcher.R
import g4.j0_2
import n1.b_2

/**
 * Holds each onboarding fragment as a stored composable lambda, so callers pass one shared
 * instance instead of building a new lambda at each call site.
 */
object OnboardingBackgroundComposables {
    val missingNotificationAccessLambda: @Composable () -> Unit = { MissingNotificationAccessComposable.render() }
    val notificationPermissionLambda: @Composable () -> Unit = { NotificationPermissionComposable.render() }
    /**
     * The receiver b_2 is handed on to render as scope, though render does not read it.
     */
    val heroSectionLambda: @Composable b_2.() -> Unit = { HeroSectionComposable.render(this) }
    val infoIconLambda: @Composable () -> Unit = { InfoIconComposable.render() }
    val batteryTipLambda: @Composable () -> Unit = { BatteryTipComposable.render() }
    val callbackMenuLambda: @Composable () -> Unit = { CallbackMenuComposable.render() }

    private object MissingNotificationAccessComposable {
        @Composable
        fun render() {
            Text(
                text = stringResource(R.string.onboarding_missing_notification_access),
                fontWeight = j0_2.d.b(),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }

    private object NotificationPermissionComposable {
        @Composable
        fun render() {
            Text(
                text = stringResource(R.string.notification_permission_explanation_message),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }

    private object HeroSectionComposable {
        @Composable
        fun render(scope: b_2) {
            app.onboarding.components.onboardingHeroIcon(
                painter = d2.i_2.a(a2.c_2.a.a()),
                contentDescription = "Memory",
            )
        }
    }

    private object InfoIconComposable {
        @Composable
        fun render() {
            Icon(
                f2.i_2.a(a2.c_2.c_3.a),
                contentDescription = "Info",
            )
        }
    }

    private object BatteryTipComposable {
        @Composable
        fun render() {
            Text(
                text = stringResource(R.string.setup_battery_tip),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    private object CallbackMenuComposable {
        @Composable
        fun render() {
            // Renders the onboarding content with fixed inputs: no notification permission,
            // listener enabled, not embedded, no header.
            renderOnboardingContent(
                onRequestNotificationPermission = ::ignoreFirst,
                hasNotificationPermission = false,
                onOpenNotificationAccess = ::ignoreSecond,
                onOpenHelp = ::ignoreThird,
                isNotificationListenerEnabled = true,
                isEmbedded = false,
                showHeader = false,
                onOpenBatteryOptimizations = ::ignoreFourth,
                onOpenDndSettings = ::ignoreFifth,
            )
        }

        /**
         * Function references to these no-op members are passed instead of inline lambdas; each
         * one is a separate named member.
         */
        private fun ignoreFirst() {}

        private fun ignoreSecond() {}

        private fun ignoreThird() {}

        private fun ignoreFourth() {}

        private fun ignoreFifth() {}
    }
}
