/*
 * Runs one match of a card game: it builds the deck, tracks which cards are open, decides when a
 * move ends and passes the turn between the players taking part. Card clicks and animations report
 * in through the notify methods. When the selection reaches its limit, notifyCardZoomOut may offer
 * a soldier bonus, or a tax-collector bonus to another queued player, and
 * actOnCardsAfterMoveCompletion settles the open cards, passes the turn and checks for the end of
 * the game. All view work goes through a GamePresentation and timers through a GameStatusBar.
 * Calls share the deck list, the turn index, the tax-collector queue with its cursor and the
 * bonus-move flag, and the most recently built host is reachable through getInstance.
 */
package ua.daltefen;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ua.daltefen.players.ComputerGamePlayer;
import ua.daltefen.players.GamePlayer;
import ua.daltefen.tasks.Jewels;
import ua.daltefen.tasks.PlayingCardPlacement;
import ua.daltefen.tasks.Task;

/**
 * Most methods read allCards, which stays null until the runnable posted by formCardDeck has run,
 * and currentPlayer, which stays null until configureGamePlayers has run.
 */
public class GameHost {

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that built
     * the host. Deck building, the status refresh after animations and the first computer move all
     * run through it.
     */
    private Handler handler;

    /**
     * Written by every constructor call, so getInstance returns the latest host.
     */
    private static GameHost instance;

    private GameStatusBar gameStatusBar;

    /**
     * Players who have taken a tax-collector card, each at most once.
     * playerWithTaxCollectorBonusIndex is a cursor into this list that moves on after each use.
     */
    private List<GamePlayer> playersWithTaxCollectorBonus;

    /**
     * Set by playerInQueueCanUseTaxCollector to a selected card that the queued player's task
     * waits for.
     */
    private PlayingCard playingCardForBonusPlayer;

    /**
     * Whole deck in table order. Positions in this list serve as card indices, for example in
     * playingCardToAutoDragIndex and getClosedCardIndex.
     */
    private List<PlayingCard> allCards;

    private GamePresentation gamePresentation;

    private View darkeningView;

    private Context context;

    private Jewels jewels;

    private Task task;

    /**
     * Number of card animations still running. The status bar is refreshed only when this drops
     * back to zero.
     */
    private int cardAnimationCount;

    private Random random;

    private PlayingCard zoomingCard;

    /**
     * Last roll, from 0 to 99, which isGoodSelectionChance compares against the computer
     * difficulty setting.
     */
    private int chanceOfSelectingCorrectCard;

    /**
     * True while a queued player makes a tax-collector move out of turn. When that move completes,
     * the turn returns to beforeBonusUsagePlayerIndex instead of simply advancing.
     */
    private boolean isBonusCardMove;

    private Settings settings;

    /**
     * Usual number of cards opened per move. increaseNumberOfMaxCardSelection can raise the limit,
     * and actOnCardsAfterMoveCompletion brings it back down.
     */
    private final int DEFAULT_MAX_NUMBER_OF_CARDS_SELECTION = 3;

    /**
     * Only the players marked as playing, in the order settings returns them. Indices into this
     * list are turn positions.
     */
    private List<GamePlayer> gamePlayers;

    private int numberOfMaxCardSelection = DEFAULT_MAX_NUMBER_OF_CARDS_SELECTION;

    /**
     * Deck position of the card the computer should drag to its task, set by
     * isPerformComputerizedResourceCollection.
     */
    private int playingCardToAutoDragIndex;

    private VersesSource versesSource;

    private boolean isBonusCardAppearingInProgress;

    /**
     * Kept in step with currentPlayerIndex by setCurrentPlayer, setNextCurrentPlayer and the reset
     * methods.
     */
    private GamePlayer currentPlayer;

    private int currentPlayerIndex = 0;

    private int playerWithTaxCollectorBonusIndex = 0;

    /**
     * Turn position saved when a tax-collector move begins and restored by
     * resetToBeforeBonusUsagePlayer.
     */
    private int beforeBonusUsagePlayerIndex = 0;

    /**
     * While set, notifyCardZoomOut skips the tax-collector offer. It changes only through
     * setIsOfferingBonusCard.
     */
    private boolean isOfferingBonusCard = false;

    public GameHost(GamePresentation gamePresentation,
                    GameStatusBar gameStatusBar, Task task,
                    Jewels jewels, Context context, final PlayingCard zoomingCard, View darkeningView) {
        // Writes the static field through this, so later getInstance calls see this host.
        this.instance = this;
        this.gamePresentation = gamePresentation;
        this.gameStatusBar = gameStatusBar;
        this.task = task;
        this.jewels = jewels;
        this.context = context;
        this.zoomingCard = zoomingCard;
        this.darkeningView = darkeningView;
        // The verse source opened here is released by close.
        versesSource = new VersesSource(context);
        playersWithTaxCollectorBonus = new ArrayList<GamePlayer>();
        handler = new Handler();
        settings = new Settings(context);
        gamePlayers = new ArrayList<GamePlayer>();
        random = new Random();
    }

    public void close() {
        versesSource.close();
    }

    public static GameHost getInstance() {
        return instance;
    }

