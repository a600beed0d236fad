/*
 * Checks that the game counts daily play time in Settings in whole minutes while it runs, and that
 * back asks for confirmation before leaving. While the exit dialog shows, computer play is paused;
 * declining resumes it and keeps the game open. Leaving with time still left sets RESULT_CANCELED,
 * and leaving once the time is used up sets RESULT_OK.
 */
package ua.daltefen;

import android.app.Activity;

import org.junit.Test;

import ua.daltefen.players.HumanGamePlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The daily playing time runs down in the game; leaving the game is confirmed. */
public class DailyTimeTest extends GameTestBase {

    @Test
    public void eachMinuteIsCountedAndBackAsksBeforeLeaving() {
        GameActivity game = start(new HumanGamePlayer("Ann", R.drawable.task_gates));
        Settings settings = new Settings(game);
        int left = settings.getDailyGamingSessionSecondsLeft();
        idle(57);
        // After 57 seconds nothing is deducted yet; the full minute at 60 seconds takes off
        // exactly 60.
        assertEquals(left, settings.getDailyGamingSessionSecondsLeft());
        idle(3);
        assertEquals(left - 60, settings.getDailyGamingSessionSecondsLeft());
        idle(60);
        assertEquals(left - 120, settings.getDailyGamingSessionSecondsLeft());

        game.onBackPressed();
        assertEquals(game.getString(R.string.message_confirm_exit), dialogText(R.id.custom_alert_message));
        assertTrue(settings.isGamePausedForComputer());
        press(R.id.alert_negative_button);
        assertFalse(settings.isGamePausedForComputer());
        assertFalse(game.isFinishing());
        game.onBackPressed();
        press(R.id.alert_positive_button);
        assertTrue(game.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(game).getResultCode());
    }

    @Test
    public void leavingWhenTheDailyTimeIsUsedUpReturnsResultOk() {
        // One minute is stored before the game starts, so one minute of play uses it all up.
        new Settings(DalteFenApplication.getInstance()).setInt(Settings.KEY_REMAINING_DAILY_GAMING_SESSION_TIME_SECONDS, 60);
        GameActivity game = start(new HumanGamePlayer("Ann", R.drawable.task_gates));
        Settings settings = new Settings(game);
        idle(60);
        assertEquals(0, settings.getDailyGamingSessionSecondsLeft());
        game.onBackPressed();
        press(R.id.alert_positive_button);
        assertTrue(game.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
    }
}
