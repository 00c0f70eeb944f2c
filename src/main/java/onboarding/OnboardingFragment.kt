package onboarding

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import app.onboarding.components.animatedOpacity
import app.onboarding.components.onboardingAppBar
import com.melterex.crookcatcher.MainActivity
import com.melterex.crookcatcher.utilities.AppUtils
import com.melterex.crookcatcher.utilities.BillingHelper
import com.melterex.crookcatcher.utilities.DeviceAdminHelper
import com.melterex.crookcatcher.utilities.ErrorReporter
import kotlinx.coroutines.launch
import onboarding.pages.OnboardingPageLocation
import onboarding.pages.OnboardingPageAdmin
import onboarding.pages.OnboardingPageCamera
import onboarding.pages.OnboardingPageEmail
import onboarding.pages.OnboardingPageEmpty
import onboarding.pages.OnboardingPageLock
import onboarding.pages.OnboardingPagePaywall
import onboarding.pages.OnboardingPageTestPictures
import onboarding.pages.OnboardingPageWelcome
import onboarding.pages.TrialReminderNotificationDialog
import onboarding.pages.onboardingPageTestimonials
import onboarding.pages.OnboardingPageBackground
import app.data2.GoogleAuthHelper
import app.data2.EventDatabase
import theme.AppTheme

class OnboardingFragment : Fragment() {

    private lateinit var authHelper: GoogleAuthHelper

    private var startTime: Long = 0

    data class PageNavigationContext(
        val currentPage: Int,
        val pageCount: Int,
        val nextPage: () -> Unit,
        val previousPage: () -> Unit,
        val finishOnboarding: () -> Unit
    )

    enum class OnboardingPage {
        WELCOME,
        LOCK,
        CAMERA,
        ADMIN,
        BACKGROUND,
        PICTURE_TEST,
        LOCATION,
        EMAIL,
        TESTIMONIALS,
        PAYWALL,
        EMPTY,
    }

    private var currentPage = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        authHelper = GoogleAuthHelper(this)
        startTime = System.currentTimeMillis()