    public void notifyTimerEnd() {
        gamePresentation.notifyTimerEnd();
    }

    /**
     * Height divided by width of the card-face bitmap scaled as a card; for example, 150 by 100
     * pixels gives 1.5.
     */
    public float cardHeightToWidthRatio() {
        DalteFenApplication app = DalteFenApplication.getInstance();
        Bitmap bitmap = app.getScaledBitmap(R.drawable.element_card_face, BitmapScalingType.SCALE_AS_CARD);
        return (float) bitmap.getHeight() / bitmap.getWidth();
    }

    /**
     * Counts every open card, dead ones included. With the default limit of 3 and three cards
     * already open, a click on a closed card returns false.
     */
    public boolean isToBeOpened(final PlayingCard zoomingInCard) {
        return !zoomingInCard.isOpen() && getShownCardsCount() < numberOfMaxCardSelection;
    }

    public void updateCards() {
        for (PlayingCard playingCard : allCards) {
            playingCard.update();
        }
    }

    public void updateActionBarStatus() {
        gameStatusBar.updateStatus(task, this);
    }

    /**
     * Must be paired with notifyCardAnimationEnded, or the counter never returns to zero and the
     * status bar is not refreshed.
     */
    public synchronized void notifyCardAnimationStarted() {
        ++cardAnimationCount;
    }

