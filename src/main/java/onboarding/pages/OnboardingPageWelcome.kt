package onboarding.pages

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.LocaleListCompat
import app.onboarding.components.PrimaryButton
import app.onboarding.components.SurveyOption
import app.onboarding.components.SurveyQuestion
import app.onboarding.components.LanguagePicker
import app.onboarding.components.parseStyledTextWithDefaults
import app.onboarding.components.rememberSurveyOption
import app.onboarding.components.verticalSpace
import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.utilities.AppUtils
import com.melterex.crookcatcher.utilities.ErrorReporter
import onboarding.OnboardingFragment.PageNavigationContext
import onboarding.OnboardingViewModel

/**
 * Wires the welcome content to the view model, analytics and app locale, using the activity for
 * opening links and for logging.
 */
@Composable
fun OnboardingPageWelcome(viewModel: OnboardingViewModel, navContext: PageNavigationContext, activity: Activity) {
    // Navigation runs before the goal is saved, and a null option or an option with a null id
    // still advances without storing or logging a goal.
    OnboardingPageWelcomeContent(
        onBtnPrimary = { goal ->
            navContext.nextPage.invoke()
            // Save the selected goal
            goal?.let { surveyOption ->
                surveyOption.id?.let { goalId ->
                    viewModel.GoalStore().saveGoal(goalId)
                    
                    // Track onboarding goal in analytics
                    ErrorReporter.logEvent(activity, "onboarding_started", Bundle().apply {
                        putString("onboarding_goal", goalId)
                    })
                    // The user property holds only the latest goal id, while the event above
                    // records each press of continue.
                    ErrorReporter.setUserProperty(activity, ErrorReporter.UserProperty.ONBOARDING_GOAL, goalId)
                }
            }
        },
        onTerms = {
            AppUtils.openUrl(activity, "https://www.legal-pages.example/terms")
            ErrorReporter.logEvent(activity, "onboarding_welcome_terms")
        },
        onLanguageSelected = { languageCode ->
            val appLocale = LocaleListCompat.forLanguageTags(languageCode)
            AppCompatDelegate.setApplicationLocales(appLocale)
            ErrorReporter.logEvent(activity, "changed_lang_onboarding")
        },
        selectedGoal = viewModel.GoalStore().loadGoal()
    )
}

/**
 * Stateless content that only raises callbacks, so it can be shown in previews without a view
 * model or an activity.
 */
@Composable
fun OnboardingPageWelcomeContent(
    onBtnPrimary: (SurveyOption?) -> Unit,
    onTerms: () -> Unit,
    onLanguageSelected: (String) -> Unit,
    selectedGoal: String? = null
) {
    // Goal selection options
    val goalOptions = listOf(
        SurveyOption(
            id = "CATCH_THIEVES",
            label = stringResource(R.string.goal_thieves_answer),
            additionalText = stringResource(R.string.goal_thieves_response)
        ),
        SurveyOption(
            id = "CATCH_SNOOPERS",
            label = stringResource(R.string.goal_snoopers_answer),
            additionalText = stringResource(R.string.goal_snoopers_response)
        )
    )

    // Seeded from the stored goal id, so returning to this page keeps the earlier choice; a null
    // or unknown id leaves nothing selected and the continue button disabled.
    val selectedOption = rememberSurveyOption(goalOptions, selectedGoal)

    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        /* content container */
        Box(
            modifier = Modifier.weight(1f)
        ) {
            // The scroll sits inside a weighted box, so on short screens the content scrolls while
            // the footer buttons stay fixed at the bottom.
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(top = 32.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Emoji hero
                Text(
                    text = "🚨📸",
                    fontSize = 56.sp,
                    modifier = Modifier.padding(bottom = 20.dp)
                )
                // Main headline with highlighted parts
                Text(
                    text = stringResource(R.string.welcome_headline).parseStyledTextWithDefaults(
                        SpanStyle(color = MaterialTheme.colorScheme.primary)
                    ),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 40.sp,
                )
                // Social proof with stars
                verticalSpace(16.dp)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Five star emojis
                    repeat(5) {
                        Text("⭐", fontSize = 14.sp)
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // The content colour with alpha keeps the text in the theme's content colour
                    // at reduced opacity.
                    Text(
                        text = stringResource(R.string.welcome_social_proof),
                        style = MaterialTheme.typography.bodySmall,
                        color = LocalContentColor.current.copy(alpha = 0.6f),
                        fontWeight = FontWeight.Medium
                    )
                }

                verticalSpace(32.dp)

                // Divider line above survey section
                HorizontalDivider(
                    color = LocalContentColor.current.copy(alpha = 0.1f)
                )

                verticalSpace(24.dp)

                Text(
                    text = stringResource(R.string.goal_what_brings_you_here),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )

                verticalSpace(12.dp)

                // Picking an option only updates local state; nothing is saved until continue is
                // pressed.
                SurveyQuestion(
                    options = goalOptions,
                    selectedOption = selectedOption.value,
                    onOptionSelected = { selectedOption.value = it }
                )

                verticalSpace(16.dp)
            }

            // Language picker in the top end corner
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(end = 8.dp),
                contentAlignment = Alignment.TopEnd
            ) {
                // Drawn after the scrolling column in the same box, so it lies on top of the
                // content in the top end corner; the end padding keeps it off the screen edge.
                LanguagePicker(
                    onLanguageSelected = onLanguageSelected,
                )
            }
        }

        /* footer buttons */
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 8.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Stays disabled until an option is picked, so onBtnPrimary only gets null if a caller
            // passes an empty or unmatched selection in some other way.
            PrimaryButton(
                onClick = { onBtnPrimary(selectedOption.value) },
                text = stringResource(R.string.action_continue),
                enabled = selectedOption.value != null,
                horizontalPadding = 0.dp,
            )

            TextButton(
                onClick = onTerms,
            ) {
                Text(
                    text = stringResource(R.string.welcome_btn_terms),
                    textDecoration = TextDecoration.Underline,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}
