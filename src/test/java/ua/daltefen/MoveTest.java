/*
 * Plays single moves through GameTestBase's clicks, drags and drawer closes, with the randomizer
 * off so that the deck constants index known cards. The tests check the status line, each card's
 * open, dead and taken state, the task slots and jewels, and whose turn follows. The moves covered
 * are a needed pair taken into the task, Solomon words cards, and a move ended by a closed card.
 */
package ua.daltefen;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import ua.daltefen.players.GamePlayer;
import ua.daltefen.tasks.Jewel;
import ua.daltefen.tasks.Jewels;
import ua.daltefen.tasks.Task;
import ua.daltefen.tasks.PlayingCardPlacement;

import static org.junit.Assert.*;

/** A move, and GameHost's pair and move-end rules. */
public class MoveTest extends GameTestBase {

    @Test
    public void neededPairDraggedToTaskThenClosingTaskEndsMove() {
        // Two humans: P1 has the altar task and P2 the gates; the fixed deck puts the copper cards
        // at COPPER and COPPER + 1.
        startPlain(R.drawable.task_altar, R.drawable.task_gates);
        GamePlayer p1 = host.getCurrentPlayer();

        // A click only zooms; the later click on the darkening view zooms out and leaves the card
        // open with its signature shown.
        click(card(COPPER));
        PlayingCard zoomed = activity.findViewById(R.id.image_clicked_card_maximize);
        assertEquals(View.VISIBLE, zoomed.getVisibility());
        assertEquals("Copper", zoomed.getText());
        click(activity.findViewById(R.id.view_darkening));
        assertTrue(card(COPPER).isOpen());
        assertEquals(View.VISIBLE, card(COPPER).findViewById(R.id.image_view_signature).getVisibility());
        // The status counts the cards still to flip: 2 after the first, then 1, then a prompt to
        // drag once the copper pair is open.
        assertEquals(string(R.string.status_cards_left_to_flip, 2), text(R.id.text_view_status));
        open(COPPER + 1);
        assertEquals(string(R.string.status_cards_left_to_flip, 1), text(R.id.text_view_status));
        open(RUBY);
        assertEquals(string(R.string.status_please_drag_card, "Copper"), text(R.id.text_view_status));
        click(card(DESIGN)); // with a needed pair open, a closed card neither opens nor ends the move
        assertFalse(card(DESIGN).isOpen());
        // The closed card is ignored: three cards are still shown.
        assertEquals(3, host.getShownCardsCount());

        // Dropping the open copper on the task opens it and moves one copper card into P1's
        // resources and task slot.
        dragToTask(COPPER);
        assertTrue(host.isTaskOpen());
        assertTrue(card(COPPER).isTakenByTask());
        assertEquals(1, p1.getResourceCards().size());
        assertTrue(filled(R.drawable.resource_copper));
        Task task = activity.findViewById(R.id.task_view);
        // Shrinking the task by 20 px forces its slots to be placed again; each slot must still be
        // visible exactly when it is filled.
        task.layout(task.getLeft(), task.getTop(), task.getRight() - 20, task.getBottom() - 20);
        idle(0.5); // a resize places the slots anew: the filled one stays shown
        for (PlayingCardPlacement placement : task.getCardPlacements()) {
            assertEquals(placement.isFilled(), placement.getVisibility() == View.VISIBLE);
        }

        // Closing the task drawer after a placement ends the move. A jewel shows, the ruby is
        // dead, the second copper is flipped face down and P2 gets the turn.
        closeDrawer(Gravity.END);
        assertEquals(1, jewelsShown());
        assertTrue(card(RUBY).isDead());
        assertFalse(card(COPPER + 1).isOpen()); // flipped back
        assertEquals(View.GONE, card(COPPER + 1).findViewById(R.id.image_view_signature).getVisibility());
        assertEquals("P2", host.getCurrentPlayer().getName());
        assertEquals(string(R.string.message_hand_device_to_next_player, "P2"), dialogText(R.id.custom_alert_message));
        press(R.id.alert_positive_button);
        assertEquals("P2", text(R.id.text_veiw_player_name));
        assertEquals(string(R.string.task_name_court_gate_1), text(R.id.text_view_name_part_1));
        assertFalse(filled(R.drawable.resource_copper)); // P2's own task, empty
    }

