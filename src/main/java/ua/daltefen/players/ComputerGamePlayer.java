/*
 * Plays a turn for the computer by driving the GameHost singleton as a user would: it clicks,
 * zooms, drags cards and closes tasks, one step at a time. Each call to performMoveActions may
 * post a step to the host's handler after a random delay, and that step calls performMove.
 * performMove does the single action the current screen state calls for and usually schedules the
 * next step, so a move is a chain of delayed steps. All posted steps share the MOVE_STEP token, so
 * posting or cancelling one step affects the waiting step. Cards the computer remembers as seen
 * are kept in alreadyOpenedCards and steer its choice of card.
 */
package ua.daltefen.players;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ua.daltefen.GameHost;
import ua.daltefen.PlayingCard;
import ua.daltefen.Settings;
import ua.daltefen.TextUtils;
import ua.daltefen.tasks.Task;

public class ComputerGamePlayer extends AbstractGamePlayer {
    /**
     * The delay is nextInt(1500) + 1500, so it falls between 1500 and 2999 ms.
     */
    private static final int MIN_WAITING_BEFORE_MOVE_MS = 1500;
    private static final int MAX_WAITING_BEFORE_MOVE_MS = 3000;
    /**
     * Marks the one computer move step that waits in the main looper. A step posted anew (next
     * player, bonus move, restart, resume) replaces the waiting one, so one move chain runs.
     */
    private static final Object MOVE_STEP = new Object();
    private Settings settings;

    /**
     * Both card-finding methods loop over a copy of this list, so a change to the list while a
     * click is handled does not break the loop.
     */
    private List<PlayingCard> alreadyOpenedCards = new ArrayList<>();

    public ComputerGamePlayer(String name, int taskResourceId) {
        super(true, name, taskResourceId);
    }

    /**
     * Builds a computer player carrying another player's name and task picture.
     */
    public ComputerGamePlayer(GamePlayer gamePlayer) {
        this(gamePlayer.getName(), gamePlayer.getTaskDrawableId());
        copyAttributesFrom(gamePlayer);
    }

    public List<PlayingCard> getAlreadyOpenedCards() {
        return alreadyOpenedCards;
    }

    public void resetAlreadyOpenedCards() {
        alreadyOpenedCards.clear();
    }

    @Override
    public void performMoveActions(boolean postWithDelay) {
        gameHost().blockTaskBonusCards();
        int moveDelay = gameHost().getRandom().nextInt(MAX_WAITING_BEFORE_MOVE_MS - MIN_WAITING_BEFORE_MOVE_MS) + MIN_WAITING_BEFORE_MOVE_MS;
        Log.d("!!!", " " + moveDelay);
        gameHost().showBlockerView();
        if (!gameHost().isAndroidImageShown()) {
            gameHost().showAndroidImage();
        }
        if (postWithDelay) {
            Log.d("MOVE_ACTIONS", "FROM HANDLER STARTING MOVE DELAY TIME: " + moveDelay + Log.getStackTraceString(new Throwable()));
            postMoveStep(new Runnable() {

                @Override
                public void run() {
                    // The turn may have passed to a human while the step waited, so the player is
                    // checked again when it runs.
                    if (gameHost().getCurrentPlayer().isComputerGamePlayer()) {
                        performMove();
                    }
                }
            }, moveDelay);
        } else if (gameHost().getCurrentPlayer().isComputerGamePlayer()) {
            performMove();
        }
    }

    @Override
    public void useTaxCollectorCard() {
        super.useTaxCollectorCard();
        gameHost().showBlockerView();
        Task mainTask = new Task(gameHost().getContext(), null);
        mainTask.setTaskKind(getTaskDrawableId());
        for (PlayingCard card : getResourceCards()) {
            mainTask.takeCardIfNeeded(card);
        }
        for (PlayingCard card : gameHost().getSelectedCards()) {
            if (gameHost().isLongClickEnabled(card) && mainTask.isTaskWaitingForThisCard(card)) {
                // The drag closes the task and so ends the bonus move; a step of the move that the
                // bonus interrupted must not drag the card a second time.
                gameHost().getHandler().removeCallbacksAndMessages(MOVE_STEP);
                gameHost().dragCardToTask(card);
                break;
            }
        }
    }

