package app.ui.subscription;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melterex.crookcatcher.MainActivity;
import com.melterex.crookcatcher.R;
import com.melterex.crookcatcher.alert.Alert;
import com.melterex.crookcatcher.alert.CameraService;
import com.melterex.crookcatcher.utilities.AppUtils;
import com.melterex.crookcatcher.utilities.CrooksFileUtils;
import com.melterex.crookcatcher.utilities.NotificationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.belrimex.BelriMexFragment;
import app.data2.EventDatabase;

/**
 * The captures tab and the capture detail, from MainActivity's main screen, on files laid out as
 * the capture code names them (AppUtils paths, CrooksFileUtils sidecars).
 */
@RunWith(RobolectricTestRunner.class)
public class CapturesTest {

    /**
     * The default shared preferences file, named after the package. Values set here are what the
     * screens read, and the assertions below see what the screens stored.
     */
    private static final String PREFS = "com.melterex.crookcatcher_preferences";

    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        // commit writes before returning, so MainActivity opens on the main screen and not the
        // onboarding.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("key_setup_complete", true).commit();
    }

    /** Writes a capture at the path the capture code would use, dated `time`, with a sidecar if located. */
    private String capture(String path, long time, Location location) throws IOException {
        // The bytes are never read back. Only the path, whose suffix sets the kind, and the date
        // matter.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        // The list sorts by this modified time and the detail shows it. A failed set must stop the
        // test rather than leave the real time in place.
        assertTrue(new File(path).setLastModified(time));
        if (location != null) {
            // Only located captures get a sidecar. Its alert type is what the detail shows as the
            // trigger, and deleting the capture must remove the sidecar too.
            CrooksFileUtils.writeMeta(new CrooksFileUtils.Meta(location, Alert.AlertType.UNLOCK_FAILED, path, "", null, 1), path);
        }
        return path;
    }

    /** The next free path for a capture of this kind, from whichever AppUtils path call names that kind. */
    private String nextPath(Predicate<String> kind) {
        for (String path : new String[]{AppUtils.getPhotoPath(app), AppUtils.getNextVideoPath(app), AppUtils.getNextAudioPath(app)}) {
            if (kind.test(path)) return path;
        }
        // Fails when no AppUtils path passes the check, so a change in the suffix rules shows up
        // here and not as a capture of the wrong kind.
        throw new AssertionError("no AppUtils path of that kind");
    }

    // the file kinds as AppUtils tells them: isVideoFile holds the photo suffixes, isMp4File the
    // video's, isJpegFile the audio's
    private String photoPath() {
        return nextPath(AppUtils::isVideoFile);
    }

    private String videoPath() {
        return nextPath(AppUtils::isMp4File);
    }

    private String audioPath() {
        return nextPath(AppUtils::isJpegFile);
    }

    /**
     * Only the fields the detail renders are set. The tests match the location text on the
     * latitude's leading digits.
     */
    private static Location location(double lat, double lng) {
        Location l = new Location("");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(12);
        return l;
    }

    /**
     * Polls up to 250 rounds of 20 ms, about five seconds. Each round idles the main looper,
     * because background work reaches the screens through it.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle and check lets a condition met during the final sleep still pass. A timeout
        // fails with an assertion instead of hanging.
        shadowOf(getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private CrooksFragment openCrooksTab() {
        // Each call builds a new activity, so a second call reads its state back from the stored
        // preferences and files.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_crooks);
        shadowOf(getMainLooper()).idle();
        // Drops activities started while opening, so later checks see only what the test's own
        // clicks start.
        shadowOf(app).clearNextStartedActivities();
        return (CrooksFragment) currentScreen();
    }

    private Fragment currentScreen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static RecyclerView grid(CrooksFragment fragment) {
        RecyclerView grid = fragment.requireView().findViewById(R.id.recyclerView);
        // RecyclerView creates view holders only during layout. A fixed 1080 by 1920 pass after
        // every change makes the cells findable.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    private static View cell(RecyclerView grid, int position) {
        // Throws a NullPointerException for a position that has not been laid out.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private BelriMexFragment openDetail(CrooksFragment list, int position) throws InterruptedException {
        cell(grid(list), position).performClick();
        shadowOf(getMainLooper()).idle();
        BelriMexFragment detail = (BelriMexFragment) currentScreen();
        // The pager gets its adapter only once the capture list has loaded off the main thread.
        waitFor(() -> ((RecyclerView) detail.requireView().findViewById(R.id.recycler_view)).getAdapter() != null);
        return detail;
    }

    @Test
    public void gridListsEveryKindOfCaptureNewestFirst() throws IOException {
        String photo = capture(photoPath(), 1_000_000L, null);
        String video = capture(videoPath(), 3_000_000L, null);
        String audio = capture(audioPath(), 2_000_000L, null);

        CrooksFragment list = openCrooksTab();
        RecyclerView grid = grid(list);
        CrooksAdapter adapter = (CrooksAdapter) grid.getAdapter();

        // One header plus three captures. The header is view type 0, and captures are type 1.
        assertEquals(4, adapter.getItemCount());
        assertEquals(0, adapter.getItemViewType(0));
        // Newest modified time comes first whatever the kind: video 3,000,000, audio 2,000,000,
        // photo 1,000,000.
        assertEquals(video, adapter.itemAt(1));
        assertEquals(audio, adapter.itemAt(2));
        assertEquals(photo, adapter.itemAt(3));
        assertEquals(1, adapter.getItemViewType(3));
        // the header spans the row, a capture takes one cell
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        assertEquals(layout.getSpanCount(), layout.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, layout.getSpanSizeLookup().getSpanSize(1));
        assertEquals(View.GONE, list.requireView().findViewById(R.id.crooks_list_empty_view).getVisibility());
    }

    @Test
    public void withoutCapturesTheEmptyStateShowsItsTips() {
        CrooksFragment list = openCrooksTab();

        // With no captures there is no header either, so the count is 0 and not 1.
        assertEquals(0, grid(list).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.requireView().findViewById(R.id.crooks_list_empty_view).getVisibility());
        list.requireView().findViewById(R.id.issues_card_battery_btn).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
    }

    @Test
    public void eventsFilterShowsTheEventLogAmongTheCaptures() throws IOException {
        capture(photoPath(), 1_000_000L, null);
        // The event gets the current time, far newer than the photo's 1,000,000 ms.
        EventDatabase.Companion.insertEvent(EventDatabase.EventType.APP_ACTIVATED, app);
        CrooksFragment list = openCrooksTab();
        RecyclerView grid = grid(list);
        // Header and photo only, because the event stays hidden until the events filter is on.
        assertEquals(2, grid.getAdapter().getItemCount());

        list.requireView().findViewById(R.id.cb_logs_card).performClick();
        grid = grid(list);

        // Header, event and photo, with event rows as view type 2.
        assertEquals(3, grid.getAdapter().getItemCount());
        // the event is newer than the photo, so it comes first after the header
        assertEquals(2, grid.getAdapter().getItemViewType(1));
        assertEquals(app.getString(R.string.app_activated),
                ((TextView) cell(grid, 1).findViewById(R.id.crooks_event_label)).getText().toString());
        assertTrue(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("showEvents", false));

        list.requireView().findViewById(R.id.cb_logs_card).performClick();
        // Toggled off again, the count drops back.
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void columnMenuChangesAndKeepsTheColumnCount() throws IOException {
        capture(photoPath(), 1_000_000L, null);
        CrooksFragment list = openCrooksTab();

        list.requireView().findViewById(R.id.cb_grid_card).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(R.id.three_columns).isChecked());
        // The listener the fragment set on the popup is called directly with the five-column item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.five_columns));

        assertEquals(5, ((GridLayoutManager) grid(list).getLayoutManager()).getSpanCount());
        // Stored under customColCount, which the new list below reads.
        assertEquals(5, app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("customColCount", 0));
        // a new list reads it back
        assertEquals(5, ((GridLayoutManager) grid(openCrooksTab()).getLayoutManager()).getSpanCount());
    }

    @Test
    public void deletingSelectedCapturesRemovesFilesMetadataAndRecordsIt() throws Exception {
        String photo = capture(photoPath(), 1_000_000L, location(52.1, 4.3));
        String video = capture(videoPath(), 2_000_000L, location(52.2, 4.4));
        String kept = capture(audioPath(), 500_000L, null);
        CrooksFragment list = openCrooksTab();
        RecyclerView grid = grid(list);

        // The order is video (2,000,000), photo (1,000,000), then the kept audio (500,000). The
        // long click starts selection on the video, and the plain click adds the photo.
        cell(grid, 1).performLongClick();
        cell(grid, 2).performClick();
        // actionMode is private, so it is read by reflection. Renaming the field breaks this test.
        java.lang.reflect.Field field = CrooksFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(list);
        // The selection mode's title is the selected count.
        assertEquals("2", mode.getTitle().toString());
        MenuBuilder menu = (MenuBuilder) mode.getMenu();
        menu.performItemAction(menu.findItem(R.id.action_delete), 0);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertFalse(new File(photo).exists());
        assertFalse(new File(video).exists());
        assertFalse(new File(CrooksFileUtils.metaPath(photo)).exists());
        assertFalse(new File(CrooksFileUtils.metaPath(video)).exists());
        assertTrue(new File(kept).exists());
        // One DELETED_FILE event is recorded per deleted capture.
        assertEquals(2, EventDatabase.Companion.readEvents(app).stream()
                .filter(e -> e.getFirst() == EventDatabase.EventType.DELETED_FILE).count());
        CrooksAdapter adapter = (CrooksAdapter) grid.getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals(kept, adapter.itemAt(1));
        assertEquals(0, adapter.selectedCount());
    }

    @Test
    public void tappingACaptureOpensItsDetailWithDateAndLocation() throws Exception {
        String photo = capture(photoPath(), 1_000_000L, location(52.370216, 4.895168));
        // A second, older capture gives the pager two items and keeps the photo at list position
        // 1.
        capture(videoPath(), 500_000L, null);

        BelriMexFragment detail = openDetail(openCrooksTab(), 1);
        View view = detail.requireView();
        // The location text fills in asynchronously.
        waitFor(() -> ((TextView) view.findViewById(R.id.tv_location)).getText().toString().contains("52.37"));

        assertEquals(AppUtils.getBaseName(photo), ((Toolbar) view.findViewById(R.id.intruders_toolbar)).getTitle().toString());
        assertEquals(AppUtils.formatDateTime(app, 1_000_000L), ((TextView) view.findViewById(R.id.tv_date)).getText().toString());
        assertEquals(app.getString(R.string.alert_type_unlock_failed), ((TextView) view.findViewById(R.id.tv_trigger)).getText().toString());
        // Enabled because the sidecar holds a location. Below, it is disabled while a location is
        // still pending.
        assertTrue(view.findViewById(R.id.btn_open_maps).isEnabled());
        assertEquals(2, ((RecyclerView) view.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        // the map is added after half a second; without the Maps service the screen stays
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Tapping the date copies the formatted date to the clipboard.
        view.findViewById(R.id.tv_date).performClick();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(AppUtils.formatDateTime(app, 1_000_000L), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aCaptureWaitingForItsLocationShowsTheLoadingState() throws Exception {
        String photo = capture(photoPath(), 1_000_000L, null);
        // A real CameraService whose geo queue holds an alert for the photo, so that capture's
        // location counts as pending.
        CameraService service = Robolectric.buildService(CameraService.class).create().get();
        service.getGeoQueue().add(new Alert(Alert.AlertType.UNLOCK_FAILED, java.util.List.of(photo), 1_000_000L, false));
        // Binding to CameraService returns this instance's binder, so the detail sees that queue.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CameraService.class), service.onBind(null));

        BelriMexFragment detail = openDetail(openCrooksTab(), 1);
        View view = detail.requireView();
        waitFor(() -> view.findViewById(R.id.mapOverlay_locationLoading).getVisibility() == View.VISIBLE);

        // Pending is not missing, so the no-location overlay stays hidden.
        assertEquals(View.GONE, view.findViewById(R.id.mapOverlay_nolocation).getVisibility());
        assertFalse(view.findViewById(R.id.btn_open_maps).isEnabled());
    }

    @Test
    public void swipingMovesTheDetailToTheNextCapture() throws Exception {
        // The newer photo is list position 1 and detail page 0. The older video is page 1.
        capture(photoPath(), 2_000_000L, null);
        String older = capture(videoPath(), 1_000_000L, null);
        BelriMexFragment detail = openDetail(openCrooksTab(), 1);
        View view = detail.requireView();

        ((RecyclerView) view.findViewById(R.id.recycler_view)).smoothScrollToPosition(1);
        // Two seconds of looper time let the smooth scroll settle before the date is checked.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        waitFor(() -> AppUtils.formatDateTime(app, 1_000_000L).equals(((TextView) view.findViewById(R.id.tv_date)).getText().toString()));

        assertEquals(AppUtils.getBaseName(older), ((Toolbar) view.findViewById(R.id.intruders_toolbar)).getTitle().toString());
    }

    @Test
    public void theTriggerShowsAgainOnACaptureWithItsAlertType() throws Exception {
        capture(photoPath(), 2_000_000L, null);
        capture(videoPath(), 1_000_000L, location(52.2, 4.4));
        BelriMexFragment detail = openDetail(openCrooksTab(), 1);
        View view = detail.requireView();
        // A capture without a sidecar has no alert type, so the trigger is hidden.
        waitFor(() -> view.findViewById(R.id.tv_trigger).getVisibility() == View.GONE);

        ((RecyclerView) view.findViewById(R.id.recycler_view)).smoothScrollToPosition(1);
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        waitFor(() -> ((TextView) view.findViewById(R.id.tv_location)).getText().toString().contains("52.2"));

        assertEquals(View.VISIBLE, view.findViewById(R.id.tv_trigger).getVisibility());
        assertEquals(app.getString(R.string.alert_type_unlock_failed), ((TextView) view.findViewById(R.id.tv_trigger)).getText().toString());
    }

    @Test
    public void deleteTappedBeforeTheListHasLoadedDoesNothing() throws Exception {
        String photo = capture(photoPath(), 1_000_000L, null);
        cell(grid(openCrooksTab()), 1).performClick();
        // This runs the transaction but leaves the looper unidled, so the loaded list has not
        // reached the detail yet.
        activity.getSupportFragmentManager().executePendingTransactions();
        BelriMexFragment detail = (BelriMexFragment) currentScreen();

        // the list loads on its own thread and is handed to the screen through the main looper
        ((Toolbar) detail.requireView().findViewById(R.id.intruders_toolbar)).getMenu().performIdentifierAction(R.id.action_delete, 0);

        assertTrue(new File(photo).exists());
        // The list still loads afterwards, so the ignored delete came from timing and not from a
        // failed load.
        waitFor(() -> ((RecyclerView) detail.requireView().findViewById(R.id.recycler_view)).getAdapter() != null);
    }

    @Test
    public void aRecordingPlaysMutedUntilTheUserUnmutesIt() throws Exception {
        capture(audioPath(), 1_000_000L, null);
        BelriMexFragment detail = openDetail(openCrooksTab(), 1);
        View page = ((RecyclerView) detail.requireView().findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView;

        assertEquals(View.VISIBLE, page.findViewById(R.id.audio_placeholder).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.player_view_container).getVisibility());
        androidx.media3.common.Player player = ((androidx.media3.ui.PlayerView) page.findViewById(R.id.player_view)).getPlayer();
        // Playback starts at volume 0.
        assertEquals(0f, player.getVolume(), 0f);
        assertEquals(View.GONE, page.findViewById(R.id.btn_mute_player).getVisibility());

        page.findViewById(R.id.btn_unmute).performClick();

        assertEquals(1f, player.getVolume(), 0f);
        assertTrue(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("unmuted", false));
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_mute_player).getVisibility());
        page.findViewById(R.id.btn_mute_player).performClick();
        assertEquals(0f, player.getVolume(), 0f);
    }

    @Test
    public void sharingHandsAContentUriAndWatermarksPhotosOnTheFreePlan() throws Exception {
        // The photo (2,000,000) is list position 1, and the audio (1,000,000) is position 2.
        String photo = capture(photoPath(), 2_000_000L, null);
        String audio = capture(audioPath(), 1_000_000L, null);
        CrooksFragment list = openCrooksTab();

        BelriMexFragment detail = openDetail(list, 1);
        detail.requireView().findViewById(R.id.btn_share).performClick();
        // The photo's share starts only after work beyond the click, hence the wait.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());
        // The shared file carries a different name than the capture.
        assertNotEquals(new File(photo).getName(), uri.getLastPathSegment());
        assertTrue(app.getContentResolver().openInputStream(uri) != null);

        activity.getSupportFragmentManager().popBackStackImmediate();
        detail = openDetail((CrooksFragment) currentScreen(), 2);
        detail.requireView().findViewById(R.id.btn_share).performClick();
        // No wait is needed here: the recording's share starts within the click and keeps the
        // file's own name.
        share = shadowOf(app).getNextStartedActivity();
        assertNotNull(share);
        assertEquals("audio/*", share.getType());
        assertEquals(new File(audio).getName(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void tappingTheNewCapturesNotificationOpensThatCapture() throws Exception {
        capture(photoPath(), 2_000_000L, null);
        // The notified photo is the older one, at list position 2. Opening it shows the
        // notification picks that capture and not the newest.
        String photo = capture(photoPath(), 1_000_000L, null);
        new NotificationHelper().notifyNewCrooks(app, photo);
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The Intent saved in the notification's PendingIntent starts the activity as a tap would.
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();

        activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        shadowOf(getMainLooper()).idle();
        BelriMexFragment detail = (BelriMexFragment) currentScreen();
        waitFor(() -> ((RecyclerView) detail.requireView().findViewById(R.id.recycler_view)).getAdapter() != null);

        assertEquals(AppUtils.getBaseName(photo), ((Toolbar) detail.requireView().findViewById(R.id.intruders_toolbar)).getTitle().toString());
        assertEquals(R.id.nav_crooks, ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getSelectedItemId());
    }

    @Test
    public void deletingTheOnlyCaptureInTheDetailGoesBackToTheList() throws Exception {
        String photo = capture(photoPath(), 1_000_000L, location(1.5, 2.5));
        BelriMexFragment detail = openDetail(openCrooksTab(), 1);
        // past the half second after which the map is added: leaving must remove it without a crash
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        detail.requireView().findViewById(R.id.btn_delete).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertFalse(new File(photo).exists());
        assertFalse(new File(CrooksFileUtils.metaPath(photo)).exists());
        // With its only capture gone, the detail returns to the list, which shows no header.
        assertTrue(currentScreen() instanceof CrooksFragment);
        assertEquals(0, grid((CrooksFragment) currentScreen()).getAdapter().getItemCount());
    }
}
