/*
 * Checks Settings against the app's preferences, starting from empty storage in each test. It
 * covers the daily session budget and its bonus, the block and unblock cycle, the moment time is
 * restored on the next day, and the stored device user and player list. Each test works through
 * one Settings built on the Robolectric application.
 */
package ua.daltefen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ua.daltefen.players.ComputerGamePlayer;
import ua.daltefen.players.GamePlayer;
import ua.daltefen.players.HumanGamePlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Settings' rules for the daily session and its restore time and its stored objects. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own Settings.
     */
    private final Settings settings = new Settings(RuntimeEnvironment.getApplication());

    @Test
    public void dailyTimeIsAnHourTheBonusAQuarterCountedDownByTheMinute() {
        // Empty storage gives the full hour, 3600 seconds.
        assertEquals(3600, settings.getDailyGamingSessionSecondsLeft());
        settings.setBonusDailyGamingSessionTime();
        // After the bonus, fifteen decrements bring the time to zero: a quarter hour taken a
        // minute at a time, 900 - 15 × 60 = 0.
        for (int minute = 0; minute < 15; minute++) {
            settings.decrementDailyGamingSessionSeconds();
        }
        assertEquals(0, settings.getDailyGamingSessionSecondsLeft());
        // A further decrement stops at zero rather than going negative.
        settings.decrementDailyGamingSessionSeconds();
        assertEquals(0, settings.getDailyGamingSessionSecondsLeft());
    }

    @Test
    public void unblockingRefillsTheDayAndAllowsAnotherExtension() {
        settings.setBonusDailyGamingSessionTime();
        settings.increaseNumberOfTimesExtendingGamingSession();
        settings.blockGamingSession();
        // Unblocking refills the whole hour and resets the extension count, even though the bonus
        // and one extension were used first.
        settings.unblockGamingSession();
        assertFalse(settings.isGamingSessionBlocked());
        assertEquals(3600, settings.getDailyGamingSessionSecondsLeft());
        assertEquals(0, settings.getNumberOfTimesExtendingGamingSession());
    }

    @Test
    public void timeIsRestoredAtSixTomorrowMorning() {
        settings.countAndSetTimeToRestoreEnergyUntilAllowedTimeNextDay();
        Calendar restored = Calendar.getInstance();
        // Adding the seconds left to now should reach the restore moment. The extra second makes
        // up for the part of a second lost when the count is taken in whole seconds, so the sum
        // falls in minute 0 of that hour and not one second before it.
        restored.add(Calendar.SECOND, settings.getSecondsLeftUntilGameTimeRestoring() + 1);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(tomorrow.get(Calendar.DATE), restored.get(Calendar.DATE));
        assertEquals(Settings.GAME_TIME_RENEW_MOMENT_HOURS, restored.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, restored.get(Calendar.MINUTE));
    }

    @Test
    public void deviceUserAndPlayersSurviveStorage() {
        // Empty storage holds no user.
        assertNull(settings.getCurrentUser());
        CurrentUser user = new CurrentUser();
        user.setDeviceId(TestDevice.DEVICE_ID);
        user.setSecondsLeftForDemo(1234);
        settings.setCurrentUser(user);
        assertEquals(TestDevice.DEVICE_ID, settings.getCurrentUser().getDeviceId());
        assertEquals(1234, settings.getCurrentUser().getSecondsLeftForDemo());
        // A raw string is written under the user's key in the "default" preferences file; reading
        // it back then gives null rather than an exception.
        RuntimeEnvironment.getApplication().getSharedPreferences("default", 0).edit()
                .putString(Settings.KEY_CURRENT_DEVICE_USER, "abcd").commit(); // not an object
        assertNull(settings.getCurrentUser());

        GamePlayer anna = new HumanGamePlayer("Anna", R.drawable.resource_gold);
        anna.setIsPlaying(true);
        settings.saveGamePlayers(Arrays.<GamePlayer>asList(anna, new ComputerGamePlayer("Robo", 0)));
        List<GamePlayer> players = settings.readGamePlayers();
        // Reading fills the list up to six. The saved players keep their places, names, playing
        // flag, drawable and type, and an unsaved slot gets a default name counted from one: the
        // third slot is "Player 3".
        assertEquals(6, players.size());
        assertEquals("Anna", players.get(0).getName());
        assertTrue(players.get(0).isPlaying());
        assertEquals(R.drawable.resource_gold, players.get(0).getTaskDrawableId());
        assertTrue(players.get(1) instanceof ComputerGamePlayer);
        assertEquals("Player 3", players.get(2).getName());
    }
}