    /**
     * Runs one step and picks the first matching case in order: paused, task open, bonus card
     * offered, card zoomed, selection ended, more cards may be shown. The order matters, because a
     * zoomed card or an open task must be cleared before any card is clicked. The offered-bonus
     * and selection-ended cases post no next step themselves.
     */
    private void performMove() {
        // While paused, the move just reschedules itself and returns, skipping the countdown timer
        // start below; a step posted meanwhile replaces it.
        if (gameHost().isGamePaused()) {
            performMoveActions(true);
            Log.d("MOVE_ACTIONS", " calling from ComputerGamePlayer, performMove (isGamePaused: true)");
            return;
            // if a task is open, close it
        } else if (gameHost().isTaskOpen()) {
            gameHost().closeTask();
            performMoveActions(true);
        } else if (gameHost().isOfferingBonusCard()) {
            gameHost().clickSoldierBonusCard();
            // if some card is zoomed, zoom it out
        } else if (gameHost().isCardZoomed()) {
            PlayingCard zoomedPlayingCard = gameHost().getLastClickedCard();
            if (zoomedPlayingCard.getType() == PlayingCard.CardType.SOLOMON_WORDS) {
                // The zoom lasts 500 ms for each word counted by TextUtils.longWordsInString; for
                // example 4 words give 2000 ms before the card is zoomed out.
                long zoomTimeMs = TextUtils.longWordsInString(zoomedPlayingCard.getText()) * 500;
                Log.d("PLAYING_CARD_TEXT", "TEXT: " + gameHost().getLastClickedCard().getText() + " WORDS: " + TextUtils.longWordsInString(zoomedPlayingCard.getText()) + " TIME TO WAIT: " + zoomTimeMs);
                postMoveStep(new Runnable() {

                    @Override
                    public void run() {
                        gameHost().zoomCardOut();
                        performMoveActions(true);
                        Log.d("MOVE_ACTIONS", " calling from ComputerGamePlayer, performMove (isCardZoomed: true, zoomedCardType = SOLOMON, postWithDelay: true)");
                    }
                }, zoomTimeMs);
            } else {
                gameHost().zoomCardOut();
                performMoveActions(true);
                Log.d("MOVE_ACTIONS", " calling from ComputerGamePlayer, performMove (isCardZoomed: true, zoomedCardType: RESOURCE)");
            }
        } else if (gameHost().isSelectingCardsMoveEnded()) {
            // Once selecting is over, the computer either drags a card it needs into its task or
            // clicks a closed card.
            if (gameHost().isPerformComputerizedResourceCollection()) {
                gameHost().dragAndTakeNeededCard();
            } else {
                gameHost().clickClosedCard();
            }
        } else if (gameHost().getShownCardsCount() < gameHost().getNumberOfMaxCardSelection()) {
            // isGoodSelectionChance decides between a remembered card that is needed and a random
            // click.
            if (gameHost().isGoodSelectionChance()) {
                findAndClickNeededCard();
            } else {
                gameHost().clickRandomCard();
            }
            performMoveActions(true);
            Log.d("MOVE_ACTIONS", " calling from ComputerGamePlayer, performMove (gameHost().getShownCardsCount() < gameHost().getNumberOfMaxCardSelection())");
        }
        // Reached on every path except the paused one, including when no case matched.
        gameHost().startCountDownTimer();
    }

    /**
     * When the last clicked card is open, a remembered card that is another card with the same
     * image and is still closed is clicked to complete the pair. If there is no such card, or
     * nothing open was clicked last, the choice falls to clickKnownNeededCard.
     */
    public void findAndClickNeededCard() {
        if (gameHost().getLastClickedCard() != null && gameHost().getLastClickedCard().isOpen()) {
            for (PlayingCard card : new ArrayList<>(alreadyOpenedCards)) {
                if (card.getImageResourceId() == gameHost().getLastClickedCard().getImageResourceId() &&
                        card != gameHost().getLastClickedCard() && !card.isOpen()) {
                    card.performClick();
                    return;
                }
            }
            clickKnownNeededCard();
        } else {
            clickKnownNeededCard();
        }
    }

    /**
     * A fresh Task of this player's kind is filled with the cards already held. The first
     * remembered card that is closed, not yet taken by a task and still wanted is clicked, and a
     * random card is clicked if none qualifies.
     */
    private void clickKnownNeededCard() {
        Task task = new Task(gameHost().getContext(), null);
        task.setTaskKind(getTaskDrawableId());
        for (PlayingCard card : getResourceCards()) {
            task.takeCardIfNeeded(card);
        }
        boolean isClicked = false;
        for (PlayingCard card : new ArrayList<>(alreadyOpenedCards)) {
            if (task.isTaskWaitingForThisCard(card) && !card.isTakenByTask() && !card.isOpen()) {
                card.performClick();
                isClicked = true;
                break;
            }
        }
        if (!isClicked) {
            gameHost().clickRandomCard();
        }
    }

    /**
     * The waiting step is removed before the new one is posted, so at most one step with the
     * MOVE_STEP token waits. The time is an uptime-based absolute time: postAtTime takes that
     * clock.
     */
    private void postMoveStep(Runnable step, long delayMillis) {
        gameHost().getHandler().removeCallbacksAndMessages(MOVE_STEP);
        gameHost().getHandler().postAtTime(step, MOVE_STEP, SystemClock.uptimeMillis() + delayMillis);
    }

    /**
     * The singleton is looked up on every call rather than kept in a field.
     */
    private GameHost gameHost() {
        return GameHost.getInstance();
    }
}
