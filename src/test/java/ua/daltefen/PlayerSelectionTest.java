/*
 * Robolectric tests of the player selection inside GameStartActivity. Before each test the
 * activity is started, play is clicked, and the decor view becomes the root where the six player
 * rows are looked up. The tests cover saving the players and starting the game, blank names, the
 * link between the playing and computer boxes, and the swipes between screens. The static helpers
 * start, idle, shown and swipe build the activity, move the clock on by a second, find the visible
 * screen and fling a panel.
 */
package ua.daltefen;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ua.daltefen.players.GamePlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Player selection inside GameStartActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class PlayerSelectionTest {
    /**
     * Created fresh for each test by openPlayerSelection.
     */
    private GameStartActivity activity;
    /**
     * The root that row() searches. okStartsGameWithSavedPlayers points it at a newly built
     * selection screen and then back at the decor view.
     */
    private View screen;

    @Before
    public void openPlayerSelection() {
        activity = start();
        activity.findViewById(R.id.button_play).performClick();
        idle();
        screen = activity.getWindow().getDecorView();
    }

    static GameStartActivity start() {
        // A 60 s length is far longer than any idle in these tests, so the theme player never runs
        // out during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        GameStartActivity activity = Robolectric.setupActivity(GameStartActivity.class);
        idle();
        return activity;
    }

    static void idle() {
        // Moves the clock on by one second, so delayed posts such as screen transitions run, not
        // just tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Scans from the last child down, so the topmost visible screen of the type wins. Only the
     * child's own visibility is checked, not its ancestors'. Returns null if none is visible.
     */
    static <T extends View> T shown(GameStartActivity activity, Class<T> type) {
        ViewGroup container = activity.findViewById(R.id.fragment_container);
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View child = container.getChildAt(i);
            if (type.isInstance(child) && child.getVisibility() == View.VISIBLE) return type.cast(child);
        }
        return null;
    }

    /** A horizontal fling along the top edge of the panel, where no child takes the touch. */
    static void swipe(View panel, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = 12;
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    /**
     * Rows are numbered 1 to 6; any other number is out of the array's range and throws.
     */
    private View row(int number) {
        int[] ids = {R.id.player1_edit, R.id.player2_edit, R.id.player3_edit,
                R.id.player4_edit, R.id.player5_edit, R.id.player6_edit};
        return screen.findViewById(ids[number - 1]);
    }

    private CheckBox playing(int number) {
        return row(number).findViewById(R.id.checkbox_is_playing);
    }

    private CheckBox computer(int number) {
        return row(number).findViewById(R.id.checkbox_is_computer_player);
    }

    private EditText name(int number) {
        return row(number).findViewById(R.id.edit_text_player_name);
    }

    private void ok() {
        activity.findViewById(R.id.button_ok).performClick();
        idle();
    }

    @Test
    public void okStartsGameWithSavedPlayers() {
        assertNotNull(shown(activity, FragmentWithPlayerSelection.class));
        for (int i = 1; i <= 6; i++) {
            // By default the rows are named Player 1 to Player 6 and no one plays.
            assertEquals("Player " + i, name(i).getText().toString());
            assertFalse(playing(i).isChecked());
        }
        ok();
        // OK with no one picked shows a dialog; its positive button checks row 1 but starts no
        // game.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive_button).performClick();
        assertTrue(playing(1).isChecked());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Saved as "Anna" while "McCoy" is kept as typed, so the save upper-cases only the first
        // letter.
        name(1).setText("anna");
        // Checking the computer box also marks row 2 as playing, as
        // playingAndComputerBoxesAreLinked shows.
        computer(2).performClick();
        name(2).setText("McCoy");
        ok();

        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        Settings settings = new Settings(activity);
        assertTrue(settings.isGameWithComputer());
        List<GamePlayer> players = settings.readGamePlayers();
        assertEquals("Anna", players.get(0).getName());
        assertFalse(players.get(0).isComputerGamePlayer());
        assertEquals("McCoy", players.get(1).getName());
        assertTrue(players.get(1).isComputerGamePlayer() && players.get(1).isPlaying());
        assertFalse(players.get(2).isPlaying());
        Set<Integer> tasks = new HashSet<>();
        // Every saved player, playing or not, has a task, and the six tasks are all different.
        for (GamePlayer player : players) tasks.add(player.getTaskDrawableId());
        assertEquals(new HashSet<>(Arrays.asList(R.drawable.task_altar, R.drawable.task_arc, R.drawable.task_gates,
                R.drawable.task_menorah, R.drawable.task_sea, R.drawable.task_table)), tasks);

        // the next selection screen shows the saved players
        screen = new FragmentWithPlayerSelection(activity, null);
        // A selection screen built with a null second argument reads its rows back from the saved
        // players.
        assertEquals("Anna", name(1).getText().toString());
        assertTrue(playing(1).isChecked() && !computer(1).isChecked());
        assertTrue(playing(2).isChecked() && computer(2).isChecked());
        assertFalse(playing(3).isChecked());

        // back on the selection, a game of people only is no game with the computer
        screen = activity.getWindow().getDecorView();
        // With the computer box of row 2 cleared, the next OK leaves no computer player and saves
        // the flag as false.
        computer(2).performClick();
        ok();
        assertFalse(settings.isGameWithComputer());
    }

    @Test
    public void blankNameOfPickedPlayerIsMarked() {
        playing(1).performClick();
        playing(3).performClick();
        // A name of spaces only counts as blank; the error goes only on picked rows, so row 4's
        // empty name is not marked.
        name(3).setText("  ");
        name(4).setText("");
        ok();
        assertNotNull(name(3).getError());
        assertNull(name(1).getError());
        assertNull(name(4).getError());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a blank name in a row that does not play stops nothing
        name(3).setText("Zoe");
        // Once the picked row has a name, OK starts the game.
        ok();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void playingAndComputerBoxesAreLinked() {
        computer(1).performClick();
        assertTrue(playing(1).isChecked());
        // Unchecking playing also unchecks the computer box.
        playing(1).performClick();
        assertFalse(playing(1).isChecked());
        assertFalse(computer(1).isChecked());
    }

    @Test
    public void swipesAndButtonsLeadOn() {
        FragmentWithPlayerSelection selection = shown(activity, FragmentWithPlayerSelection.class);
        // A swipe from right to left on the selection brings up the settings and hides the
        // selection.
        swipe(selection, 400, 100);
        FragmentSettings settings = shown(activity, FragmentSettings.class);
        assertNotNull(settings);
        assertNull(shown(activity, FragmentWithPlayerSelection.class));

        // The opposite swipe on the settings returns to the same selection instance, not a new
        // one.
        swipe(settings, 100, 400);
        assertNull(shown(activity, FragmentSettings.class));
        assertSame(selection, shown(activity, FragmentWithPlayerSelection.class));

        activity.findViewById(R.id.button_play_online_game).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Swiping the selection to the right goes back to the title screen.
        swipe(selection, 100, 400);
        assertNull(shown(activity, FragmentWithPlayerSelection.class));
        assertNotNull(shown(activity, FragmentWithAppName.class));
    }
}
