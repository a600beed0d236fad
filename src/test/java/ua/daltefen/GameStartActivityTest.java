/*
 * Robolectric tests of the start screen. They check the title, the loading bar and the theme
 * music, the device's demo time in the online database, the play gate and the links. Each test
 * calls start() to build the activity and drain the main looper. Between clicks it changes state
 * through Settings, and it finds the visible screen with shownFragment. The device's online entry
 * is shared by every test and outlives each run, so it is cleared before and after each one.
 * storeDemoSeconds and storedDemoSeconds write it and read it back by idling until the database
 * callback has run.
 */
package ua.daltefen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers fix a landscape 640x360 dp mdpi screen, so every test lays out the start screen
 * the same way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class GameStartActivityTest {
    /**
     * Set by start(); a test that reads it first would get null.
     */
    private GameStartActivity activity;
    /**
     * Bound to the started activity; the tests write the blocked, demo and daily-time state
     * through it, which the play button then reads.
     */
    private Settings settings;

    @Before
    public void setUp() {
        // Every MediaPlayer source reports a 500 ms length and no preparation delay, so the theme
        // players can be created without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // With no stored entry, a start registers the device afresh with the resource's demo time;
        // storedDemoTimeOnlyGoesDown writes its own value after this.
        storeDemoSeconds(null);
    }

    /** The online database outlives the test: leave this device unregistered, as found. */
    @After
    public void tearDown() {
        storeDemoSeconds(null);
    }

    /**
     * The single node, activatedDevicesIds/<test device id>, that all the database helpers touch.
     */
    private static DatabaseReference deviceEntry() {
        return FirebaseDatabase.getInstance().getReference().child("activatedDevicesIds").child(TestDevice.DEVICE_ID);
    }

    /** Sets (null: removes) this device's demo seconds in the online database. */
    static void storeDemoSeconds(Long seconds) {
        deviceEntry().setValue(seconds);
        // Runs whatever was posted to the main looper by the write before the caller goes on.
        idle();
    }

    /**
     * The one-element array lets the anonymous listener hand its result out. The value stays null
     * if the node is absent or no callback came during the idle. Firebase returns whole numbers as
     * Long, so callers compare with 300L and not 300.
     */
    private static Object storedDemoSeconds() {
        Object[] value = new Object[1];
        deviceEntry().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {}
        });
        idle();
        return value[0];
    }

    /**
     * Runs only the tasks already due; the clock is not moved on, unlike idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        // setupActivity takes the activity through create, start and resume before the looper is
        // drained.
        activity = Robolectric.setupActivity(GameStartActivity.class);
        settings = new Settings(activity);
        idle();
    }

    private void clickPlay() {
        activity.findViewById(R.id.button_play).performClick();
        idle();
    }

    /**
     * Returns the first container child of this type whose whole ancestor chain is visible
     * (isShown). It returns null if there is none, and the tests use that to assert a screen is
     * not showing.
     */
    private View shownFragment(Class<?> type) {
        ViewGroup container = activity.findViewById(R.id.fragment_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (type.isInstance(container.getChildAt(i)) && container.getChildAt(i).isShown()) {
                return container.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void startShowsTitleLoadsCardsRegistersDeviceAndQueriesBilling() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer made during start, so the test can check which
        // source is playing and how many players were released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start();
        SharedPreferences prefs = activity.getSharedPreferences("default", 0);
        ProgressBar progress = activity.findViewById(R.id.progress_bar);
        // Loading counts as done once the billing answer is saved in the preferences and the
        // progress bar is gone; both must hold before the checks below.
        BillingTest.idleUntil(() -> prefs.contains(Settings.KEY_IS_GAME_BOUGHT_BY_USER)
                && progress.getVisibility() == View.GONE);

        assertNotNull(((ImageView) activity.findViewById(R.id.image_view_solomon)).getDrawable());
        assertEquals(activity.getString(R.string.app_name),
                ((TextView) activity.findViewById(R.id.text_view_app_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_play).getVisibility());
        // A full bar: progress has reached its maximum when loading ends.
        assertEquals(22, progress.getMax());
        assertEquals(22, progress.getProgress());
        assertTrue(players.stream().anyMatch(p -> p.getSourceResId() == R.raw.start_theme
                && p.getState() == ShadowMediaPlayer.State.STARTED));
        // each new theme player releases the one before
        assertEquals(1, players.stream().filter(p -> p.getState() != ShadowMediaPlayer.State.END).count());

        int demo = activity.getResources().getInteger(R.integer.demo_time_seconds);
        // The stored value is the resource's demo seconds because setUp removed the entry first;
        // it comes back as a Long.
        assertEquals((long) demo, storedDemoSeconds());
        assertEquals(TestDevice.DEVICE_ID, settings.getCurrentUser().getDeviceId());
        assertEquals(demo, settings.getCurrentUser().getSecondsLeftForDemo());
        assertTrue(shadowOf(activity.getApplication()).getAllStartedServices().stream().anyMatch(service ->
                service.getComponent() != null && service.getComponent().getClassName().equals(TimeExpirationService.class.getName())));
        assertFalse(settings.isGameBought());
    }

    // Daily time left -> player selection
    @Test
    public void playWithDailyTimeLeftFlipsToPlayerSelection() {
        // A fresh start has daily time left, so play shows the player selection and hides the
        // title screen.
        start();
        clickPlay();
        assertNotNull(shownFragment(FragmentWithPlayerSelection.class));
        assertFalse(activity.findViewById(R.id.fragment_with_app_name).isShown());
    }

    // Play gate order: an expired demo comes before the block, the block before the daily time.
    @Test
    public void playGateOffersPurchaseBeforeBlockAndBlockBeforeDailyTime() {
        // The spy is installed before start so that the purchase flow it records is the one the
        // activity uses.
        BillingTest.BillingSpy billing = new BillingTest.BillingSpy().install();
        start();
        settings.blockGamingSession();
        settings.setSecondsLeftUntilDemoExpiration(0);
        // Both the block and an expired demo hold; the expired demo wins, with a dialog and no
        // toast.
        clickPlay();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.title_demo_time_expired),
                ((TextView) dialog.findViewById(R.id.custom_alert_title)).getText().toString());
        assertNull(ShadowToast.getLatestToast());
        dialog.findViewById(R.id.alert_positive_button).performClick();
        idle();
        // The positive button asks to buy the item SKU once; the spy does not complete the
        // purchase, so the game stays unbought.
        assertEquals(List.of(GameStartActivity.ITEM_SKU), billing.buyRequests);
        assertFalse(settings.isGameBought());

        // With demo time back, the block is the first gate: a toast, no new dialog and no
        // selection screen.
        settings.setSecondsLeftUntilDemoExpiration(100);
        clickPlay();
        assertEquals(activity.getString(R.string.toast_gaming_time_has_ended_for_today),
                ShadowToast.getTextOfLatestToast());
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertNull(shownFragment(FragmentWithPlayerSelection.class));
    }

    // Play gate: daily time used -> the quiz once; after the extension nothing opens.
    @Test
    public void playWithDailyTimeUsedOpensQuizUnlessExtended() {
        start();
        VersesSource verses = new VersesSource(activity);
        for (int i = 0; i < 3; i++) {
            verses.takeVerseAndMarkAsUsed();
        }
        // No daily time left, and the one extension already used: play opens nothing and the title
        // stays.
        settings.setInt(Settings.KEY_REMAINING_DAILY_GAMING_SESSION_TIME_SECONDS, 0);
        settings.increaseNumberOfTimesExtendingGamingSession();
        clickPlay();
        assertNull(shownFragment(FragmentWithBibleQuestions.class));
        assertTrue(activity.findViewById(R.id.fragment_with_app_name).isShown());

        // With the extension count reset, the same play opens the Bible questions instead of the
        // player selection.
        settings.resetNumberOfTimesIncreasingGamingSession();
        clickPlay();
        assertNotNull(shownFragment(FragmentWithBibleQuestions.class));
        assertNull(shownFragment(FragmentWithPlayerSelection.class));
    }

    @Test
    public void websiteOpensBrowserAndAboutUsOpensItsScreen() {
        start();
        View website = activity.findViewById(R.id.webpage_adress_text_view);
        long now = SystemClock.uptimeMillis();
        // Raw DOWN and UP events go through the view's touch handling rather than performClick.
        website.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        website.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // Moving the clock on 100 ms lets work posted with a delay run before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http", browser.getData().getScheme());

        activity.findViewById(R.id.text_view_about_us).performClick();
        assertEquals(AboutUsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // A game ended with no time left after the day's extension blocks the session.
    @Test
    public void gameEndedAfterExtensionBlocksSession() {
        start();
        clickPlay();
        settings.increaseNumberOfTimesExtendingGamingSession();
        // The extension is counted after play, so that ending the game leaves no bonus to give.
        activity.startGameActivity();
        Intent game = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        // RESULT_OK stands for a finished game; the two seconds let the delayed handling post the
        // blocker layout and the toast.
        shadowOf(activity).receiveResult(game, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(settings.isGamingSessionBlocked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.game_session_blocker_layout).getVisibility());
        assertEquals(activity.getString(R.string.toast_can_only_get_bonus_time_once), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.fragment_with_app_name).isShown());
    }

    // ActivatedDevicesEdit: a second start keeps the smaller stored time; updates never raise it.
    @Test
    public void storedDemoTimeOnlyGoesDown() {
        // Stored before start, so registration finds 300 online and keeps it over the resource's
        // default.
        storeDemoSeconds(300L);
        start();
        assertEquals(300L, storedDemoSeconds());
        assertEquals(300, settings.getCurrentUser().getSecondsLeftForDemo());
        assertEquals(300, settings.getSecondsLeftUntilDemoExpiration());

        ActivatedDevicesEdit edit = new ActivatedDevicesEdit(activity);
        // A higher value (500) leaves the stored 300 alone, and a lower one (200) replaces it.
        edit.updateRemainingDemoTimeForUser(500);
        assertEquals(300L, storedDemoSeconds());
        edit.updateRemainingDemoTimeForUser(200);
        assertEquals(200L, storedDemoSeconds());
    }
}
