/*
 * Checks the game screen that start builds: the deck's make-up and shuffling, the 9 by 8 card
 * table, the action bar and status, the altar task, the twelve hidden jewel cells and the zero
 * bonus counters. The first test then steps through the seven-text instruction, which opens and
 * closes drawers along the way, checks that a tap on the board works afterwards, and checks that a
 * restart shows the instruction again. The second test exits the instruction early and expects it
 * to stay off in the next game, which opens the task instead.
 */
package ua.daltefen;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import ua.daltefen.tasks.Jewel;
import ua.daltefen.tasks.Jewels;
import ua.daltefen.tasks.Task;

import static org.junit.Assert.*;

/** The game screen as GameStartActivity starts it, and the first-time instruction. */
public class GameScreenTest extends GameTestBase {

    @Test
    public void showsShuffledDeckStatusTaskJewelsBonusCountsAndInstruction() {
        start(R.drawable.task_altar, R.drawable.task_gates);

        // Counts indexed by CardType ordinal, in the order named in the assertion's comment below.
        int[] byType = new int[4];
        Set<String> verses = new HashSet<>(), positions = new HashSet<>();
        for (PlayingCard card : host.getAllCards()) {
            byType[card.getType().ordinal()]++;
            assertFalse(card.isOpen());
            if (card.getType() == PlayingCard.CardType.SOLOMON_WORDS) {
                verses.add(card.getText());
                // The failure message shows the location itself, for example "Proverbs 3:5" would
                // pass.
                assertTrue(card.getLocationInBible(), card.getLocationInBible().matches("Proverbs \\d+:\\d+"));
                positions.add(card.getLocationInBible());
            }
        }
        assertArrayEquals(new int[]{40, 12, 12, 8}, byType); // RESOURCE, JEWEL, SOLOMON_WORDS, BONUS_CARD
        // Twelve distinct verses and twelve distinct locations, one for each Solomon card.
        assertEquals(12, verses.size());
        assertEquals(12, positions.size());
        int jewelsOnTop = 0;
        for (int i = 0; i < 12; i++) if (card(i).getType() == PlayingCard.CardType.JEWEL) jewelsOnTop++;
        // Only an unshuffled deck with all twelve jewels in front fails this check.
        assertTrue("shuffled", jewelsOnTop < 12);

        ViewGroup table = activity.findViewById(R.id.card_table_layout);
        assertEquals(9, table.getChildCount());
        // 9 rows of 8 give 72 cells, one for each card counted above.
        for (int row = 0; row < 9; row++) assertEquals(8, ((ViewGroup) table.getChildAt(row)).getChildCount());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.game_action_bar).getVisibility());
        assertEquals("P1", text(R.id.text_veiw_player_name));
        assertEquals(string(R.string.status_cards_left_to_flip, 3), text(R.id.text_view_status));
        Task task = activity.findViewById(R.id.task_view);
        assertEquals(6, task.getCardPlacements().size()); // the altar: 4 corner resources, copper, wood
        assertEquals(string(R.string.task_name_altar), text(R.id.text_view_name_part_1));
        Jewels jewels = activity.findViewById(R.id.jewels);
        int jewelCells = 0;
        for (int i = 0; i < jewels.getChildCount(); i++) {
            if (jewels.getChildAt(i) instanceof Jewel) {
                jewelCells++;
                assertFalse(((Jewel) jewels.getChildAt(i)).isJewelVisible());
            }
        }
        assertEquals(12, jewelCells);
        // The view is shrunk and laid out again; the test expects a computed width of 2 for the
        // last cell instead of a failure.
        jewels.getLayoutParams().width = 20; // too small for any caption: the cells are placed all the same
        jewels.getLayoutParams().height = 20;
        jewels.requestLayout();
        idle(0.5);
        assertEquals(2, jewels.getChildAt(jewels.getChildCount() - 1).getLayoutParams().width);
        assertEquals("0", count(R.id.bonus_card_view_soldier));
        assertEquals("0", count(R.id.bonus_card_view_tax_man));
        assertEquals("0", count(R.id.bonus_card_view_solomon_words));

        // the first time, the instruction shows its seven texts; steps 1 and 3 open a drawer to close
        assertEquals(View.VISIBLE, activity.findViewById(R.id.instruction_layout).getVisibility());
        int[] texts = {R.string.instruction_1, R.string.instruction_2, R.string.instruction_3,
                R.string.instruction_4, R.string.instruction_5, R.string.instruction_6, R.string.instruction_7};
        for (int step = 0; step < 7; step++) {
            assertEquals(string(texts[step]), text(R.id.instruction_text_view));
            click(activity.findViewById(R.id.instruction_next_button));
            // Step 1 opens the task drawer at the end side, and step 3 opens the start drawer;
            // each is closed before the next step.
            if (step == 0) {
                assertTrue(host.isTaskOpen());
                closeDrawer(Gravity.END);
            } else if (step == 2) {
                closeDrawer(Gravity.START);
            }
        }
        assertEquals(View.GONE, activity.findViewById(R.id.instruction_layout).getVisibility());
        assertTapOpensAndZooms(card(20));

        // restart starts a new game; the three idle seconds let it settle before the first text is
        // read.
        activity.restart(); // a new game shows the instruction again, from its first text
        idle(3);
        assertEquals(string(texts[0]), text(R.id.instruction_text_view));
    }

    /** The board takes a finger's tap again once the instruction is gone. */
    private void assertTapOpensAndZooms(PlayingCard card) {
        tap(card);
        assertTrue(card.isOpen());
        assertTrue(host.isCardZoomed());
    }

    @Test
    public void closingInstructionTurnsItOffAndNextGameOpensTask() {
        start(R.drawable.task_altar);
        click(activity.findViewById(R.id.button_exit_instruction));
        assertEquals(View.GONE, activity.findViewById(R.id.instruction_layout).getVisibility());
        // Exiting the instruction stores the setting that keeps it off, which the next start
        // relies on.
        assertFalse(settings.isShowInstructions());
        assertTapOpensAndZooms(card(20));

        start(R.drawable.task_altar);
        assertEquals(View.GONE, activity.findViewById(R.id.instruction_layout).getVisibility());
        // Without the instruction, the new game opens the task at once.
        assertTrue(host.isTaskOpen());
    }
}
