/*
 * Tests the soldier and tax-collector bonus cards through the real game screen, using GameTestBase
 * helpers that start a game with given tasks, open cards picked by constants such as RUBY + 1, and
 * tap, press, drag and close drawers. After each step the tests read the host's current player and
 * bonus counters, the status text, the bonus-offer view and the latest dialog. The soldier tests
 * check when a fourth card is offered and that it lasts only one move. The tax-collector tests
 * share takeTaxCollectorAndHandOver, which starts a two-player game in which P1 holds one tax
 * collector and P2 is moving, and then check when P1 is offered another player's card, what
 * accepting or declining does and whose turn follows.
 */
package ua.daltefen;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ua.daltefen.players.GamePlayer;

import static org.junit.Assert.*;

/** Soldier and tax-collector bonus cards. */
public class BonusCardTest extends GameTestBase {

    @Test
    public void soldierTakenInAMoveOpensOneMoreCardWhenNoPairCanBeTaken() {
        startPlain(R.drawable.task_altar);
        closeDrawer(Gravity.END); // the task, shown as the game starts, leaves the board to taps
        // The soldier and two rubies give no usable pair; clicking the closed wood card ends the
        // move, and the soldier goes to the mover.
        open(SOLDIER, RUBY, RUBY + 1);
        click(card(WOOD));
        assertEquals(1, host.getCurrentPlayer().getSoldierCardsCount());
        assertEquals("1", count(R.id.bonus_card_view_soldier));

        open(COPPER, DESIGN, WOOD); // no pair: the soldier is offered
        BonusCard offer = activity.findViewById(R.id.bonus_card_offer);
        assertEquals(View.VISIBLE, offer.getVisibility());
        assertEquals(string(R.string.status_offering_bonus), text(R.id.text_view_status));
        // Tapping the offer asks for confirmation; declining it leaves the soldier unused.
        click(offer);
        press(R.id.alert_negative_button); // declined: the offer goes away, a tap reaches the board
        assertEquals(View.GONE, offer.getVisibility());
        // The idle lets the dismissal finish, so the dialog captured here is the declined one and
        // any later dialog would differ from it.
        idle(1);
        Dialog declined = ShadowDialog.getLatestDialog();
        tap(card(COPPER));
        assertTrue(host.isCardZoomed());
        assertSame(declined, ShadowDialog.getLatestDialog());
        assertEquals(1, host.getCurrentPlayer().getSoldierCardsCount());
        // Tapping the darkening closes the zoomed card.
        click(activity.findViewById(R.id.view_darkening));

        click(activity.findViewById(R.id.bonus_card_view_soldier)); // used after all
        assertEquals(string(R.string.message_confirm_use_bonus_card), dialogText(R.id.custom_alert_message));
        press(R.id.alert_positive_button);
        assertEquals(View.GONE, offer.getVisibility());
        assertEquals("0", count(R.id.bonus_card_view_soldier));
        // Three cards are open and the soldier raises the limit to four, so one more may be
        // flipped.
        assertEquals(string(R.string.status_cards_left_to_flip, 1), text(R.id.text_view_status));

        open(COPPER + 1);
        assertEquals(4, host.getShownCardsCount());
        assertEquals(string(R.string.status_please_drag_card, "Copper"), text(R.id.text_view_status));
        dragToTask(COPPER + 1);
        closeDrawer(Gravity.END);
        // Dropping the copper on the task and closing the drawer ends the move and hides all shown
        // cards.
        assertEquals(0, host.getShownCardsCount());
        open(RUBY + 2, RUBY + 3, RUBY + 4);
        // Three cards are already open in this move, so a click on a fifth card leaves it closed.
        click(card(RUBY + 5)); // the fourth card was for that move only
        assertFalse(card(RUBY + 5).isOpen());
    }

    @Test
    public void soldierIsNotOfferedWhileANeededPairIsOpen() {
        startPlain(R.drawable.task_altar);
        host.getCurrentPlayer().takeCard(card(SOLDIER));
        // Two coppers are open and the altar needs copper, so a pair can be taken and the soldier
        // stays in hand.
        open(COPPER, COPPER + 1, RUBY);
        assertEquals(View.GONE, activity.findViewById(R.id.bonus_card_offer).getVisibility());
        assertEquals(1, host.getCurrentPlayer().getSoldierCardsCount());
    }

