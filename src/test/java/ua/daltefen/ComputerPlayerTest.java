/*
 * Tests the computer player, ComputerGamePlayer, inside a game started with GameTestBase helpers
 * and driven through the GameHost singleton. idle(seconds) advances the main looper so the
 * computer's posted steps run, and the tests then check the turn, the number of shown cards, the
 * touch blocker, the computer's memory of opened cards, its bonus cards and how often the host
 * reports a good pick. Some tests pause the computer through Settings so that open() chooses its
 * cards, then resume it. computerStepsWaiting counts the ComputerGamePlayer steps queued on the
 * main looper, so a test can check they never pile up.
 */
package ua.daltefen;

import android.os.Looper;
import android.os.Message;
import android.view.View;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

import ua.daltefen.players.ComputerGamePlayer;
import ua.daltefen.players.GamePlayer;
import ua.daltefen.players.HumanGamePlayer;

import static org.junit.Assert.*;

/** The computer player. */
public class ComputerPlayerTest extends GameTestBase {

    @Test
    public void playsAWholeMoveByItselfAndHandsOnTheTurn() {
        GameActivity game = start(new ComputerGamePlayer("Robo", R.drawable.task_menorah),
                new HumanGamePlayer("Ann", R.drawable.task_gates));
        GameHost host = GameHost.getInstance();
        ComputerGamePlayer robo = host.getComputerPlayers().get(0);
        View blocker = game.findViewById(R.id.view_touch_blocker);
        int mostOpen = 0;
        // At most 240 quarter-second steps, one simulated minute, ending as soon as the turn
        // leaves Robo.
        for (int i = 0; i < 240 && host.getCurrentPlayer() == robo; i++) {
            mostOpen = Math.max(mostOpen, host.getShownCardsCount());
            // Once a card has shown, the blocker must stay visible for the rest of Robo's move.
            if (mostOpen > 0) assertEquals(View.VISIBLE, blocker.getVisibility()); // Ann waits
            idle(0.25);
        }
        idle(1);
        assertEquals("Ann", host.getCurrentPlayer().getName());
        // Robo opened the normal limit of three cards in one move.
        assertEquals(3, mostOpen);
        assertEquals(0, host.getShownCardsCount());
        assertEquals(View.INVISIBLE, blocker.getVisibility());
        assertFalse(robo.getAlreadyOpenedCards().isEmpty());
    }

    @Test
    public void picksFromMemoryACardItsTaskStillNeedsThenItsPair() {
        GameActivity game = start(new HumanGamePlayer("Ann", R.drawable.task_gates),
                new ComputerGamePlayer("Robo", R.drawable.task_menorah));
        GameHost host = GameHost.getInstance();
        ComputerGamePlayer robo = host.getComputerPlayers().get(0);
        // Robo already holds the menorah's one engineer, so the remembered engineer is not needed
        // and the design is the first remembered card it still needs.
        robo.takeCard(closed(R.drawable.resource_engineer)); // the menorah needs one engineer: it has it
        PlayingCard design = closed(R.drawable.resource_design), workman = closed(R.drawable.resource_workman);
        robo.getAlreadyOpenedCards().addAll(java.util.Arrays.asList(closed(R.drawable.jewel_ruby),
                closed(R.drawable.resource_engineer), design, workman));
        robo.findAndClickNeededCard();
        // The click is posted, so the looper has to run before the clicked card can be read.
        idle(0.5);
        assertSame(design, game.getLastClickedCard());
        PlayingCard otherDesign = closed(R.drawable.resource_design);
        robo.getAlreadyOpenedCards().add(otherDesign); // after the needed workman: the pair comes first
        robo.findAndClickNeededCard();
        // The design just clicked comes first, so its remembered pair wins even though it was
        // added last.
        assertSame(otherDesign, game.getLastClickedCard());
    }

    @Test
    public void difficultyIsTheChanceOfAGoodPick() {
        start(new ComputerGamePlayer("Robo", R.drawable.task_menorah));
        Settings settings = new Settings(DalteFenApplication.getInstance());
        for (int difficulty : new int[]{10, 90}) {
            settings.setGameWithComputerDifficulty(difficulty);
            int good = 0;
            // Out of 1000 draws the expected count is difficulty times 10, for example 100 at 10
            // and 900 at 90; a tolerance of 60 absorbs random spread.
            for (int i = 0; i < 1000; i++) if (GameHost.getInstance().isGoodSelectionChance()) good++;
            assertEquals(difficulty * 10, good, 60);
        }
    }

