/*
 * Tests the time service, the receiver that restarts it on each alarm, and the boot receiver, all
 * through Robolectric's shadows of the alarm manager, notification manager and started services.
 * The device's remaining demo seconds sit in the Firebase database node for this device. The main
 * test runs one timeline: a blocked title screen, then the service started, then each scheduled
 * alarm fired in turn while the main-looper clock moves forward. After each alarm the service is
 * given the start intent the alarm produced, and lastStart holds the clock at each start so that
 * each alarm's delay can be checked in whole seconds.
 */
package ua.daltefen;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The time service, its alarm receiver and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class TimeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The node at activatedDevicesIds/<device id> holds the demo seconds left, read back as a
     * Long.
     */
    private final DatabaseReference deviceNode = FirebaseDatabase.getInstance().getReference()
            .child("activatedDevicesIds").child(TestDevice.DEVICE_ID);
    private final Settings settings = new Settings(app);
    /**
     * One controller is kept across alarms, so each restart reaches the same service instance.
     */
    private ServiceController<TimeExpirationService> service;
    private long lastStart;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void tearDown() {
        deviceNode.setValue(null); // the next start registers the device afresh
    }

    @Test
    public void bootStartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // ZERO runs the receiver now without moving the clock.
        idle(Duration.ZERO);
        assertStartedService();
    }

    @Test
    public void alarmsCountDownRestoreTheDayBlockedOrNotThenEndTheDemo() {
        // Demo 1500 s (25 min) and restore 900 s (15 min), with the session blocked, so the lock
        // shows "0 h 15 min".
        deviceNode.setValue(1500); // 25 min of demo left online
        settings.setSecondsLeftUntilGameTimeRestoring(900);
        settings.blockGamingSession();
        GameStartActivity activity = Robolectric.setupActivity(GameStartActivity.class);
        idle(Duration.ZERO);
        View lock = activity.findViewById(R.id.game_session_blocker_layout);
        TextView timeTillUnblock = activity.findViewById(R.id.text_view_time_till_unblock);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals("0 h 15 min", timeTillUnblock.getText().toString());
        // Clearing the list means that every later started service comes from an alarm.
        shadowOf(app).clearStartedServices(); // the title screen's own start

        lastStart = SystemClock.elapsedRealtime();
        service = Robolectric.buildService(TimeExpirationService.class).create().startCommand(0, 1);
        // Starting the service leaves the online demo time unchanged.
        assertEquals(1500L, readDeviceNode());

        // The first wake-up comes at 600 s, before either interval ends, because of the ten-minute
        // limit between alarms; 900 - 600 leaves 300 s of restore time, shown as "0 h 05 min".
        fireAlarmAfter(600); // at most 10 minutes between alarms; the lock's time follows
        assertTrue(settings.isGamingSessionBlocked());
        assertEquals("0 h 05 min", timeTillUnblock.getText().toString());

        // 300 s more ends the restore time. The demo had 1500 s and 900 have passed, so 600 s is
        // written to the node.
        fireAlarmAfter(300); // the session's restore time is over
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.you_can_play_again_today),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(settings.isGamingSessionBlocked());
        assertEquals(View.INVISIBLE, lock.getVisibility());
        assertEquals(600L, readDeviceNode());

        // a day played out, its extension used, with no block: the game sets the next restore
        // moment and starts the service, 2 s after the last alarm
        while (settings.getDailyGamingSessionSecondsLeft() > 0) settings.decrementDailyGamingSessionSeconds();
        settings.increaseNumberOfTimesExtendingGamingSession();
        settings.setSecondsLeftUntilGameTimeRestoring(120);
        lastStart = SystemClock.elapsedRealtime();
        service.startCommand(0, 3);
        // The service counts the 120 s from its previous start at the last alarm, which
        // fireAlarmAfter followed with a 2 s idle, so the alarm comes 120 - 2 = 118 s after this
        // start.
        fireAlarmAfter(118);
        assertEquals(3600, settings.getDailyGamingSessionSecondsLeft());
        assertEquals(0, settings.getNumberOfTimesExtendingGamingSession());
        // Play now opens player selection, showing the session is no longer blocked.
        activity.findViewById(R.id.button_play).performClick();
        idle(Duration.ofSeconds(1));
        ViewGroup screens = activity.findViewById(R.id.fragment_container);
        assertTrue(IntStream.range(0, screens.getChildCount()).mapToObj(screens::getChildAt)
                .anyMatch(screen -> screen instanceof FragmentWithPlayerSelection && screen.isShown()));

        // The demo had 600 s left at the second alarm; 2 + 118 s have passed since, so 600 - 120 =
        // 480 s remain.
        fireAlarmAfter(480); // the demo is over
        assertEquals(0L, readDeviceNode());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> TimeExpirationService.DEMO_EXPIRATION_INTENT.equals(i.getAction())));
        assertNull(alarms().peekNextScheduledAlarm()); // nothing left to wait for
    }

    /**
     * Fires the next scheduled alarm, after checking that it is an elapsed-realtime wake-up and
     * that it comes the given number of seconds after the last service start. It then passes the
     * start intent the alarm produced to the service and leaves 2 s for the screen to settle.
     */
    private void fireAlarmAfter(int seconds) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // whole seconds: frames of the title screen may move the clock a few ms meanwhile
        assertEquals(seconds, Math.round((alarm.triggerAtTime - lastStart) / 1000.0));
        // idleFor moves the paused main-looper clock exactly to the trigger time, so the service
        // sees the right elapsed time when it restarts.
        idle(Duration.ofMillis(alarm.triggerAtTime - SystemClock.elapsedRealtime()));
        alarms().fireAlarm(alarm);
        idle(Duration.ZERO);
        lastStart = SystemClock.elapsedRealtime();
        // startId 2 for each alarm restart; the intent is the one the alarm handling queued.
        service.withIntent(assertStartedService()).startCommand(0, 2);
        idle(Duration.ofSeconds(2)); // the lock's animations
    }

    private Intent assertStartedService() {
        // Each call takes the next intent from the queue, so a start is checked only once.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, TimeExpirationService.class), started.getComponent());
        return started;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Reads the node once. The callback writes into an array because the anonymous class can only
     * capture effectively final locals, and idling lets the callback run before the value is
     * returned.
     */
    private Object readDeviceNode() {
        Object[] value = new Object[1];
        deviceNode.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle(Duration.ZERO);
        return value[0];
    }

    private static void idle(Duration duration) {
        // Runs the main-thread tasks that fall due within the given time while moving the clock
        // forward; ZERO runs only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