    @Test
    public void taxCollectorGivesItsOwnerABonusMoveForAnOpenCardItsTaskNeeds() {
        GamePlayer p1 = takeTaxCollectorAndHandOver();
        GamePlayer p2 = host.getCurrentPlayer();
        // P1 now plays out of turn with its tax collector, so P2's move is interrupted.
        open(COPPER, RUBY + 2, RUBY + 3); // P2 has no pair; P1's altar needs copper
        assertEquals(string(R.string.title_player_can_use_bonus, "P1"), dialogText(R.id.custom_alert_title));
        press(R.id.alert_positive_button);
        assertSame(p1, host.getCurrentPlayer());
        assertEquals(0, p1.getTaxCollectorCardsCount());
        assertEquals(string(R.string.status_please_drag_card, "Copper"), text(R.id.text_view_status));

        dragToTask(COPPER);
        closeDrawer(Gravity.END);
        assertEquals(1, p1.getResourceCards().size());
        // The copper went to P1's altar and P2 got nothing from this move.
        assertEquals(0, p2.getResourceCards().size());
        assertEquals(0, host.getShownCardsCount());
        assertSame(p1, host.getCurrentPlayer()); // the turn order goes on after P2
        assertEquals(string(R.string.message_hand_device_to_next_player, "P1"), dialogText(R.id.custom_alert_message));
    }

    @Test
    public void taxCollectorWaitsWhileTheMovingPlayerCanTakeAPairAndMayBeDeclined() {
        GamePlayer p1 = takeTaxCollectorAndHandOver();
        GamePlayer p2 = host.getCurrentPlayer();
        open(COPPER, COPPER + 1, RUBY + 2); // P2's sea needs copper too
        // The latest dialog is hidden: P1's offer waits while P2 can still take the copper pair.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        dragToTask(COPPER);
        closeDrawer(Gravity.END); // then P1 is offered the other copper
        assertEquals(string(R.string.title_player_can_use_bonus, "P1"), dialogText(R.id.custom_alert_title));
        press(R.id.alert_negative_button);
        // Declining keeps the tax collector for later; the remaining copper goes to neither
        // player.
        assertEquals(1, p1.getTaxCollectorCardsCount());
        assertEquals(0, p1.getResourceCards().size());
        assertEquals(1, p2.getResourceCards().size());
        assertEquals(0, host.getShownCardsCount());
        assertSame(p1, host.getCurrentPlayer());
    }

    @Test
    public void taxCollectorIsNotOfferedForACardItsOwnersTaskAlreadyHolds() {
        GamePlayer p1 = takeTaxCollectorAndHandOver();
        // P1 is given a copper directly, so the altar no longer needs the copper opened next.
        p1.takeCard(card(COPPER + 1)); // the altar's one copper place is filled
        open(COPPER, RUBY + 2, RUBY + 3);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no offer
        // Without an offer, P2's move goes on, and clicking the closed wood card ends it.
        assertEquals(string(R.string.status_click_any_card), text(R.id.text_view_status));
        click(card(WOOD));
        assertEquals(string(R.string.message_hand_device_to_next_player, "P1"), dialogText(R.id.custom_alert_message));
        assertEquals(1, p1.getTaxCollectorCardsCount());
        assertEquals(1, p1.getResourceCards().size());
        assertSame(p1, host.getCurrentPlayer());
    }

    @Test
    public void aPlayerWithTwoTaxCollectorsIsQueuedOnceSoTheNextOwnerGetsTheNextOffer() {
        startPlain(R.drawable.task_altar, R.drawable.task_sea);
        GamePlayer p1 = host.getCurrentPlayer();
        // Each row is the three cards opened in one move; the wood click and the positive press
        // end the move and confirm the handover.
        int[][] moves = {{TAX, TAX + 1, RUBY}, {TAX + 2, RUBY + 1, RUBY + 2}, {COPPER, RUBY + 3, RUBY + 4}};
        for (int[] move : moves) { // P1 takes two tax collectors, P2 one, then P1 has a move of its own
            open(move);
            click(card(WOOD));
            press(R.id.alert_positive_button);
        }
        open(COPPER + 1, RUBY + 5, RUBY + 6); // P2's move: P1 uses one
        press(R.id.alert_positive_button);
        dragToTask(COPPER + 1);
        closeDrawer(Gravity.END);
        // P1 spent one of its two tax collectors in P2's move.
        assertEquals(1, p1.getTaxCollectorCardsCount());
        press(R.id.alert_positive_button);
        open(COPPER + 2, RUBY + 7, RUBY + 8); // P1's move: P2's sea needs the copper
        // The offer goes to P2 even though P1 still holds a tax collector, since P1 is queued only
        // once.
        assertEquals(string(R.string.title_player_can_use_bonus, "P2"), dialogText(R.id.custom_alert_title));
    }

    /** P1 (altar) opens a tax collector and ends the move; P2 (bronze sea) gets the device. */
    private GamePlayer takeTaxCollectorAndHandOver() {
        // Two tasks give two players, P1 with the altar and P2 with the sea.
        startPlain(R.drawable.task_altar, R.drawable.task_sea);
        GamePlayer p1 = host.getCurrentPlayer();
        open(TAX, RUBY, RUBY + 1);
        click(card(WOOD));
        assertEquals(1, p1.getTaxCollectorCardsCount());
        // Confirms the hand-device dialog, after which P2 is the current player.
        press(R.id.alert_positive_button);
        return p1;
    }
}