    @Test
    public void takesTheOfferedSoldierAndOpensAFourthCard() {
        GameActivity game = start(new ComputerGamePlayer("Robo", R.drawable.task_menorah),
                new HumanGamePlayer("Ann", R.drawable.task_gates));
        GameHost host = GameHost.getInstance();
        ComputerGamePlayer robo = host.getComputerPlayers().get(0);
        // The soldier is handed to Robo directly, and the offer is called directly instead of
        // arising in play.
        robo.takeCard(host.createSoldierBonusCard());
        game.offerToUseSoldierBonusCard(); // what the host offers when no pair can be taken
        idle(4);
        assertEquals(0, robo.getSoldierCardsCount());
        // Accepting the soldier raised this move's limit to four.
        assertEquals(4, host.getNumberOfMaxCardSelection());
        int mostOpen = 0;
        // Up to 320 quarter seconds, 80 simulated seconds, for Robo to finish the longer move.
        for (int i = 0; i < 320 && host.getCurrentPlayer() == robo; i++) {
            mostOpen = Math.max(mostOpen, host.getShownCardsCount());
            idle(0.25);
        }
        assertEquals(4, mostOpen);
        // After the move, the limit is back to three.
        assertEquals(3, host.getNumberOfMaxCardSelection());
    }

    @Test
    public void usesItsTaxCollectorInAnotherComputersMoveAndOneMoveChainGoesOn() {
        start(new ComputerGamePlayer("Robo", R.drawable.task_menorah),
                new HumanGamePlayer("Ann", R.drawable.task_gates), new ComputerGamePlayer("Bot", R.drawable.task_sea));
        GameHost host = GameHost.getInstance();
        ComputerGamePlayer robo = host.getComputerPlayers().get(0);
        settings.pauseGameForComputer(); // while held, the computer's cards are chosen here
        open(closed(R.drawable.resource_tax_collector));
        open(closed(R.drawable.jewel_ruby));
        open(closed(0));
        settings.unPauseGameForComputer();
        // Up to 20 simulated seconds for Robo to end its move and take the tax collector.
        for (int i = 0; i < 80 && host.getCurrentPlayer() == robo; i++) idle(0.25);
        assertEquals(1, robo.getTaxCollectorCardsCount());
        open(closed(R.drawable.jewel_emerald)); // Ann's move
        open(closed(R.drawable.jewel_sapphire));
        open(closed(0));
        // A click on a closed card ends Ann's move.
        click(closed(0));
        settings.pauseGameForComputer(); // Bot's move
        PlayingCard gold = closed(R.drawable.resource_gold); // the menorah needs gold, Bot's sea does not
        open(gold);
        open(closed(R.drawable.jewel_topaz));
        open(closed(0));
        // The message names Robo, the only player holding a tax collector.
        assertTrue(dialogText(R.id.custom_alert_message).contains("Robo")); // the computer will use its bonus
        press(R.id.alert_positive_button);
        assertEquals(0, robo.getTaxCollectorCardsCount());
        // Each quarter second over one simulated minute, no card may appear in two players'
        // resource lists; HashSet.add returns false on a duplicate.
        for (int i = 0; i < 240; i++) { // a minute of play: one computer step waits at most, no card is taken twice
            assertTrue(computerStepsWaiting() <= 1);
            Set<PlayingCard> taken = new HashSet<>();
            for (GamePlayer player : host.getGamePlayers())
                for (PlayingCard card : player.getResourceCards()) assertTrue(taken.add(card));
            idle(0.25);
        }
        // Robo's bonus move took the gold its menorah needs.
        assertTrue(robo.getResourceCards().contains(gold));
    }

    /**
     * Walks the main looper's queued messages through the private fields mMessages and next,
     * counting callbacks whose class name starts with "ComputerGamePlayer$", which matches its
     * inner, anonymous and lambda classes.
     */
    private static int computerStepsWaiting() {
        int steps = 0;
        Message message = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; message != null; message = ReflectionHelpers.getField(message, "next")) {
            if (message.getCallback() != null && message.getCallback().getClass().getName()
                    .startsWith(ComputerGamePlayer.class.getName() + "$")) steps++;
        }
        return steps;
    }
}
