/*
 * Tests the end of a game. playTheLastJewel puts eleven jewels on the board and lets Ann's move
 * bring the twelfth, the ruby; the tests then check the new-game dialog that follows. Its positive
 * button restarts with 72 fresh cards and Ann first, and its negative button finishes with
 * RESULT_CANCELED and clears the with-computer flag. A separate test completes Ann's task with no
 * daily time left and expects only a dialog and RESULT_OK.
 */
package ua.daltefen;

import android.app.Activity;

import org.junit.Test;

import ua.daltefen.players.ComputerGamePlayer;
import ua.daltefen.players.HumanGamePlayer;
import ua.daltefen.tasks.Jewels;
import ua.daltefen.tasks.Task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The end of a game. */
public class GameEndTest extends GameTestBase {

    /** Eleven jewels are on the board; Ann's move brings the ruby, the twelfth. */
    private Jewels playTheLastJewel(GameActivity game) {
        Jewels jewels = game.findViewById(R.id.jewels);
        int[] others = {R.drawable.jewel_topaz, R.drawable.jewel_emerald, R.drawable.jewel_sapphire,
                R.drawable.jewel_carbuncle, R.drawable.jewel_diamond, R.drawable.jewel_jacinth, R.drawable.jewel_agate,
                R.drawable.jewel_amethyst, R.drawable.jewel_chrysolite, R.drawable.jewel_onyx, R.drawable.jewel_jasper};
        // Eleven jewels are added directly, leaving only the ruby's cell empty.
        for (int jewel : others) jewels.addJewel(jewel);
        game.closeTask();
        open(closed(R.drawable.jewel_ruby));
        open(closed(0));
        open(closed(R.drawable.resource_copper));
        // Clicking a closed card after three are open ends the move, which places the ruby and
        // fills the board.
        closed(R.drawable.resource_copper).performClick(); // a closed card ends the move
        idle(1);
        return jewels;
    }

    @Test
    public void fullJewelsBoardEndsTheGameAndANewGameStarts() {
        GameActivity game = start(new HumanGamePlayer("Ann", R.drawable.task_gates),
                new ComputerGamePlayer("Robo", R.drawable.task_menorah));
        GameHost host = GameHost.getInstance();
        Jewels jewels = playTheLastJewel(game);
        assertTrue(jewels.isFilled());
        assertEquals(game.getString(R.string.message_new_game), dialogText(R.id.custom_alert_message));
        press(R.id.alert_positive_button);
        idle(1);
        assertFalse(jewels.isFilled());
        // 72 cards, the same deck size as a first game, all closed and none dead.
        assertEquals(72, host.getAllCards().size());
        for (PlayingCard card : host.getAllCards()) assertFalse(card.isOpen() || card.isDead());
        assertEquals("Ann", host.getCurrentPlayer().getName());
        assertFalse(game.isFinishing());
        Settings settings = new Settings(game);
        int left = settings.getDailyGamingSessionSecondsLeft();
        // 120 simulated seconds must cost exactly 120, so only one minute timer runs after the
        // restart.
        idle(120); // the new game's minutes are counted once
        assertEquals(left - 120, settings.getDailyGamingSessionSecondsLeft());
    }

    @Test
    public void noThanksFinishesTheGameWithoutAResult() {
        GameActivity game = start(new HumanGamePlayer("Ann", R.drawable.task_gates),
                new ComputerGamePlayer("Robo", R.drawable.task_menorah));
        playTheLastJewel(game);
        press(R.id.alert_negative_button);
        assertTrue(game.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(game).getResultCode());
        // Refusing a new game also turns off the with-computer setting.
        assertFalse(new Settings(game).isGameWithComputer());
    }

    @Test
    public void completedTaskWithNoDailyTimeLeftOnlyFinishesWithResultOk() {
        // No daily time is left before the game starts.
        new Settings(DalteFenApplication.getInstance()).setInt(Settings.KEY_REMAINING_DAILY_GAMING_SESSION_TIME_SECONDS, 0);
        GameActivity game = start(new HumanGamePlayer("Ann", R.drawable.task_gates));
        Task task = game.findViewById(R.id.task_view);
        // Five resources are put on the gates task and in Ann's hand and marked dead, as if taken
        // earlier, so the wood pair opened next completes the task.
        for (int resource : new int[]{R.drawable.resource_engineer, R.drawable.resource_tools,
                R.drawable.resource_design, R.drawable.resource_workman, R.drawable.resource_wood}) {
            PlayingCard card = closed(resource);
            task.takeCardIfNeeded(card); // dropped on the task in Ann's earlier moves
            GameHost.getInstance().getCurrentPlayer().takeCard(card);
            card.setDead(true);
        }
        game.closeTask();
        open(closed(R.drawable.resource_wood));
        open(closed(R.drawable.resource_wood));
        open(closed(R.drawable.jewel_ruby));
        idle(25); // time is up: the wood goes to the task, the move ends
        assertEquals(game.getString(R.string.message_no_more_playing_time), dialogText(R.id.custom_alert_message));
        press(R.id.alert_positive_button);
        assertTrue(game.isFinishing());
        // With no time left, the end finishes the activity with RESULT_OK instead of offering a
        // new game.
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
    }
}
