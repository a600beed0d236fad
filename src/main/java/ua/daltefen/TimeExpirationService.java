/*
 * Counts down two persisted timers, the remaining demo time and the time until playing is
 * restored, with a TimeIntervalExpirationManager driven by SystemClock.elapsedRealtime. Each start
 * runs handle, which passes the current elapsed time to the manager and then sets an exact wake-up
 * alarm for the next interval end. The alarm reaches AlarmBroadcastReceiver, which starts the
 * service again, so the cycle repeats until the manager reports no time left. The interval
 * callbacks keep the seconds in Settings and announce changes with the broadcast actions declared
 * here.
 */
package ua.daltefen;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

import ua.daltefen.util.TimeIntervalExpirationManager;

public class TimeExpirationService extends Service {

    public static final String TIME_SERVICE_START = "timeServiceStart";
    public static final String TAG = "TIME";
    /**
     * Each action is the simple class name plus a suffix, for example
     * "TimeExpirationService-session-unblocked".
     */
    public static final String SESSION_UNBLOCK_INTENT = TimeExpirationService.class.getSimpleName() + "-session-unblocked";
    public static final String DEMO_EXPIRATION_INTENT = TimeExpirationService.class.getSimpleName() + "-demo-expired";
    public static final String SESSION_TIME_CHANGE_INTENT = TimeExpirationService.class.getSimpleName() + "-session-time-change";

    private TimeIntervalExpirationManager timeIntervalExpirationManager;
    private Settings settings;
    private ActivatedDevicesEdit activatedDevicesEdit;

    public static void startService(Context context) {
        Log.d(TIME_SERVICE_START, Log.getStackTraceString(new Throwable()));
        Intent intent = new Intent(context, TimeExpirationService.class);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        activatedDevicesEdit = new ActivatedDevicesEdit(getApplicationContext());
        settings = new Settings(this);
        // The first argument is the elapsed time at creation, followed by the two intervals: demo
        // first, then play-time restoring.
        timeIntervalExpirationManager = new TimeIntervalExpirationManager(getTime(),
            new TimeIntervalExpirationManager.TimeInterval[]{new TimeIntervalExpirationManager.TimeInterval() {
                @Override
                public long getMillisecondsLeft() {
                    return settings.getSecondsLeftUntilDemoExpiration() * 1000;
                }

                @Override
                public void setMillisecondsLeft(long millis) {
                    // The cast applies to millis + 500 before dividing, which rounds to the
                    // nearest second: 1499 ms gives 1, and 1500 ms gives 2.
                    int seconds = (int) (millis + 500) / 1000;
                    Log.d(TAG, "Seconds left demo: " + seconds);
                    settings.setSecondsLeftUntilDemoExpiration(seconds);
                    activatedDevicesEdit.updateRemainingDemoTimeForUser(seconds);
                }

                @Override
                public void notifyExpired() {
                    sendBroadcast(new Intent(DEMO_EXPIRATION_INTENT));
                    Log.d(TAG, "Demo time is up, a purchase is required now");
                }
            }, new TimeIntervalExpirationManager.TimeInterval() {
            @Override
            public long getMillisecondsLeft() {
                return settings.getSecondsLeftUntilGameTimeRestoring() * 1000;
            }

            @Override
            public void setMillisecondsLeft(long millis) {
                int seconds = (int) (millis + 500) / 1000;
                Calendar calendar = Calendar.getInstance();
                int hours = calendar.get(Calendar.HOUR_OF_DAY);
                int minutes = calendar.get(Calendar.MINUTE);
                int secondsTime = calendar.get(Calendar.SECOND);
                // Fields are not zero-padded, so 6:05:03 is written as 6:5:3.
                String time = hours + ":" + minutes + ":" + secondsTime;
                appendLog(time + "// Seconds left till unblock: " + seconds);
                Log.d(TAG, "Seconds left game time restore unblock: " + seconds);
                // Saved before the broadcast below; setInt commits synchronously, so receivers
                // that read Settings see the new value.
                settings.setSecondsLeftUntilGameTimeRestoring(seconds);
                sendBroadcast(new Intent(SESSION_TIME_CHANGE_INTENT));
            }

            @Override
            public void notifyExpired() {
                // The day's playing time comes back whether or not the session is blocked; the
                // notification and unblock broadcast are sent only for a block, so once per block.
                if (settings.isGamingSessionBlocked()) {
                    appendLog("Time left till unblock: " + settings.getSecondsLeftUntilGameTimeRestoring() + " Game is now supposed to unblock");
                    showTimeRestoredNotification();
                    sendBroadcast(new Intent(SESSION_UNBLOCK_INTENT));
                    Log.d(TAG, "Game unblocked, gaming time restored");
                }
                // Runs after the check, so the flag tested above still shows the block; calling it
                // first would suppress the notification and the unblock broadcast.
                settings.unblockGamingSession();
            }
        }}
    );
    }

    private long getTime() {
        // Time since boot, including deep sleep and unaffected by wall-clock changes, which
        // matches the ELAPSED_REALTIME_WAKEUP base of the alarm set in handle.
        return SystemClock.elapsedRealtime();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handle();
        // START_STICKY asks the system to recreate the service after it is killed; handle ignores
        // the intent, so a null intent works the same way.
        return START_STICKY;
    }

    private void handle() {
        timeIntervalExpirationManager.handleIntervalEnd(getTime());
        // When this is zero or less no alarm is set, and nothing restarts the service until
        // startService is called again.
        long remainingMilliseconds = timeIntervalExpirationManager.getNextIntervalMilliseconds();
        if (remainingMilliseconds > 0) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this, AlarmBroadcastReceiver.class);
            // The same request code and intent yield the same PendingIntent, so each new alarm
            // replaces the previous one instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
            // From KitKat on, set is inexact and may be delayed, so setExact keeps the wake-up at
            // the interval end.
            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, getTime() + remainingMilliseconds, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, getTime() + remainingMilliseconds, pendingIntent);
            }
        }
    }

    private void showTimeRestoredNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, GameStartActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, 0);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ws).setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.you_can_play_again_today)).setAutoCancel(true).setContentIntent(contentIntent)
                .getNotification();
        // The id is fixed at 0, so a new notification replaces one that is still shown.
        notificationManager.notify(0, notification);
    }

    /**
     * Appends one line to Logs.txt in a fixed directory, creating both when needed; any
     * IOException is printed and ignored.
     */
    public void appendLog(String logText) {
        File dir = new File("/sdcard/DalteFenLogs/");
        dir.mkdirs();
        File logFile = new File(dir, "Logs.txt");
        // Logs the app's internal files path, not the path of the log file written below.
        Log.d("APP_PATH", "path: " +  getFilesDir().getAbsolutePath());
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(logText);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Target of the alarm set in handle: each firing starts the service, whose onStartCommand runs
     * handle again. It is static, so the system can create it without a service instance.
     */
    public static class AlarmBroadcastReceiver extends WakefulBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            TimeExpirationService.startService(context);
        }
    }
}
