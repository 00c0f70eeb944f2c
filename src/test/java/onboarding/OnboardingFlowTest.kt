package onboarding

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.Service
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Camera
import android.net.ConnectivityManager
import android.os.Looper
import android.os.PowerManager
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.assertIsDisplayed
import androidx.core.os.LocaleListCompat
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.melterex.crookcatcher.MainActivity
import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.receivers.AdminReceiver
import com.melterex.crookcatcher.utilities.AppUtils
import com.melterex.crookcatcher.utilities.BillingHelper
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import standin.device.CameraSensor

/** The first run, from MainActivity on a fresh install through the onboarding to the main screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class OnboardingFlowTest {

    /**
     * No activity of its own: each test starts MainActivity through the controller.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val prefs get() = app.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE)

    /**
     * Kept so that tearDown can restore the starter replaced in setUp.
     */
    private val defaultStarter = AppUtils.serviceStarter

    @Before
    fun setUp() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        // The capture services run as the system runs them once started, with a front camera.
        AppUtils.serviceStarter = AppUtils.ServiceStarter { _, intent ->
            val service = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            Robolectric.buildService(service, intent).create().startCommand(0, 1)
        }
        // One front camera, at index 0.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        val jpeg = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg)
        CameraSensor.setFrame(jpeg.toByteArray())
    }

    @After
    fun tearDown() {
        // A test that fails before start() has no controller to close.
        if (::controller.isInitialized) controller.close()
        // Runs what closing the screen posted; left in the queue, it would hold Compose's main
        // dispatcher busy in the tests that follow.
        shadowOf(Looper.getMainLooper()).idle()
        AppUtils.serviceStarter = defaultStarter
        CameraSensor.setFrame(null)
        ShadowCamera.clearCameraInfo()
    }

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
    }

    private fun text(id: Int) = activity.getString(id)

    private fun click(id: Int) {
        // onNodeWithText needs exactly one match. Where a text shows twice, the tests pick a node
        // with onFirst or onLast.
        compose.onNodeWithText(text(id)).performClick()
        compose.waitForIdle()
    }

    private fun assertShown(id: Int) {
        compose.onNodeWithText(text(id)).assertIsDisplayed()
    }

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Saves what the screen shows, for a look at each page (target/onboarding-NAME.png). */
    private fun shot(name: String) {
        compose.waitForIdle()
        val root: View = activity.window.decorView
        // Needs the laid-out decor view. Native graphics mode is what makes the drawing produce
        // real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target directory must exist, or FileOutputStream throws.
        FileOutputStream("target/onboarding-$name.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun passWelcome() {
        // Continue stays disabled until a goal is picked.
        click(R.string.goal_thieves_answer)
        click(R.string.action_continue)
    }

    private fun passPaywall() = click(R.string.continue_with_limited_protection)

    private fun passLock() {
        click(R.string.lock_type_pattern)
        click(R.string.action_next)
    }

    private fun passCamera() {
        grant(Manifest.permission.CAMERA)
        click(R.string.allow_camera_access)
        click(R.string.action_next)
    }

    private fun passAdmin() {
        click(R.string.allow_admin_access)
        // The test checks the request, then plays the system: it makes the admin active and
        // resumes the screen, as on returning from the system's admin screen.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity).nextStartedActivity.action)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(app, AdminReceiver::class.java))
        controller.pause().resume()
        click(R.string.action_next)
    }

    /** Goes on with the app bar's skip, page by page. */
    private fun skipPages(count: Int) = repeat(count) {
        // The skip text shows more than once, and the first match is taken as the app bar's skip.
        compose.onAllNodesWithText(text(R.string.action_skip)).onFirst().performClick()
        compose.waitForIdle()
    }

    /** Answers the last permission request of the page as the system does after a denial. */
    private fun denyLastRequest(permission: String) {
        val request = shadowOf(activity).lastRequestedPermission
        // The page must have asked for this one permission alone.
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        // The permission stays ungranted, so later checks still see it denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        compose.waitForIdle()
    }

    @Test
    fun freshInstallShowsWelcomePage() {
        start()
        assertShown(R.string.goal_what_brings_you_here)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.content_frame) is OnboardingFragment)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottom_navigation)!!.visibility)
    }

    @Test
    fun walksEveryPageToTheMainScreen() {
        start()
        assertShown(R.string.goal_what_brings_you_here)
        compose.onNodeWithText(text(R.string.action_continue)).assertIsNotEnabled()
        shot("1-welcome")
        passWelcome()
        assertEquals("CATCH_THIEVES", prefs.getString("key_onboarding_goal", null))

        // The store is unpaid: no offerings load, and the page says so once it stops trying.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        compose.waitForIdle()
        assertShown(R.string.no_offers_found)
        compose.onNodeWithText(text(R.string.paywall_btn_upgrade)).assertIsNotEnabled()
        shot("2-paywall")
        passPaywall()

        assertShown(R.string.what_lock_do_you_use)
        shot("3-lock")
        passLock()
        assertEquals("LOCK_TYPE_PATTERN", prefs.getString("key_onboarding_lock_type", null))

        assertShown(R.string.onboarding_camera_title)
        shot("4-camera")
        passCamera()

        assertShown(R.string.onboarding_admin_title)
        shot("5-admin")
        passAdmin()

        assertShown(R.string.onboarding_background_title)
        // Next stays disabled until battery optimization is ignored and notifications are allowed.
        compose.onNodeWithText(text(R.string.action_next)).assertIsNotEnabled()
        shot("6-background")
        click(R.string.onboarding_background_checkbox_bg_work)
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        // Plays the system's answer to the battery request.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        grant(Manifest.permission.POST_NOTIFICATIONS)
        click(R.string.notification_permission)
        // Resumed as on returning from the system screen, so the page sees both grants.
        controller.pause().resume()
        compose.waitForIdle()
        compose.onNodeWithText(text(R.string.action_next)).assertIsEnabled()
        click(R.string.action_next)

        assertShown(R.string.onboarding_location_title)
        shot("7-location")
        // All three location permissions are granted before the tap, so no prompt is shown.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        click(R.string.allow_location_access)
        assertShown(R.string.onboarding_enable_location_dialog_title)
        click(R.string.action_next)
        assertShown(R.string.location_enabled)
        click(R.string.action_next)
        assertTrue(prefs.getBoolean("key_geotag", false))

        assertShown(R.string.onboarding_email_title)
        shot("8-email")
        // onLast takes the page's own skip, not the app bar's.
        compose.onAllNodesWithText(text(R.string.action_skip)).onLast().performClick()
        compose.waitForIdle()

        assertShown(R.string.onboarding_test_picture_title)
        shot("9-picture-test")
        click(R.string.onboarding_test_picture_start)
        assertShown(R.string.onboarding_test_picture_waiting)
        failUnlock()
        assertTrue(AppUtils().getPhotoFiles(app).isNotEmpty())
        // Compose animations run on mainClock and Handler delays on the looper, so both are moved
        // 2 s.
        compose.mainClock.advanceTimeBy(2_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        compose.waitForIdle()

        assertTrue(prefs.getBoolean("key_setup_complete", false))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottom_navigation)!!.visibility)
        assertFalse(activity.supportFragmentManager.findFragmentById(R.id.content_frame) is OnboardingFragment)
        shot("10-main")
    }

    /** The user fails to unlock the phone, as the system tells the device admin. */
    private fun failUnlock() {
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED).setComponent(ComponentName(app, AdminReceiver::class.java)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun withoutAPictureThePictureTestTellsWhatCanStopIt() {
        start()
        passWelcome()
        // Seven skips go from the paywall to the picture test: paywall, lock, camera, admin,
        // background, location and e-mail.
        skipPages(7)
        click(R.string.onboarding_test_picture_start)
        // 11 s on both clocks, with no picture taken in the meantime.
        compose.mainClock.advanceTimeBy(11_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        compose.waitForIdle()

        assertShown(R.string.onboarding_test_picture_failed)
        assertShown(R.string.issues_card_pattern_new)
        shot("9b-picture-test-failed")
        click(R.string.onboarding_test_picture_again)
        assertShown(R.string.onboarding_test_picture_title)
        // A failed picture test leaves setup unfinished.
        assertFalse(prefs.getBoolean("key_setup_complete", false))
    }

    @Test
    fun deniedCameraPermissionKeepsTheUserOnThePage() {
        start()
        passWelcome()
        passPaywall()
        passLock()
        click(R.string.allow_camera_access)
        denyLastRequest(Manifest.permission.CAMERA)

        // Asking again would show no prompt: the page explains and leads to the app's settings.
        assertShown(R.string.onboarding_camera_title)
        assertShown(R.string.onboarding_missing_camera_access)
        click(R.string.open_system_settings)
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Going to the settings keeps the user on the camera page.
        assertShown(R.string.onboarding_camera_title)
    }

    @Test
    fun deniedNotificationsLeadToTheAppSettings() {
        start()
        passWelcome()
        passPaywall()
        passLock()
        passCamera()
        passAdmin()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        click(R.string.notification_permission)
        denyLastRequest(Manifest.permission.POST_NOTIFICATIONS)
        compose.onNodeWithText(text(R.string.action_next)).assertIsNotEnabled()

        // After one denial, a second tap shows the explanation instead of a prompt.
        click(R.string.notification_permission)
        assertShown(R.string.permission_denied_too_many_times)
        click(R.string.open_system_settings)
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertShown(R.string.onboarding_background_title)
    }

    @Test
    fun deniedNotificationsOnTheTrialReminderLeadToTheAppSettings() {
        start()
        // No store is here: the test answers the paywall's purchase as made.
        OnboardingViewModel::class.java.getDeclaredField("lastPurchaseResult").apply { isAccessible = true }
            .set(activity.onboardingViewModel, BillingHelper.PurchaseResult.PURCHASED)
        passWelcome()
        // After a purchase, the welcome leads to the trial reminder instead of the paywall.
        assertShown(R.string.notification_reminder_headline)
        click(R.string.enable_notifications)
        denyLastRequest(Manifest.permission.POST_NOTIFICATIONS)

        click(R.string.enable_notifications)
        assertShown(R.string.permission_denied_too_many_times)
    }

    @Test
    fun backGoesToThePreviousPage() {
        start()
        passWelcome()
        passPaywall()
        assertShown(R.string.what_lock_do_you_use)

        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertShown(R.string.continue_with_limited_protection)
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertShown(R.string.goal_what_brings_you_here)

        // On the first page back leaves the app.
        activity.onBackPressedDispatcher.onBackPressed()
        // No page is left, so the activity finishes.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun skipOnThePaywallGoesOnWithTheSetup() {
        start()
        passWelcome()
        // onNodeWithText needs exactly one match, so the paywall shows a single skip.
        compose.onNodeWithText(text(R.string.action_skip)).performClick()
        compose.waitForIdle()

        assertShown(R.string.what_lock_do_you_use)
        assertFalse(prefs.getBoolean("key_setup_complete", false))
    }

    @Test
    fun laterStartsGoStraightToTheMainScreen() {
        // commit, not apply, so the flag is written before the activity starts.
        prefs.edit().putBoolean("key_setup_complete", true).commit()
        start()

        assertNull(activity.supportFragmentManager.fragments.firstOrNull { it is OnboardingFragment })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottom_navigation)!!.visibility)
    }

    @Test
    fun emailPageConnectsGmailAndConfirmsTheRecipient() {
        shadowOf(AccountManager.get(app)).addAccount(Account("owner@gmail.com", "com.google"))
        start()
        passWelcome()
        // Six skips go from the paywall to the e-mail page.
        skipPages(6)
        assertShown(R.string.onboarding_email_title)

        // Offline, the page only says that it needs the internet.
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Kept so the same network can be restored once the offline case is done.
        val network = app.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        click(R.string.enable_alert_emails)
        assertShown(R.string.error_noNetwork)
        click(R.string.action_ok)
        connectivity.setActiveNetworkInfo(network)

        click(R.string.enable_alert_emails)
        assertShown(R.string.onboarding_email_dialog_gmail_use)
        click(R.string.action_next)
        assertShown(R.string.onboarding_email_dialog_select_account)
        click(R.string.action_next)
        // The user picks the account in the system's account chooser.
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Answered as the chooser answers, with the account name under KEY_ACCOUNT_NAME.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "owner@gmail.com"))
        // Polls until the sender account is stored, at most 100 rounds of 20 ms (2 s).
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (prefs.contains("key_email_sender_account")) break
            Thread.sleep(20)
        }
        compose.waitForIdle()

        assertShown(R.string.onboarding_email_success_dialog_title)
        click(R.string.action_ok)
        assertEquals("owner@gmail.com", prefs.getString("key_email_sender_account", null))
        // The recipient is the sender account itself.
        assertEquals("owner@gmail.com", prefs.getString("key_email_sender_recipient", null))
        assertTrue(prefs.getBoolean("key_send_email", false))
        assertShown(R.string.email_enabled)
        click(R.string.action_next)
        assertShown(R.string.onboarding_test_picture_title)
    }

    @Test
    fun emailFaqShowsEachQuestionAboveItsAnswer() {
        start()
        passWelcome()
        skipPages(6)
        click(R.string.enable_alert_emails)
        click(R.string.action_next)
        // Leaving the account dialog without choosing opens the questions on the Gmail access.
        ShadowDialog.getLatestDialog().onBackPressed()
        compose.waitForIdle()

        click(R.string.faq_revoke_access_q)
        assertShown(R.string.faq_revoke_access_a)
    }

    @Test
    fun turningTheScreenDuringTheGmailSignInLeavesNoSpinner() {
        start()
        passWelcome()
        skipPages(6)
        click(R.string.enable_alert_emails)
        click(R.string.action_next)
        // The second Next on the dialogs opens the account chooser.
        click(R.string.action_next)

        // The account chooser is open when the screen is made again.
        controller.recreate()
        compose.waitForIdle()
        assertShown(R.string.onboarding_email_title)
        // No dialog and no spinner are left after the screen is made again.
        compose.onNode(isDialog()).assertDoesNotExist()
    }

    @Test
    fun languagePickerSetsTheAppLanguage() {
        start()
        // Android 13+ applies the language the app asked for as a configuration change and shows
        // the screen again; the test plays that part of the system.
        fun pick(shown: String, name: String, tag: String) {
            compose.onNodeWithText(shown).performClick()
            compose.waitForIdle()
            compose.onNodeWithText(name).performClick()
            compose.waitForIdle()
            assertEquals(tag, AppCompatDelegate.getApplicationLocales().toLanguageTags())
            // "+tag" adds the locale to the current qualifiers, so resources load in that
            // language.
            RuntimeEnvironment.setQualifiers("+$tag")
            controller.configurationChange().visible()
            compose.waitForIdle()
        }
        // The picker is opened by the flag text shown for it.
        val flags = activity.resources.getStringArray(R.array.lang_flags)
        pick(flags[0], "Español", "es")
        compose.onNodeWithText("¿Qué te trae por aquí?").assertIsDisplayed()
        shot("welcome-es")
        pick(flags[1], "English", "en")
        compose.onNodeWithText("What brings you here?").assertIsDisplayed()
        // Clears the app locales, so later tests do not start in the last language picked.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }
}
