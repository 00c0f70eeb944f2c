package onboarding.pages

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.utilities.AppUtils
import com.melterex.crookcatcher.utilities.ErrorReporter
import onboarding.OnboardingFragment
import onboarding.OnboardingViewModel
import app.onboarding.components.PrimaryButton
import app.onboarding.components.SurveyOption
import app.onboarding.components.SurveyQuestion
import app.onboarding.components.TertiaryCard
import app.onboarding.components.rememberSurveyOption
import app.onboarding.components.verticalSpace

@Composable
fun OnboardingPageLock(
    viewModel: OnboardingViewModel,
    navContext: OnboardingFragment.PageNavigationContext,
    activity: Activity
) {
    // The remembered value is read once, and only the ON_RESUME effect below refreshes it.
    var deviceLockSet by remember {
        mutableStateOf(
            AppUtils.isDeviceSecure(activity)
        )
    }

    // If no lock was present during init, clear any stored lock type.
    if (!deviceLockSet) {
        // This runs on every recomposition while no lock is set, so a previously stored lock type
        // cannot survive into the survey.
        viewModel.LockTypeStore().save(null)
    }

    // If the lock status has changed when returning to the app, simply reload
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // The user may add or remove a device lock in system settings and come back. Updating the
        // state recomposes the page, which swaps between the survey and the missing-lock card.
        deviceLockSet = AppUtils.isDeviceSecure(activity)
    }

    OnboardingPageLockContent(
        onBtnPrimary = { lockTypeOption ->
            navContext.nextPage()
            lockTypeOption?.let {
                // If no option is selected, or the option has no id, nothing is saved or logged;
                // the flow still moves on.
                it.id?.let { lockType ->
                    // Enable lock type
                    viewModel.LockTypeStore().save(lockType)
                    // Log selection of lock type
                    ErrorReporter.logEvent(
                        activity,
                        ErrorReporter.Event.LOCK_TYPE_SELECTED,
                        lockType
                    )
                }
            }
        },
        onBtnLockSettings = {
            AppUtils.openSettings(activity)
        },
        showSurvey = deviceLockSet,
        selectedId = viewModel.LockTypeStore().load()
    )
}

@Composable
fun OnboardingPageLockContent(
    onBtnPrimary: (SurveyOption?) -> Unit,
    onBtnLockSettings: () -> Unit,
    showSurvey: Boolean = true,
    selectedId: String? = null,
) {
    // These ids are what gets stored and logged. They must match the values LockTypeStore returns
    // for the stored choice to be preselected.
    val options = listOf(
        SurveyOption(
            id = "LOCK_TYPE_PATTERN",
            label = stringResource(R.string.lock_type_pattern),
            additionalText = stringResource(R.string.lock_type_pattern_tip)
        ),
        SurveyOption(
            id = "LOCK_TYPE_PIN",
            label = stringResource(R.string.lock_type_pin),
            additionalText = stringResource(R.string.lock_type_pin_tip)
        ),
        SurveyOption(
            id = "LOCK_TYPE_PASSWORD",
            label = stringResource(R.string.lock_type_password),
            additionalText = stringResource(R.string.lock_type_password_tip)
        ),
    )

    // This starts with the option whose id equals selectedId, so the user's earlier answer is
    // shown again.
    val selectedLockType = rememberSurveyOption(options, selectedId)
    // This clears the selection during composition whenever no lock is set. Any option picked
    // earlier is dropped, so the Next button stays disabled until a lock exists.
    if (!showSurvey) {
        // Not allowed to show option with no lock set
        selectedLockType.value = null
    }

    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // With weight(1f), this column fills the height left over by PrimaryButton, which keeps
        // the button pinned at the bottom. Arrangement.Bottom pushes short content down toward the
        // button, and taller content scrolls inside this column.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "\uD83D\uDD12",
                fontSize = 56.sp,
                modifier = Modifier.padding(bottom = 16.dp)
            )

            Text(
                text = stringResource(R.string.what_lock_do_you_use),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
            )

            verticalSpace(8.dp)

            Text(
                text = stringResource(R.string.lock_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = LocalContentColor.current.copy(alpha = 0.7f),
            )

            verticalSpace(24.dp)

            if (showSurvey) {
                SurveyQuestion(
                    options = options,
                    selectedOption = selectedLockType.value,
                    enabled = showSurvey,
                    onOptionSelected = { option -> selectedLockType.value = option },
                )
            } else {
                verticalSpace(8.dp)

                TertiaryCard(
                    onClick = {},
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = stringResource(R.string.missing_lock_title),
                            style = MaterialTheme.typography.labelLarge
                        )
                        Text(
                            text = stringResource(R.string.missing_lock_message),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // This opens settings and leaves the page. The ON_RESUME check above picks
                        // up the result when the user returns.
                        Button(
                            onClick = onBtnLockSettings,
                        ) {
                            Text(text = stringResource(R.string.open_settings))
                        }
                    }
                }
            }

            verticalSpace(16.dp)
        }

        // Both conditions are needed. A selection alone is not enough while no device lock is set.
        PrimaryButton(
            onClick = { onBtnPrimary(selectedLockType.value) },
            text = stringResource(R.string.action_next),
            enabled = selectedLockType.value != null && showSurvey
        )
    }
}
