package ua.daltefen;

import android.media.SoundPool;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import ua.daltefen.players.HumanGamePlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The move timer in the status bar and what it does when a move's time is up. */
public class MoveTimerTest extends GameTestBase {

    @Test
    public void countsDownInColoursTicksAtThreeAndPlaysTheMoveOutWhenTimeIsUp() {
        GameActivity game = start(new HumanGamePlayer("Ann", R.drawable.task_gates),
                new HumanGamePlayer("Bob", R.drawable.task_table));
        GameHost host = GameHost.getInstance();
        TextView timer = game.findViewById(R.id.timer_text_view);
        SoundPool sounds = ReflectionHelpers.getField(DalteFenApplication.getInstance(), "soundPoolHelper");
        game.closeTask();
        idle(1);
        closed(R.drawable.jewel_ruby).performClick();
        assertTimer(timer, "11", R.color.green);
        assertTimer(timer, "10", R.color.orange);
        assertTimer(timer, "6", R.color.orange);
        assertTimer(timer, "5", R.color.red);
        assertTimer(timer, "4", R.color.red);
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.clock_sound));
        assertTimer(timer, "3", R.color.red);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.clock_sound));

        idle(4); // time is up: the zoomed card goes back and the next 20 s begin
        assertFalse(host.isCardZoomed());
        assertEquals(1, host.getShownCardsCount());
        game.openTask();
        idle(21.5); // time is up with the task open: it is closed, nothing else
        assertFalse(host.isTaskOpen());
        assertEquals(1, host.getShownCardsCount());
        idle(110); // random cards open and go back until the move is over
        assertSame(host.getGamePlayers().get(1), host.getCurrentPlayer());
        assertTrue(dialogText(R.id.custom_alert_message).contains("Bob"));
    }

    /** Waits for the next second shown and checks its colour. */
    private void assertTimer(TextView timer, String text, int colour) {
        for (int i = 0; i < 40 && !timer.getText().toString().equals(text); i++) idle(0.25);
        assertEquals(text, timer.getText().toString());
        assertEquals(timer.getResources().getColor(colour), timer.getCurrentTextColor());
    }
}