    /**
     * Overlapping animations cause a single status refresh, posted to the handler when the last
     * one ends.
     */
    public synchronized void notifyCardAnimationEnded() {
        --cardAnimationCount;
        if (cardAnimationCount == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateActionBarStatus();
                }
            });
        }
    }

    public void updatePlayerBonusCards() {
        gamePresentation.updatePlayerBonusCards();
    }

    /**
     * Acts only when the number of open cards equals the limit; at any other count it does
     * nothing. The soldier offer is skipped when a selected card both duplicates another open card
     * and is needed by the current task, because that pair already gives a move.
     */
    public void notifyCardZoomOut() {
        if (getShownCardsCount() == numberOfMaxCardSelection) {
            boolean offeredToUseSoldier = false;

            List<PlayingCard> selectedCards = getSelectedCards();
            for (PlayingCard card : selectedCards) {
                if (isMoreThanOneSameResourceOpen(card.getImageResourceId()) && task.isTaskWaitingForThisCard(card)) {
                    offeredToUseSoldier = true;
                    break;
                }
            }

            if (currentPlayer.getSoldierCardsCount() > 0 && !offeredToUseSoldier) {
                gamePresentation.offerToUseSoldierBonusCard();
            }

            // The tax-collector offer runs after the soldier check, unless a bonus offer is
            // flagged from outside.
            if (!isOfferingBonusCard) {
                offerToUseTaxCollectorBonusIfNeeded();
            }
            return;
        }
    }

    /**
     * Offers the queued player at the cursor a move out of turn. Because getSelectedCards already
     * leaves out dead cards, alive equals the number of selected cards, so the duplicate check
     * runs only when the selection is full. For example, at limit 3 with two open copper cards
     * that the current task still needs, no offer is made, because the current player can use that
     * pair.
     */
    public void offerToUseTaxCollectorBonusIfNeeded() {
        final List<PlayingCard> selectedResourceCards = getSelectedCards();

        if (playerInQueueCanUseTaxCollector()) {
            int alive = 0;
            for (PlayingCard card : selectedResourceCards) {
                if (!card.isDead()) {
                    alive++;
                }
            }

            boolean offeringToUseTaxCollectorBonus = true;
            if (alive == numberOfMaxCardSelection) {
                boolean taskIsWaitingForSuchCard = false;
                for (PlayingCard selectedResourceCard : selectedResourceCards) {
                    if ((isMoreThanOneSameResourceOpen(selectedResourceCard.getImageResourceId())
                            && task.isTaskWaitingForThisCard(selectedResourceCard))) {
                        taskIsWaitingForSuchCard = true;
                        break;
                    }
                }
                offeringToUseTaxCollectorBonus = !taskIsWaitingForSuchCard;
            }

            if (offeringToUseTaxCollectorBonus) {
                // Selected resource cards become long-clickable so that the bonus player can drag
                // one. actOnCardsAfterMoveCompletion clears this flag on every selected card.
                for (final PlayingCard card : selectedResourceCards) {
                    if (card.getType() == PlayingCard.CardType.RESOURCE) {
                        card.setIsBonusAllowingLongClick(true);
                    }
                }

                final MyDialog myDialog = new MyDialog(context);

                // A computer player gets a notice instead of a choice. The game pauses and the
                // timer stops until OK starts its bonus move.
                if (playersWithTaxCollectorBonus.get(playerWithTaxCollectorBonusIndex).isComputerGamePlayer()) {
                    settings.pauseGameForComputer();
                    stopCountDownTimer();

                    MyDialog dialog = myDialog.buildQuickDialog(context, context.getString(R.string.computer_bonus_move), context.getString(R.string.message_computer_player_will_use_bonus, playersWithTaxCollectorBonus.get(playerWithTaxCollectorBonusIndex).getName()), false);
                    dialog.setPositiveButton(context.getString(R.string.button_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setUpPlayerToUseTaxCollectorBonus();
                            startCountDownTimer();
                            settings.unPauseGameForComputer();
                        }
                    });
                    dialog.show();
                } else {
                    MyDialog dialog = new MyDialog(context).buildQuickDialog(context, context.getString(R.string.title_player_can_use_bonus, playersWithTaxCollectorBonus.get(playerWithTaxCollectorBonusIndex).getName()),
                            context.getString(R.string.message_player_can_use_bonus, playersWithTaxCollectorBonus.get(playerWithTaxCollectorBonusIndex).getName()), false);
                    dialog.setNegativeButton(context.getString(R.string.button_no_thank_you), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Declining ends the current move the usual way: the flag is cleared,
                            // the open cards are settled and the turn passes on.
                            isBonusCardMove = false;
                            actOnCardsAfterMoveCompletion();
                            gamePresentation.hideZoomingCard();
                        }
                    });
                    dialog.setPositiveButton(context.getString(R.string.button_yes_please), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setUpPlayerToUseTaxCollectorBonus();
                        }
                    });
                    dialog.show();
                }
            }
        }
    }

    /**
     * Records the interrupted turn position before setCurrentPlayer overwrites currentPlayerIndex,
     * then makes the queued player current, spends one of their tax-collector cards and moves the
     * queue cursor on.
     */
    private void setUpPlayerToUseTaxCollectorBonus() {
        beforeBonusUsagePlayerIndex = currentPlayerIndex;

        if (playersWithTaxCollectorBonus.size() > 0) {
            setCurrentPlayer(playersWithTaxCollectorBonus.get(playerWithTaxCollectorBonusIndex));
        } else {
            Toast.makeText(context, "Might have been crash", Toast.LENGTH_SHORT).show();
        }
        // Shows the task of the new current player.
        gamePresentation.configurePlayerTask();

        currentPlayer.useTaxCollectorCard();

        // The blocker and image are hidden only for a human player, who must pick a card by hand;
        // for a computer they are left as they are.
        if (!currentPlayer.isComputerGamePlayer()) {
            hideBlockerView();
            hideAndroidImage();
        }

        updatePlayerBonusCards();

        // The queue index steps back on a removal, so the advance below lands on the player that
        // moved into the removed slot. It wraps to 0 once it reaches the last position. For
        // example, with 3 queued players and index 1, removing that player leaves 2 players and
        // index 0, which then becomes 1 again: the player that was third.
        if (currentPlayer.getTaxCollectorCardsCount() == 0) {
            playersWithTaxCollectorBonus.remove(playerWithTaxCollectorBonusIndex--);
        }

        if (playerWithTaxCollectorBonusIndex < playersWithTaxCollectorBonus.size() - 1) {
            ++playerWithTaxCollectorBonusIndex;
        } else {
            playerWithTaxCollectorBonusIndex = 0;
        }

        startCountDownTimer();

        // Makes actOnCardsAfterMoveCompletion restore the interrupted player instead of advancing
        // from the bonus player.
        isBonusCardMove = true;
        updateActionBarStatus();
    }

    /**
     * Settles every open, live card at the end of a move and then passes the turn. Jewels go to
     * the jewel collection, bonus cards go to the current player, and open resource cards turn
     * face down. Order matters: a bonus move first restores the interrupted player, and then
     * notifyPlayerMoveEnd advances. For example, if player 0 was interrupted by player 2, the
     * index returns to 0 and player 1 becomes current.
     */
    public void actOnCardsAfterMoveCompletion() {
        boolean isSolomonWordsTaken = false;
        for (PlayingCard card : getSelectedCards()) {
            switch (card.getType()) {
                case JEWEL:
                    card.flipAndRemove();
                    jewels.addJewel(card.getImageResourceId());
                    break;

                // Only the first Solomon words card that passes the check is taken, and only when
                // two or more are open; for example, of two open ones the first goes to the player
                // and the second turns back.
                case SOLOMON_WORDS:
                    if (isTwoOrMoreSolomonWordsOpen() && !isSolomonWordsTaken) {
                        isSolomonWordsTaken = true;
                        card.flipAndRemove();
                        currentPlayer.takeCard(card);
                    } else {
                        card.flip();
                    }
                    break;

                case BONUS_CARD:
                    card.flipAndRemove();
                    currentPlayer.takeCard(card);
                    // a player is queued once, however many tax collectors they hold
                    if (card.getImageResourceId() == R.drawable.resource_tax_collector
                            && !playersWithTaxCollectorBonus.contains(currentPlayer)) {
                        playersWithTaxCollectorBonus.add(currentPlayer);
                    }
                    break;

                // An open resource card turns face down. A closed one falls through to default and
                // is left alone.
                case RESOURCE:
                    if (card.isOpen()) {
                        card.flip();
                        break;
                    }
                default:
                    break;
            }
            card.setIsBonusAllowingLongClick(false);
        }

        // Dead cards are dropped from each computer player's list of opened cards before the next
        // player moves.
        removeDeadCardFromComputerCardList();

        startCountDownTimer();

        resetNumberOfMaxCardSelection();

        // Restores the interrupted turn position before notifyPlayerMoveEnd advances from it.
        if (isBonusCardMove) {
            resetToBeforeBonusUsagePlayer();
            isBonusCardMove = false;
        }

        showBlockerView();
        notifyPlayerMoveEnd();

        // Runs after the turn has already moved on to the next player.
        checkGameEnd();
    }

    public void hideBlockerView() {
        gamePresentation.hideBlockerView();
    }

    public void showBlockerView() {
        gamePresentation.showBlockerView();
    }

    public void showAndroidImage() {
        gamePresentation.showAndroidImage();
    }

    public void hideAndroidImage() {
        gamePresentation.hideAndroidImage();
    }

    public boolean isCardZoomed() {
        return gamePresentation.isCardZoomed();
    }

    public boolean isTaskOpen() {
        return gamePresentation.isTaskOpened();
    }

    public boolean isAndroidImageShown() {
        return gamePresentation.isAndroidImageShown();
    }

    public PlayingCard getLastClickedCard() {
        return gamePresentation.getLastClickedCard();
    }

    public void zoomCardOut() {
        gamePresentation.zoomCardOut();
    }

    public void dragAndTakeNeededCard() {
        gamePresentation.dragAndTakeNeededCard();
    }

    public void dragCardToTask(PlayingCard card) {
        gamePresentation.dragCardToTask(card);
    }

    public void closeTask() {
        gamePresentation.closeTask();
    }

    /**
     * True only when the head of the queue still holds a tax-collector card, is not the current
     * player, and a selected card fits that player's task. A temporary Task built from that
     * player's task drawable, holding that player's resource cards, is used for the check, so only
     * a card the task still waits for counts. When several cards fit, the last match is kept in
     * playingCardForBonusPlayer.
     */
    public boolean playerInQueueCanUseTaxCollector() {
        boolean playerCanUseTaxCollectorBonus = false;

        if (playersWithTaxCollectorBonus.size() > 0
                && (playersWithTaxCollectorBonus.get(playerWithTaxCollectorBonusIndex).getTaxCollectorCardsCount() != 0)) {

            if (currentPlayer != playersWithTaxCollectorBonus.get(playerWithTaxCollectorBonusIndex)) {
                // This local task hides the field, so the current player's task is left untouched.
                Task task = new Task(context, null);
                task.setTaskKind(playersWithTaxCollectorBonus.get(playerWithTaxCollectorBonusIndex).getTaskDrawableId());
                for (PlayingCard card : playersWithTaxCollectorBonus.get(playerWithTaxCollectorBonusIndex).getResourceCards()) {
                    task.takeCardIfNeeded(card);
                }

                for (PlayingCard card : getSelectedCards()) {
                    if (task.isTaskWaitingForThisCard(card)) {
                        playerCanUseTaxCollectorBonus = true;
                        playingCardForBonusPlayer = card;
                    }
                }
            }

        }
        return playerCanUseTaxCollectorBonus;
    }

    public int getPlayingCardToAutoDragIndex() {
        return playingCardToAutoDragIndex;
    }

    /**
     * Returns the position of the first card that is closed and alive, or 0 when every card is
     * open or dead.
     */
    public int getClosedCardIndex() {
        for (PlayingCard card : allCards) {
            if (!card.isOpen() && !card.isDead()) {
                return allCards.indexOf(card);
            }
        }
        return 0;
    }

    public void setIsBonusCardAppearingInProgress(boolean isBonusCardAppearingInProgress) {
        this.isBonusCardAppearingInProgress = isBonusCardAppearingInProgress;
    }

    public boolean isBonusCardAppearingInProgress() {
        return isBonusCardAppearingInProgress;
    }

    /**
     * A card can be long-clicked if it carries the bonus flag. Otherwise all of these must hold:
     * it is open, the selection is full, it is neither a Solomon words nor a jewel card, another
     * open card shares its image, and, for a computer, a new task of that player's kind waits for
     * it. For example, at limit 3 with two open wood cards and one gold card, each wood card
     * qualifies and the gold one does not.
     */
    public boolean isLongClickEnabled(PlayingCard card) {
        boolean taskWaitingForCard = true;
        if (currentPlayer.isComputerGamePlayer()) {
            Task task = new Task(context, null);
            task.setTaskKind(currentPlayer.getTaskDrawableId());
            if (!task.isTaskWaitingForThisCard(card)) {
                taskWaitingForCard = false;
            }
        }

        return !((!card.isOpen()
                || getSelectedCards().size() != numberOfMaxCardSelection
                || !taskWaitingForCard
                || isSolomonWordsCard(card) || isJewelCard(card)
                || !isMoreThanOneSameResourceOpen(card.getImageResourceId()))
                && !card.isBonusAllowingLongClick());
    }

    /**
     * The game is over when the jewel collection is full or every placement of the current task is
     * filled. As a side effect, it opens the jewels or the task to show which condition ended it.
     * A task with no placements counts as filled.
     */
    public boolean isGameEnded() {
        boolean isGameEnded = jewels.isFilled();
        if (!isGameEnded) {
            isGameEnded = true;
            for (PlayingCardPlacement placement : task.getCardPlacements()) {
                if (!placement.isFilled()) {
                    isGameEnded = false;
                    break;
                }
            }

            if (isGameEnded) {
                gamePresentation.openTask();
            }
        } else {
            gamePresentation.openJewels();
        }

        return isGameEnded;
    }

    /**
     * A random card may be opened automatically only while the selection is below the limit and
     * the darkening view is hidden.
     */
    public boolean isAutoOpenRandomCard() {
        int selectedCardsCount = getSelectedCards().size();

        return selectedCardsCount < numberOfMaxCardSelection
                && !darkeningView.isShown();
    }

    public boolean isZoomOutCard() {
        return zoomingCard.isShown() && darkeningView.isShown();
    }

    /**
     * Cards flip back automatically only when the selection is full and the computer has no card
     * to collect.
     */
    public boolean isPerformAutoResourceFlip() {
        return getSelectedCards().size() == numberOfMaxCardSelection
                && !isPerformComputerizedResourceCollection();
    }

    /**
     * With no zoom animation running and the selection full, it looks for a selected card that can
     * be long-clicked and that the task waits for. It stores the first match's deck position for
     * getPlayingCardToAutoDragIndex before returning true.
     */
    public boolean isPerformComputerizedResourceCollection() {
        if (!zoomingCard.isAnimationInProgress() && getSelectedCards().size() == numberOfMaxCardSelection) {
            for (PlayingCard card : getSelectedCards()) {
                if (isLongClickEnabled(card) && task.isTaskWaitingForThisCard(card)) {
                    playingCardToAutoDragIndex = allCards.indexOf(card);
                    Log.d("INDEX", playingCardToAutoDragIndex + "");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when some open card is a duplicate that the current task does not need, or when the
     * limit is reached with no pair at all; 0 asks isMoreThanOneSameResourceOpen about any image.
     */
    public boolean isSetupCardsForNotShownCardClickListener() {
        boolean setupCardsForNotShownCardClickListener = false;

        for (PlayingCard card : allCards) {
            if (card.isOpen() && !task.isTaskWaitingForThisCard(card)
                    && isMoreThanOneSameResourceOpen(card.getImageResourceId())) {
                setupCardsForNotShownCardClickListener = true;
            }
        }

        if (getShownCardsCount() == numberOfMaxCardSelection
                && !isMoreThanOneSameResourceOpen(0)) {
            setupCardsForNotShownCardClickListener = true;
        }

        return setupCardsForNotShownCardClickListener;
    }

    /**
     * Does nothing visible unless isGameEnded is true. Then it plays the sound, stops the timer,
     * pauses the computer and shows a dialog that cannot be cancelled: a choice between a new game
     * and leaving while daily time remains, or otherwise a single button that leaves.
     */
    public void checkGameEnd() {
        final MyDialog dialog = new MyDialog(context);
        dialog.setTitle(context.getString(R.string.title_game_over));

        if (isGameEnded()) {
            DalteFenApplication.getInstance().playSound(R.raw.congratualtions_sound);
            stopCountDownTimer();
            settings.pauseGameForComputer();

            if (settings.getDailyGamingSessionSecondsLeft() > 0) {
                dialog.setMessage(context.getString(R.string.message_new_game));
                dialog.setNegativeButton(context.getString(R.string.button_no_thank_you), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gamePresentation.finish(true);
                        settings.setIsGameWithComputer(false);
                    }
                });
                dialog.setPositiveButton(context.getString(R.string.button_yes_please), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gamePresentation.restart();
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            } else {
                dialog.setMessage(context.getString(R.string.message_no_more_playing_time));
                dialog.setCancelable(false);
                dialog.setPositiveButton(context.getString(R.string.button_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gamePresentation.finish(false);
                    }
                });
                dialog.show();
            }
        }
    }

    public PlayingCard createSoldierBonusCard() {
        String text = context.getString(PlayingCard.getCardTextResourceId(R.drawable.resource_soldier));
        return new PlayingCard(context, PlayingCard.CardType.BONUS_CARD, R.drawable.resource_soldier, text, null);
    }

    public PlayingCard createTaxCollectorBonusCard() {
        String text = context.getString(PlayingCard.getCardTextResourceId(R.drawable.resource_tax_collector));
        return new PlayingCard(context, PlayingCard.CardType.BONUS_CARD, R.drawable.resource_tax_collector, text, null);
    }

    /**
     * Built with image id 0 and empty text, the same image id the deck's Solomon words cards use.
     */
    public PlayingCard createSolomonWordsBonusCard() {
        return new PlayingCard(context, PlayingCard.CardType.SOLOMON_WORDS, 0, "", null);
    }

    public void increaseNumberOfMaxCardSelection() {
        ++numberOfMaxCardSelection;
    }

    /**
     * Only lowers the limit; a value at or below the default is kept.
     */
    public void resetNumberOfMaxCardSelection() {
        if (numberOfMaxCardSelection > DEFAULT_MAX_NUMBER_OF_CARDS_SELECTION) {
            numberOfMaxCardSelection = DEFAULT_MAX_NUMBER_OF_CARDS_SELECTION;
        }
    }

    public void countChanceOfSelectingCorrectCard() {
        chanceOfSelectingCorrectCard = random.nextInt(100);
    }

    /**
     * Rolls a new value on every call, so two calls give independent numbers.
     */
    public int getChanceOfSelectingCorrectCard() {
        countChanceOfSelectingCorrectCard();
        return chanceOfSelectingCorrectCard;
    }

    public Context getContext() {
        return context;
    }

    /**
     * With difficulty 70, rolls from 0 to 69 count as good: 70 of the 100 possible values.
     */
    public boolean isGoodSelectionChance() {
        return getChanceOfSelectingCorrectCard() < settings.getGameWithComputerDifficulty();
    }

    public boolean isGamePaused() {
        return settings.isGamePausedForComputer();
    }

    /**
     * Each list is copied before the loop, so cards can be removed from the original without a
     * ConcurrentModificationException.
     */
    public void removeDeadCardFromComputerCardList() {
        if (settings.isGameWithComputer()) {
            for (ComputerGamePlayer player : getComputerPlayers()) {
                List<PlayingCard> cards = new ArrayList<PlayingCard>(player.getAlreadyOpenedCards());
                for (PlayingCard card : cards) {
                    if (card.isDead()) {
                        player.getAlreadyOpenedCards().remove(card);
                    }
                }
            }
        }
    }

    /**
     * The deck is built later on the handler's thread, not at once. It holds 12 jewels, 40
     * resource cards, 8 bonus cards (4 soldiers and 4 tax collectors) and 12 Solomon words cards,
     * 72 in all. It is shuffled when the randomizer setting is on; otherwise the order is as
     * listed.
     */
    public void formCardDeck() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("!!!", "1");
                allCards = new ArrayList<PlayingCard>();

                addJewelCard(R.drawable.jewel_ruby);
                addJewelCard(R.drawable.jewel_topaz);
                addJewelCard(R.drawable.jewel_emerald);
                addJewelCard(R.drawable.jewel_sapphire);
                addJewelCard(R.drawable.jewel_carbuncle);
                addJewelCard(R.drawable.jewel_diamond);
                addJewelCard(R.drawable.jewel_jacinth);
                addJewelCard(R.drawable.jewel_agate);
                addJewelCard(R.drawable.jewel_amethyst);
                addJewelCard(R.drawable.jewel_chrysolite);
                addJewelCard(R.drawable.jewel_onyx);
                addJewelCard(R.drawable.jewel_jasper);

                addResourceCards(PlayingCard.CardType.RESOURCE, R.drawable.resource_copper, 5);
                addResourceCards(PlayingCard.CardType.RESOURCE, R.drawable.resource_design, 6);
                addResourceCards(PlayingCard.CardType.RESOURCE, R.drawable.resource_engineer, 6);
                addResourceCards(PlayingCard.CardType.RESOURCE, R.drawable.resource_gold, 5);
                addResourceCards(PlayingCard.CardType.BONUS_CARD, R.drawable.resource_soldier, 4);
                addResourceCards(PlayingCard.CardType.BONUS_CARD, R.drawable.resource_tax_collector, 4);
                addResourceCards(PlayingCard.CardType.RESOURCE, R.drawable.resource_tools, 6);
                addResourceCards(PlayingCard.CardType.RESOURCE, R.drawable.resource_wood, 6);
                addResourceCards(PlayingCard.CardType.RESOURCE, R.drawable.resource_workman, 6);
                // Each Solomon words card takes a verse from the verse source, which marks it as
                // used.
                addSolomonWordsCards(12);

                if (settings.isEnableRandomizer()) {
                    randomizeCards();
                }
                Log.d("!!!", "2");
            }
        });
    }

    public List<PlayingCard> getAllCards() {
        return allCards;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Drops every pending runnable and message, including a deck build or delayed computer move
     * that has not yet run.
     */
    public void removeAllCallbacks() {
        handler.removeCallbacksAndMessages(null);
    }

    public Random getRandom() {
        return random;
    }

    /**
     * Repeatedly moves a card from a random position to the end of a new list, giving every order
     * the same chance. For example, from [A,B,C], index 1 takes B and then index 0 takes A,
     * leaving [B,A,C].
     */
    private void randomizeCards() {
        List<PlayingCard> randomized = new ArrayList<PlayingCard>();
        while (allCards.size() > 0) {
            randomized.add(allCards.remove(random.nextInt(allCards.size())));
        }

        allCards = randomized;
    }

    /**
     * Tints the task image red when the card is already taken or not needed, and green otherwise.
     */
    public void taskColorIndicationSet(PlayingCard card) {
        if (card.isTakenByTask() || !task.isTaskWaitingForThisCard(card)) {
            task.getTaskImageView().setColorFilter(context.getResources().getColor(R.color.transparent_red));
        } else {
            task.getTaskImageView().setColorFilter(context.getResources().getColor(R.color.transparent_green));
        }
    }

    public void taskColorIndicationClear(PlayingCard card) {
        // A colour filter of 0 removes the tint.
        task.getTaskImageView().setColorFilter(0);
    }

    private void addJewelCard(int imageResourceId) {
        allCards.add(new PlayingCard(context, PlayingCard.CardType.JEWEL, imageResourceId, context.getString(PlayingCard.getCardTextResourceId(imageResourceId)), null));
    }

    private void addResourceCards(PlayingCard.CardType type, int imageResourceId, int numberOfCards) {
        for (int i = 0; i < numberOfCards; i++) {
            allCards.add(new PlayingCard(context, type, imageResourceId, context.getString(PlayingCard.getCardTextResourceId(imageResourceId)), null));
        }
    }

    private void addSolomonWordsCards(int numberOfCards) {
        for (int i = 0; i < numberOfCards; ++i) {
            VersesSource.Verse verse = versesSource.takeVerseAndMarkAsUsed();
            allCards.add(new PlayingCard(context, PlayingCard.CardType.SOLOMON_WORDS, 0, verse.getText(), verse.getBiblePosition()));
        }
    }

    /**
     * Unlike getSelectedCards, this counts open cards that are dead too. It returns 0 before the
     * deck exists.
     */
    public int getShownCardsCount() {
        int cardsCount = 0;
        if (allCards != null) {
            for (PlayingCard card : allCards) {
                if (card.isOpen()) {
                    ++cardsCount;
                }
            }
        }
        return cardsCount;
    }

    public int getNumberOfMaxCardSelection() {
        return numberOfMaxCardSelection;
    }

    /**
     * Returns a new list on each call, in deck order, so changing it leaves the deck as it is.
     */
    public List<PlayingCard> getSelectedCards() {
        List<PlayingCard> selectedCards = new ArrayList<PlayingCard>();
        for (PlayingCard card : allCards) {
            if (card.isOpen() && !card.isDead()) {
                selectedCards.add(card);
            }
        }
        return selectedCards;
    }

    /**
     * Compares every pair of distinct selected cards, and a resourceId of 0 matches a pair of any
     * image. Since Solomon words cards are built with image 0, two open ones count as a pair for
     * any query.
     */
    public boolean isMoreThanOneSameResourceOpen(int resourceId) {
        List<PlayingCard> selectedCards = getSelectedCards();

        for (PlayingCard card1 : selectedCards) {
            for (PlayingCard card2 : selectedCards) {
                if (card1 != card2) {
                    if (card1.getImageResourceId() == card2.getImageResourceId()
                            && (card1.getImageResourceId() == resourceId || resourceId == 0)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isTwoOrMoreSolomonWordsOpen() {
        int solomonWordsCount = 0;
        List<PlayingCard> selectedCards = getSelectedCards();
        for (PlayingCard card : selectedCards) {
            if (card.getType() == PlayingCard.CardType.SOLOMON_WORDS) {
                ++solomonWordsCount;
            }
        }
        return solomonWordsCount > 1;
    }

    private boolean isJewelCard(PlayingCard card) {
        return card.getType() == PlayingCard.CardType.JEWEL;
    }

    private boolean isSolomonWordsCard(PlayingCard card) {
        return card.getType() == PlayingCard.CardType.SOLOMON_WORDS;
    }

    public GamePlayer getCurrentPlayer() {
        return currentPlayer;
    }

    /**
     * Built again from gamePlayers on each call. The cast holds only if isComputerGamePlayer is
     * true just for ComputerGamePlayer instances.
     */
    public List<ComputerGamePlayer> getComputerPlayers() {
        List<ComputerGamePlayer> computerPlayers = new ArrayList<ComputerGamePlayer>();
        for (GamePlayer player : gamePlayers) {
            if (player.isComputerGamePlayer()) {
                computerPlayers.add((ComputerGamePlayer) player);
            }
        }
        return computerPlayers;
    }

    /**
     * The turn position comes from a list search, so a player not in gamePlayers gives index -1.
     */
    public void setCurrentPlayer(GamePlayer currentPlayer) {
        this.currentPlayer = currentPlayer;
        currentPlayerIndex = gamePlayers.indexOf(currentPlayer);
    }

    public List<GamePlayer> getGamePlayers() {
        return gamePlayers;
    }

    public boolean isOfferingBonusCard() {
        return isOfferingBonusCard;
    }

    public boolean isSelectingCardsMoveEnded() {
        return getShownCardsCount() == numberOfMaxCardSelection;
    }

    public boolean isBonusCardMove() {
        return isBonusCardMove;
    }

    public PlayingCard getPlayingCardForBonusPlayer() {
        return playingCardForBonusPlayer;
    }

    public void setIsOfferingBonusCard(boolean isOfferingBonusCard) {
        this.isOfferingBonusCard = isOfferingBonusCard;
    }

    /**
     * Keeps the players marked as playing and makes the one at currentPlayerIndex current, which
     * is 0 unless changed earlier. At least one player must be playing, or get throws. If that
     * player is a computer, its move starts one second later through the handler.
     */
    public void configureGamePlayers() {
        List<GamePlayer> gamePlayers = settings.readGamePlayers();
        for (GamePlayer player : gamePlayers) {
            if (player.isPlaying()) {
                this.gamePlayers.add(player);
            }
        }

        currentPlayer = this.gamePlayers.get(currentPlayerIndex);
        if (currentPlayer.isComputerGamePlayer()) {
           handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                   currentPlayer.performMoveActions(true);
                   Log.d("MOVE_ACTIONS", " calling from gameHost, configureGamePlayers");
               }
           }, 1000);
        }
    }

    /**
     * Advances the turn position and wraps around; for example, with 3 players position 2 becomes
     * 0.
     */
    private void setNextCurrentPlayer() {
        ++currentPlayerIndex;
        if (currentPlayerIndex >= gamePlayers.size()) {
            currentPlayerIndex = 0;
        }
        currentPlayer = gamePlayers.get(currentPlayerIndex);
    }

    public void clearVersesUsedInCurrentGame() {
        versesSource.clearVersesUsedInCurrentGame();
    }

    public List<VersesSource.Verse> getVersesForQuestions() {
        return versesSource.getVersesForQuestions();
    }

    /**
     * Clears every player's resource cards, and each computer's memory of opened cards, before
     * showing the task again.
     */
    public void resetPlayerTasksAndCardsLists() {
        for (GamePlayer player : gamePlayers) {
            player.resetResourceCards();
            if (player.isComputerGamePlayer()) {
                ((ComputerGamePlayer) player).resetAlreadyOpenedCards();
            }
        }
        gamePresentation.configurePlayerTask();
    }

    public void resetToFirstPlayer() {
        currentPlayerIndex = 0;
        setCurrentPlayer(gamePlayers.get(currentPlayerIndex));
    }

    /**
     * Unlike setCurrentPlayer, this sets the index first and looks the player up from it.
     */
    public void resetToBeforeBonusUsagePlayer() {
        currentPlayerIndex = beforeBonusUsagePlayerIndex;
        currentPlayer = gamePlayers.get(currentPlayerIndex);
    }

    /**
     * Passes the turn to the next player and refreshes the task and bonus views for them. In a
     * game without a computer and with two or more players, the timer stops and a dialog that
     * cannot be cancelled names the next player; confirming it restarts the timer.
     * performMoveActions is then called on the new player, human or computer.
     */
    public void notifyPlayerMoveEnd() {
        unblockTaskBonusCards();
        setNextCurrentPlayer();
        gamePresentation.configurePlayerTask();
        gamePresentation.updatePlayerBonusCards();

        if (!settings.isGameWithComputer() && gamePlayers.size() > 1) {
            gameStatusBar.stopCountDownTimer();
            MyDialog dialog = new MyDialog(context);
            dialog.setTitle(R.string.title_move_ended);
            dialog.setMessage(context.getString(R.string.message_hand_device_to_next_player, currentPlayer.getName()));
            dialog.setPositiveButton(context.getString(R.string.button_yes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCountDownTimer();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }

        currentPlayer.performMoveActions(true);
        Log.d("MOVE_ACTIONS", " calling from gameHost, notifyPlayerMoveEnd");
    }

    public void startCountDownTimer() {
        gameStatusBar.startCountDownTimer();
    }

    public void stopCountDownTimer() {
        gameStatusBar.stopCountDownTimer();
    }

    public void blockTaskBonusCards() {
        gamePresentation.blockBonusCardsInTask();
    }

    public void unblockTaskBonusCards() {
        gamePresentation.unblockBonusCardsInTask();
    }

    /**
     * Starts at a random position and walks forward, wrapping around, to the first card that is
     * closed and alive; for example, with 72 cards a start at 71 on an open card continues at 0.
     * At least one such card must exist, or the loop never ends.
     */
    public void clickRandomCard() {
        int cardIndex = random.nextInt(getAllCards().size());
        PlayingCard card = allCards.get(cardIndex);
        while (card.isOpen() || card.isDead()) {
            ++cardIndex;
            if (cardIndex >= allCards.size()) {
                cardIndex = 0;
            }
            card = allCards.get(cardIndex);
        }
        card.performClick();
    }

    public void clickSoldierBonusCard() {
        gamePresentation.clickSoldierBonus();
    }

    public void clickClosedCard() {
        // Clicks the first closed, live card, or the card at position 0 when none is left.
        allCards.get(getClosedCardIndex()).performClick();
    }

    /**
     * Implemented by the screen showing the game. The host calls it for view changes, bonus
     * offers, restart and finish.
     */
    public interface GamePresentation {
        void offerToUseSoldierBonusCard();

        void notifyTimerEnd();

        void openTask();

        void closeTask();

        void openJewels();

        void closeJewels();

        void zoomCardOut();

        void dragAndTakeNeededCard();

        void hideBlockerView();

        void showBlockerView();

        void showAndroidImage();

        void hideAndroidImage();

        void dragCardToTask(PlayingCard card);

        boolean isCardZoomed();

        boolean isTaskOpened();

        boolean isAndroidImageShown();

        PlayingCard getLastClickedCard();

        void restart();

        /**
         * Called with true when the player declines a new game, and with false when daily playing
         * time has run out.
         */
        void finish(boolean isCongratulationsMessageDisplayed);

        void updatePlayerBonusCards();

        void configurePlayerTask();

        void hideZoomingCard();

        void blockBonusCardsInTask();

        void unblockBonusCardsInTask();

        void clickSoldierBonus();
    }
}