    @Test
    public void oneOfTwoOpenSolomonWordsIsTakenAndASingleOneFlipsBack() {
        startPlain(R.drawable.task_altar);
        // Two words cards and a ruby open make no pair the task needs, so any card may be clicked.
        open(WORDS, WORDS + 1, RUBY);
        assertEquals(string(R.string.status_click_any_card), text(R.id.text_view_status));
        touch(card(WORDS), MotionEvent.ACTION_DOWN); // a tap on an open verse zooms it to be read again
        touch(card(WORDS), MotionEvent.ACTION_UP);
        assertEquals(card(WORDS).getText(), ((PlayingCard) activity.findViewById(R.id.image_clicked_card_maximize)).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_clicked_card_maximize).getVisibility());
        click(activity.findViewById(R.id.view_darkening));
        // A closed card ends the move without opening. One of the two open words is kept and the
        // other is flipped back.
        click(card(WOOD)); // a closed card ends a move without a pair, and stays closed
        assertFalse(card(WOOD).isOpen());
        GamePlayer p1 = host.getCurrentPlayer();
        assertEquals(1, p1.getSolomonWordsCards().size());
        // Exactly one of the two words cards is dead, and it is the one P1 took.
        assertTrue(card(WORDS).isDead() ^ card(WORDS + 1).isDead());
        assertFalse(card(WORDS).isOpen() || card(WORDS + 1).isOpen());
        assertEquals("1", count(R.id.bonus_card_view_solomon_words));

        // A single open words card is not taken: it flips back and is still playable, and P1 still
        // holds one.
        open(WORDS + 2, RUBY + 1, RUBY + 2);
        click(card(WOOD));
        assertEquals(1, p1.getSolomonWordsCards().size());
        assertFalse(card(WORDS + 2).isOpen() || card(WORDS + 2).isDead());
        assertEquals(0, host.getShownCardsCount());
    }

    @Test
    public void onlyAnOpenPairTheTaskNeedsIsTakenElseAClosedCardEndsTheMove() {
        startPlain(R.drawable.task_altar, R.drawable.task_gates);
        // After two cards no pair is offered yet; after the third, the lone copper has no partner
        // and is not draggable either.
        open(COPPER, GOLD);
        assertFalse("a pair only after three cards", host.isLongClickEnabled(card(GOLD)));
        open(GOLD + 1);
        assertFalse("no pair", host.isLongClickEnabled(card(COPPER)));

        // The gold pair is dragged, but the altar needs no gold, so no card leaves the table.
        dragToTask(GOLD); // the altar needs no gold
        assertFalse(card(GOLD).isTakenByTask());
        assertTrue(card(GOLD).isOpen());
        assertTrue(host.getCurrentPlayer().getResourceCards().isEmpty());
        // With nothing placed, closing the drawer keeps P1's move and its three open cards.
        closeDrawer(Gravity.END); // nothing was placed: the move goes on
        assertEquals("P1", host.getCurrentPlayer().getName());
        assertEquals(3, host.getShownCardsCount());

        // Clicking a closed card then ends the move: all shown cards go back and P2 plays.
        click(card(DESIGN));
        assertFalse(card(DESIGN).isOpen());
        assertEquals(0, host.getShownCardsCount());
        assertEquals("P2", host.getCurrentPlayer().getName());
    }

    /**
     * True if some filled slot of the task view holds, as its first child, a card with this image.
     */
    private boolean filled(int resource) {
        Task task = activity.findViewById(R.id.task_view);
        for (PlayingCardPlacement placement : task.getCardPlacements()) {
            if (placement.isFilled() && ((PlayingCard) placement.getChildAt(0)).getImageResourceId() == resource) return true;
        }
        return false;
    }

    /**
     * Counts only Jewel children that show their jewel; other children of the row are skipped.
     */
    private int jewelsShown() {
        Jewels jewels = activity.findViewById(R.id.jewels);
        int shown = 0;
        for (int i = 0; i < jewels.getChildCount(); i++) {
            if (jewels.getChildAt(i) instanceof Jewel && ((Jewel) jewels.getChildAt(i)).isJewelVisible()) shown++;
        }
        return shown;
    }
}