        // Track launches using SharedPreferences
        val sharedPref = requireActivity().getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE)
        // The count starts at 0 when the key is absent, so the first launch stores 1. It is
        // incremented on every onCreate, including recreations after configuration changes.
        val currentCount = sharedPref.getInt("key_onboarding_launch_count", 0)
        sharedPref.edit().putInt("key_onboarding_launch_count", currentCount + 1).apply()
    }

    @Composable
    fun OnboardingFlowScreen(viewModel: OnboardingViewModel, onFinish: () -> Unit) {
        // The page count comes from the pages list, not from the enum, so only listed pages can be
        // reached.
        val pagerState = rememberPagerState { pages.size }
        val coroutineScope = rememberCoroutineScope()
        // Back navigation and trial reminder dialog state
        val isNavigating = remember { mutableStateOf(false) }
        val isTrialReminderShown = remember { mutableStateOf(false) }

        // Track page views and save the last visited page
        LaunchedEffect(pagerState.currentPage) {
            // Stores the page's enum name, not its index, as the last visited page, and tracks
            // each page view once per page change.
            val current = pages[pagerState.currentPage].name
            viewModel.OnboardingPrefs().lastOnboardingPage = current

            ErrorReporter.setCurrentScreen(requireActivity(), "onboarding_$current")
        }

        // Collect last purchase result to track when a purchase completes
        val lastPurchaseResult = viewModel.getLastPurchaseResult()

        // Show the trial reminder dialog after a successful purchase
        LaunchedEffect(lastPurchaseResult) {
            // Compares against the view model's current value rather than the captured one. Any
            // result other than PURCHASED, including null, leaves the dialog hidden.
            if (viewModel.getLastPurchaseResult() == BillingHelper.PurchaseResult.PURCHASED) {
                isTrialReminderShown.value = true
            }
        }

        // This is read on each recomposition and is false when no activity is attached. It
        // controls only whether the uninstall button shows on the welcome page.
        val isAdminActive = activity?.let { DeviceAdminHelper.isAdminActive(it) } ?: false
        // Keyed on the current page so the context's currentPage matches what the pager shows. The
        // lambdas read pagerState at call time, so they never act on an outdated index.
        val pageNavigation = remember(pagerState.currentPage) {
            PageNavigationContext(
                currentPage = pagerState.currentPage,
                pageCount = pagerState.pageCount,
                nextPage = {
                    coroutineScope.launch {
                        // On the last page, "next" ends the flow through onFinish instead of
                        // scrolling past the end. With nine pages, index 8 finishes.
                        if (pagerState.currentPage < pagerState.pageCount - 1) {
                            pagerState.animateScrollToPage(pagerState.currentPage + 1)
                        } else {
                            onFinish()
                        }
                    }
                },
                previousPage = {
                    coroutineScope.launch {
                        if (pagerState.currentPage > 0) {
                            pagerState.animateScrollToPage(pagerState.currentPage - 1)
                        }
                    }
                },
                finishOnboarding = { finishSetup() }
            )
        }

        // Back goes to the previous page; on the first page the system handles it
        DisposableEffect(Unit) {
            val callback = requireActivity().onBackPressedDispatcher.addCallback {
                // The isNavigating flag drops extra back presses while a page animation is already
                // running, so rapid presses cannot queue several scrolls from a stale current
                // page.
                if (!isNavigating.value && pagerState.currentPage > 0) {
                    isNavigating.value = true
                    coroutineScope.launch {
                        pagerState.animateScrollToPage(pagerState.currentPage - 1)
                    }.invokeOnCompletion { isNavigating.value = false }
                } else if (pagerState.currentPage == 0) {
                    // Disabling this callback before re-dispatching lets the press reach the next
                    // handler, usually the system default that leaves the screen; re-dispatching
                    // while still enabled would land back here and recurse. It is re-enabled so
                    // later presses on other pages are caught again.
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
            onDispose {
                callback.remove()
            }
        }

        // This mirrors the pager position into the fragment field on every recomposition.
        currentPage = pagerState.currentPage

        @Composable
        fun GetPage(pageType: OnboardingPage) {
            when (pageType) {
                OnboardingPage.WELCOME -> OnboardingPageWelcome(viewModel, pageNavigation, requireActivity())
                OnboardingPage.LOCK -> OnboardingPageLock(viewModel, pageNavigation, requireActivity())
                OnboardingPage.CAMERA -> OnboardingPageCamera(viewModel, pageNavigation, requireActivity())
                OnboardingPage.ADMIN -> OnboardingPageAdmin(viewModel, pageNavigation, requireActivity())
                OnboardingPage.BACKGROUND -> OnboardingPageBackground(viewModel, pageNavigation, requireActivity())
                OnboardingPage.PICTURE_TEST -> OnboardingPageTestPictures(viewModel, pageNavigation, requireActivity())
                OnboardingPage.LOCATION -> OnboardingPageLocation(viewModel, pageNavigation, requireActivity())
                OnboardingPage.EMAIL -> OnboardingPageEmail(viewModel, pageNavigation, requireActivity(), authHelper)
                OnboardingPage.TESTIMONIALS -> onboardingPageTestimonials(viewModel, pageNavigation)
                OnboardingPage.PAYWALL -> OnboardingPagePaywall(viewModel, pageNavigation, requireActivity())
                OnboardingPage.EMPTY -> OnboardingPageEmpty(viewModel, pageNavigation)
            }
        }

        Box(
            modifier = Modifier.fillMaxSize(),
        ) {
            Column {
                Box(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The app bar is made transparent on the welcome page, and the page is looked
                    // up with getOrNull so an out-of-range index also counts as "not welcome".
                    animatedOpacity(if (pages.getOrNull(pagerState.currentPage) == OnboardingPage.WELCOME) 0f else 1f) {
                        onboardingAppBar(
                            onPreviousAction = pageNavigation.previousPage,
                            onNextAction = {
                                if (pages.getOrNull(pagerState.currentPage) == OnboardingPage.PAYWALL) {
                                    pageNavigation.nextPage()
                                } else {
                                    pageNavigation.nextPage()
                                }
                            },
                            canGoPrevious = false
                        )
                    }

                    // Offer uninstalling while device admin is still active
                    if (isAdminActive && pages.getOrNull(pagerState.currentPage) == OnboardingPage.WELCOME) {
                        Button(
                            onClick = {
                                AppUtils.deactivateAdminAndUninstall(requireActivity())
                                ErrorReporter.logEvent(requireActivity(), "uninstall_onboarding_welcome")
                            },
                            colors = ButtonDefaults.buttonColors(contentColor = Color.White.copy(alpha = 0.8f))
                        ) {
                            Text("Uninstall")
                        }
                    }
                }

                // User swipes are disabled, so pages change only through the navigation context,
                // the app bar or back presses.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    userScrollEnabled = false
                ) { page ->
                    GetPage(pages[page])
                }
            }

            if (isTrialReminderShown.value) {
                TrialReminderNotificationDialog(requireActivity()) {
                    isTrialReminderShown.value = false
                }
            }
        }
    }

    /**
     * Display order of the pager, which differs from the enum's declared order: PAYWALL is second,
     * and TESTIMONIALS and EMPTY are never shown. Every index into this list, including the saved
     * lastOnboardingPage name, follows this order.
     */
    private val pages = listOf(
        OnboardingPage.WELCOME,
        OnboardingPage.PAYWALL,
        OnboardingPage.LOCK,
        OnboardingPage.CAMERA,
        OnboardingPage.ADMIN,
        OnboardingPage.BACKGROUND,
        OnboardingPage.LOCATION,
        OnboardingPage.EMAIL,
        OnboardingPage.PICTURE_TEST,
    )

    private fun finishSetup() {
        // Finishing needs the hosting MainActivity for prefs and navigation. If the fragment is
        // detached or hosted elsewhere, this silently does nothing.
        val activity = getActivity() as? MainActivity ?: return

        // Mark setup as finished
        activity.onboardingViewModel.OnboardingPrefs().setupHasRun = true
        // A finishTime of -1 means it was never set. It is written only the first time, so
        // finishing again keeps the original time.
        if (activity.onboardingViewModel.OnboardingPrefs().onboardingFinishTime == -1L) activity.onboardingViewModel.OnboardingPrefs().onboardingFinishTime =
            System.currentTimeMillis()

        // Track tutorial completion
        val variables = buildCompletionBundle()
        ErrorReporter.logEvent(getActivity(), "tutorial_complete", variables)

        // Track setup completion
        context?.let { ctx ->
            EventDatabase.insertEvent(EventDatabase.EventType.FINISHED_SETUP, ctx)
        }

        // Navigate to main screen
        activity.openMainScreen()
    }

    private fun buildCompletionBundle(): Bundle {
        val finishTime = System.currentTimeMillis()
        // Duration is measured from this fragment's onCreate. A fragment created at 1000 ms and
        // finished at 61000 ms reports 60000.
        val duration = finishTime - startTime
        // This is an unchecked cast, so a missing or different activity throws here. onDestroy
        // catches that and reports it instead of crashing.
        val activity = getActivity() as MainActivity
        val viewModel = activity.onboardingViewModel

        return Bundle().apply {
            putString("last_setup_page", viewModel.OnboardingPrefs().lastOnboardingPage)
            putInt("onboarding_launch_count", viewModel.OnboardingPrefs().onboardingLaunchCount ?: 0)
            putLong("onboarding_duration", duration)
            putBoolean("onboarding_email_enabled", viewModel.OnboardingPrefs().emailEnabled ?: false)
            putBoolean("onboarding_location_enabled", viewModel.OnboardingPrefs().locationEnabled ?: false)
            putBoolean("onboarding_scrolled_paywall", viewModel.OnboardingPrefs().userScrolledPaywall ?: false)
            putBoolean("onboarding_free_trial_eligible", viewModel.getFreeTrialAvailable())
            putString("onboarding_lock_type", viewModel.OnboardingPrefs().lockType)
            putString("onboarding_goal", viewModel.OnboardingPrefs().goalId)
            // A missing purchase result is sent as the literal string "null" so the key is always
            // present.
            putString("onboarding_last_purchase_result", viewModel.getLastPurchaseResult()?.name ?: "null")
            putString("onboarding_picture_test_result", viewModel.OnboardingPrefs().onboardingPictureTestResult)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Completion analytics are also sent when the fragment is destroyed without finishing.
        // Failures are only reported, because the activity may already be gone at this point.
        try {
            val variables = buildCompletionBundle()
            ErrorReporter.logEvent(getActivity(), "finished_setup_activity", variables)
        } catch (t: Exception) {
            ErrorReporter.logException(t)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            setContent {
                AppTheme {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background
                    ) {
                        OnboardingFlowScreen(
                            viewModel = (getActivity() as MainActivity).onboardingViewModel,
                            onFinish = { finishSetup() }
                        )
                    }
                }
            }
        }
    }
}
