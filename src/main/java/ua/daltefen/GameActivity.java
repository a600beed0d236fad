/*
 * Runs one game screen: a table of playing cards, a right-hand drawer holding the task and the
 * bonus cards, and a left-hand drawer holding the jewels. It responds to card clicks, card drags,
 * bonus card taps and timer ends. GameHost owns the deck, the players and the move countdown, and
 * it calls back into this activity through GameHost.GamePresentation to open drawers, zoom cards
 * and offer bonus cards. onCreate builds the views and the GameHost. A pre-draw listener then
 * sizes the task drawer, and a layout-change listener deals the cards once the root has a size. A
 * drop on the task gives the card to the current player, and closing the task drawer then finishes
 * the move or offers a tax collector bonus. The lifecycle callbacks stop and restart GameHost's
 * countdown and pause or resume computer players through Settings.
 */
package ua.daltefen;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ua.daltefen.animations.Fade;
import ua.daltefen.animations.MoveViewAnimation;
import ua.daltefen.animations.PlayingCardZoom;
import ua.daltefen.players.ComputerGamePlayer;
import ua.daltefen.tasks.Jewels;
import ua.daltefen.tasks.Task;

/**
 * Most fields are view references filled in onCreate. The anonymous listeners below read and write
 * them on the UI thread, so the fields act as state that those listeners share.
 */
public class GameActivity extends AppCompatActivity implements GameHost.GamePresentation {

    private static final String TAG = "GameActivity";
    /**
     * The touch listener sets this tag on a dragged card, then reuses it as both the ClipData
     * label and its plain-text item.
     */
    private static final String CARD_TAG = "card_tag";
    /**
     * Column count of the card table. generateAndPlacePlayingCards also uses it to count rows, to
     * size card widths and to decide which cards get right or bottom margins.
     */
    private static final int NUM_CARDS_IN_ROW = 8;

    private RelativeLayout rootRelativeLayout;
    private RelativeLayout bonusCardRelativeLayout;
    private RelativeLayout resourcePanelRelativeLayout;
    private DrawerLayout drawerLayout;
    private TableLayout cardTableLayout;
    /**
     * Set by the card click listener. zoomCardOut animates the zoomed copy back onto this card,
     * and GameHost reads it through getLastClickedCard.
     */
    private PlayingCard lastClickedCard;
    /**
     * Set on every card touch and read by the drag listener. The drawer-close runnable resets it
     * to null once a taken card's move has been completed.
     */
    private PlayingCard playingCardBeingDragged;
    /**
     * One enlarged view reused for every zoom. zoomCardIn copies the clicked card into it with
     * setIdentity.
     */
    private PlayingCard zoomingCard;
    private TextView loadingTextView;
    private View darkeningView;
    private View touchBlockingView;
    private ImageView androidImageView;
    private RelativeLayout androidWaitTextLayout;
    private BonusCard bonusCardSoldier;
    private BonusCard bonusCardTaxCollector;
    private BonusCard bonusCardSolomonWords;
    /**
     * The view that pops up from the bottom to offer a soldier bonus card. Its visibility decides
     * what a click on the darkening view and a timer end do.
     */
    private BonusCard offeringBonusCard;
    /**
     * Ticks once a minute and counts down the daily session stored in Settings. restart restarts
     * it, and finish cancels it.
     */
    private CountDownTimer dailyGamingSessionTimer;

    // instruction views
    private RelativeLayout instructionRootLayout;
    private ImageView instructionSolomon;
    private ImageView instructionWorker;
    private ImageView instructionSoldier;
    private ImageView instructionTaxCollector;
    private TextView instructionTextView;
    private ImageButton closeInstructionButton;
    private Button instructionNextButton;

    /**
     * Game logic and state. It is created in onCreate after the views it drives have been looked
     * up.
     */
    private GameHost gameHost;
    /**
     * Seven string ids shown in order. currentInstructionIndex indexes them, from 0 to 6.
     */
    private int[] instructionTexts;
    private int currentInstructionIndex = 0;

    private Task task;
    private Jewels jewels;
    private GameStatusBar gameStatusBar;
    private Settings settings;
    private Handler handler;

    /**
     * Stays false until the first onResume, so the resume that follows creation does not restart
     * timers or computer moves.
     */
    private boolean isGameStarted;
    /**
     * True from instructionAppear until instructionDisappear. While true, closing a drawer
     * advances the instruction text, and onResume leaves the timers stopped.
     */
    private boolean isShowingInstruction;

    /**
     * The measured size of the resource panel, captured in onPreDraw and consumed only by
     * setUpTaskLayout.
     */
    private int drawerLayoutWidth;
    private int drawerLayoutHeight;

    /**
     * A listener that sizes the task panel once the layout is measured.
     */
    private ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // The listener removes itself, so the sizing runs once. Returning true lets this first
            // frame draw.
            rootRelativeLayout.getViewTreeObserver().removeOnPreDrawListener(this);
            task = (Task) findViewById(R.id.task_view);
            // The panel has been measured by the time pre-draw runs; read in onCreate, these sizes
            // would still be 0.
            drawerLayoutWidth = resourcePanelRelativeLayout.getWidth();
            drawerLayoutHeight = resourcePanelRelativeLayout.getHeight();
            setUpTaskLayout();
            return true;
        }
    };

    /**
     * A listener that waits for the root layout size to change.
     */
    private View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // create cards when the layout size changes
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                // Posting lets the layout pass finish before the table is rebuilt. Removing the
                // listener inside the runnable means the deal happens for the first real size,
                // since generateAndPlacePlayingCards reads the root's width and height.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rootRelativeLayout.removeOnLayoutChangeListener(onLayoutChangeListener);
                        generateAndPlacePlayingCards();
                    }
                });
            }
        }
    };

    /**
     * Zooms a card after it was clicked on.
     */
    private View.OnClickListener onCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Debug only: logs the index and type of each open card in the deck.
            for (PlayingCard card : gameHost.getAllCards()){
                if (card.isOpen()){
                    Log.d("OPEN", "OPEN CARD " + gameHost.getAllCards().indexOf(card) + " TYPE " + card.getType());
                }
            }
            // The cast holds because this listener is attached only to PlayingCard views in
            // generateAndPlacePlayingCards.
            final PlayingCard card = (PlayingCard) view;
            // A click on a card that is still animating is ignored entirely, so lastClickedCard
            // keeps pointing at the card whose animation is running.
            if (!card.isAnimationInProgress()) {
                lastClickedCard = card;
                // let computer players know about cards opened by the player
                addCardToComputerCardListIfNeeded(card);

                // An open card is simply zoomed. A closed card is zoomed and opened only if
                // GameHost allows it, after which the countdown restarts. Otherwise, if GameHost
                // is set up for clicks on hidden cards, the move is completed and the zoomed copy
                // is hidden.
                if (card.isOpen()) {
                    zoomCardIn(card);
                } else {
                    if (gameHost.isToBeOpened(card)) {
                        zoomCardIn(card);
                        gameHost.startCountDownTimer();
                    } else {
                        if (gameHost.isSetupCardsForNotShownCardClickListener()) {
                            gameHost.actOnCardsAfterMoveCompletion();
                            zoomingCard.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    };

    /**
     * Reacts on clicks on bonus cards.
     */
    private View.OnClickListener onBonusCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This listener serves the soldier and tax collector views and offeringBonusCard. The
            // solomon words view gets a null click listener, so it never reaches here.
            final BonusCard bonusCard = (BonusCard) view;
            // perform nothing if number of cards is 0
            if (bonusCard.getBonusCardsCount() == 0) return;
            // do not ask for confirmation with computer as it can be only clicks
            // on "soldier" bonus card
            if (!gameHost.getCurrentPlayer().isComputerGamePlayer()) {
                // A human player must confirm the choice. setCancelable(false) means the dialog
                // can only be left through one of its two buttons.
                final MyDialog confirmDialog = new MyDialog(GameActivity.this);
                confirmDialog.setTitle(getResources().getString(R.string.title_confirmation));
                confirmDialog.setMessage(getResources().getString(R.string.message_confirm_use_bonus_card));
                confirmDialog.setNegativeButton(getString(R.string.button_no), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        offeringBonusCardDisappear();
                    }
                });
                // "OK" button action differs from bonus card type
                confirmDialog.setPositiveButton(getResources().getString(R.string.button_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The card kind is chosen by its image resource id. Any other id skips the
                        // switch, and only the counts and the task drawer below are updated.
                        switch (bonusCard.getBonusCard().getImageResourceId()) {
                            case R.drawable.resource_soldier: {
                                gameHost.getCurrentPlayer().useSoldierCard();
                                offeringBonusCardDisappear();
                                break;
                            }
                            case R.drawable.resource_tax_collector: {
                                gameHost.getCurrentPlayer().useTaxCollectorCard();
                                offeringBonusCardDisappear();
                                break;
                            }
                        }
                        // Refreshes the counts on all three bonus card views after either card is
                        // used. Gravity.END is the task drawer.
                        gameHost.updatePlayerBonusCards();
                        if (drawerLayout.isDrawerOpen(Gravity.END)) {
                            closeTask();
                        }
                    }
                });
                confirmDialog.setCancelable(false);
                confirmDialog.show();
            } else {
                // A computer player skips the dialog. Its move actions are triggered first, then a
                // soldier card is used and the offer is dismissed.
                gameHost.getCurrentPlayer().performMoveActions(true);
                Log.d("MOVE_ACTIONS", " calling from GameActivity, onBonusCardClickListener()");
                gameHost.getCurrentPlayer().useSoldierCard();
                offeringBonusCardDisappear();
            }
        }
    };

    /**
     * Hides zoomed card.
     */
    private View.OnClickListener onDarkeningViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // clicking when view is animating leaves card in transient state
            if (!gameHost.isBonusCardAppearingInProgress()) {
                // hide bonus card offer view or zoom out card
                if (offeringBonusCard == null || !offeringBonusCard.isShown()) {
                    // The click is ignored while the last clicked card is still animating. After
                    // zooming out, GameHost refreshes the status bar and restarts the countdown.
                    if (lastClickedCard == null || !lastClickedCard.isAnimationInProgress()) {
                        zoomCardOut();
                        gameHost.updateActionBarStatus();
                        gameHost.startCountDownTimer();
                    }
                } else {
                    offeringBonusCardDisappear();
                }
            }
        }
    };

    /**
     * Stops flickering of "android wait" text view.
     */
    private Runnable hidingAndroidWaitText = new Runnable() {
        @Override
        public void run() {
            // Undoes what a press on the blocker did: the image returns to the 0.5 alpha set in
            // onCreate and the wait text hides. This runs 1500 ms after the press.
            androidImageView.setAlpha(0.5f);
            androidWaitTextLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Highlights touches on blocked views.
     */
    private View.OnTouchListener onTouchBlockingViewClickListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The same listener serves touchBlockingView and, while blockBonusCardsInTask is in
            // effect, the soldier and tax collector cards. Bonus cards get a tint filter; the
            // blocker gets a red background plus the wait hint.
            boolean isBonusCardTouched = false;
            BonusCard bonusCard = null;
            if (view instanceof BonusCard) {
                bonusCard = (BonusCard) view;
                isBonusCardTouched = true;
            }
            // Only ACTION_DOWN and ACTION_UP are handled. Any other action, such as ACTION_MOVE,
            // leaves the tint as it is.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (isBonusCardTouched) {
                        bonusCard.setColorFilter(getResources().getColor(R.color.transparent_red));
                    } else {
                        view.setBackgroundColor(getResources().getColor(R.color.transparent_red));
                        androidWaitTextLayout.setVisibility(View.VISIBLE);
                        androidImageView.setAlpha(1f);
                        // Each press posts its own hiding runnable, so the wait text goes away
                        // 1500 ms after a press.
                        handler.postDelayed(hidingAndroidWaitText, 1500);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (isBonusCardTouched) {
                        bonusCard.clearColorFilter();
                    } else {
                        view.setBackgroundColor(Color.TRANSPARENT);
                    }
                    break;
            }
            // Returning false leaves the event unconsumed, so the touched view's own handling
            // still runs after the tint.
            return false;
        }
    };

    /**
     * Starts dragging a {@link PlayingCard} towards the {@link Task} on touch.
     */
    private View.OnTouchListener onCardTouchListener = new View.OnTouchListener() {

        // the dragged card is kept in a field for the drag listener
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // remove the zoom card upon card drag
            zoomingCard.setVisibility(View.GONE);
            // Every touch action reaches here, not only ACTION_DOWN. The card is remembered even
            // when dragging is refused.
            playingCardBeingDragged = (PlayingCard) view;
            // If GameHost allows a drag, the event is consumed and a drag starts, so the click
            // listener does not fire. If not, returning false lets the normal click path zoom the
            // card.
            if (gameHost.isLongClickEnabled(playingCardBeingDragged)) {
                // Only resource cards open the task drawer. A card of another type starts a drag
                // with the drawer left as it is.
                if (playingCardBeingDragged.getType() == PlayingCard.CardType.RESOURCE) {
                    // show the task so the card can be dropped on it
                    openTask();
                }
                view.setTag(CARD_TAG);
                String tag = (String) view.getTag();
                ClipData.Item item = new ClipData.Item(tag);
                String mimeType[] = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                // The ClipData carries plain text. The drag listener does not read it; it uses the
                // playingCardBeingDragged field instead.
                ClipData data = new ClipData(view.getTag().toString(), mimeType, item);
                View.DragShadowBuilder shadowBuilder = new MyDragShadowBuilder(view);
                // The local state is null and there are no flags. Only the task has a drag
                // listener, so only the task reacts to this drag.
                view.startDrag(data, shadowBuilder, null, 0);
                return true;
            }
            return false;
        }
    };

    /**
     * Listener that reacts on user collecting resources.
     */
    private View.OnDragListener onCardDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {
            // Attached only to the task in onCreate. Every branch acts on playingCardBeingDragged
            // as set by the touch listener.
            final int action = dragEvent.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED: {
                    Log.d(TAG, "Action is DragEvent.ACTION_DRAG_STARTED");
                    // The card is marked dead for the length of the drag. DRAG_ENDED revives it
                    // unless the task took it.
                    playingCardBeingDragged.setDead(true);
                    break;
                }
                case DragEvent.ACTION_DRAG_ENTERED: {
                    Log.d(TAG, "Action is DragEvent.ACTION_DRAG_ENTERED");
                    // Entering and exiting the task switch its colour hint for this card on and
                    // off.
                    gameHost.taskColorIndicationSet(playingCardBeingDragged);
                    break;
                }
                case DragEvent.ACTION_DRAG_EXITED: {
                    Log.d(TAG, "Action is DragEvent.ACTION_DRAG_EXITED");
                    gameHost.taskColorIndicationClear(playingCardBeingDragged);
                    break;
                }
                case DragEvent.ACTION_DRAG_ENDED: {
                    Log.d(TAG, "Action is DragEvent.ACTION_DRAG_ENDED");
                    // restore card state if the task did not take the card
                    if (!playingCardBeingDragged.isTakenByTask()) {
                        playingCardBeingDragged.setDead(false);
                    }
                    break;
                }
                case DragEvent.ACTION_DROP: {
                    Log.d(TAG, "Action is DragEvent.ACTION_DROP");
                    // takeCardIfNeeded returns true when the task accepts the card; then GameHost
                    // checks for a finished game. A refused card is revived at once instead of
                    // waiting for DRAG_ENDED.
                    if (task.takeCardIfNeeded(playingCardBeingDragged)) {
                        // check for game end
                        gameHost.checkGameEnd();
                    } else playingCardBeingDragged.setDead(false);

                    // The player receives the card, with applause, only when the card reports it
                    // was taken. That flag is checked separately from the return value above.
                    if (playingCardBeingDragged.isTakenByTask()) {
                        gameHost.getCurrentPlayer().takeCard(playingCardBeingDragged);
                        DalteFenApplication.getInstance().playSound(R.raw.clapping_sound);
                    }
                    // The colour hint set on entering is cleared whether or not the card was
                    // taken.
                    gameHost.taskColorIndicationClear(playingCardBeingDragged);
                    break;
                }
            }
            // Returning true for every event, including ACTION_DRAG_STARTED, keeps the task
            // receiving the rest of this drag's events, among them the drop.
            return true;
        }
    };

    /**
     * A drawer listener that listens to drawer layout open/close events.
     */
    private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        // Only the blocker's red press tint is removed here. Its visibility is controlled by
        // showBlockerView and hideBlockerView.
        @Override
        public void onDrawerOpened(View view) {
            // remove temporary view blocking clicks on bonus cards view
            if (touchBlockingView.isShown()) touchBlockingView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onDrawerClosed(View view) {
            // During the instruction, steps 0 and 2 open the task and jewels drawers. The user's
            // closing of that drawer is what moves the text on to the next step.
            if (isShowingInstruction) {
                visuallyUpdateInstructionWithNextText(false);
            } else {
                // finish the move shortly after the task is closed
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (playingCardBeingDragged != null && playingCardBeingDragged.isTakenByTask()) {
                            // offer the tax collector bonus card after a regular move,
                            // otherwise complete the move
                            if (!gameHost.isBonusCardMove() && gameHost.playerInQueueCanUseTaxCollector()) {
                                gameHost.offerToUseTaxCollectorBonusIfNeeded();
                            } else {
                                gameHost.actOnCardsAfterMoveCompletion();
                            }
                            // Clearing the card means a later close with no new successful drag
                            // does not complete a move again.
                            playingCardBeingDragged = null;
                        }
                    }
                }, 400);

                // forget about all highlighted bonus cards as task is closing.
                bonusCardSoldier.clearColorFilter();
                bonusCardTaxCollector.clearColorFilter();
                bonusCardSolomonWords.clearColorFilter();
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            // remove temporary view blocking clicks on bonus cards view
            if (touchBlockingView.isShown()) touchBlockingView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onDrawerSlide(View view, float slideOffset) {

        }
    };

    /**
     * Moves to display next instruction.
     */
    private View.OnClickListener onNextInstructionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Steps 0 and 2 open a drawer, and the text advances when that drawer is closed. Steps
            // 1, 3, 4 and 5 advance the text directly, and step 6 ends the instruction. For
            // example, Next at step 2 opens the jewels; closing them shows text 3.
            switch (currentInstructionIndex) {
                case 0: {
                    openTask();
                    break;
                }
                case 1: {
                    visuallyUpdateInstructionWithNextText(false);
                    break;
                }
                case 2: {
                    openJewels();
                    break;
                }
                case 3: {
                    visuallyUpdateInstructionWithNextText(false);
                    break;
                }
                case 4: {
                    visuallyUpdateInstructionWithNextText(false);
                    break;
                }
                case 5: {
                    visuallyUpdateInstructionWithNextText(false);
                    break;
                }
                case 6: {
                    instructionDisappear();
                    break;
                }
            }
        }
    };

    /**
     * Closes instruction viewer to start the game.
     */
    private View.OnClickListener onExitInstructionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closing here also stores the setting so the instruction is not shown in later games.
            // Finishing through Next at step 6 leaves the setting unchanged.
            instructionDisappear();
            settings.setIsShowInstruction(false);
        }
    };

    /**
     * Zooms the {@link PlayingCard} on it's click.
     */
    private void zoomCardIn(PlayingCard card) {
        // The zoomed copy takes the clicked card's identity. An expected size change of 1 here and
        // -1 in zoomCardOut, together with the final true or false flag, tells PlayingCardZoom
        // which direction to animate.
        zoomingCard.setIdentity(card);
        zoomingCard.setSizeChangeExpected(1);
        PlayingCardZoom.zoomAndOpenPlayingCard(rootRelativeLayout, card, zoomingCard,
                getResources().getDimensionPixelSize(R.dimen.max_zoomed_card_width),
                getResources().getDimensionPixelSize(R.dimen.max_zoomed_card_height), true);
        Animation fadeAnimation = Fade.createFadeAnimation(darkeningView, true);
        darkeningView.startAnimation(fadeAnimation);
        // The darkening view gets its click listener here, so tapping outside the zoomed card
        // zooms it out.
        darkeningView.setOnClickListener(onDarkeningViewClickListener);
    }

    /**
     * Zooms out the currently zoomed card.
     */
    @Override
    public void zoomCardOut() {
        // The zoomed copy is hidden before the reverse animation toward lastClickedCard runs,
        // while the darkening view fades out.
        zoomingCard.setVisibility(View.GONE);
        zoomingCard.setSizeChangeExpected(-1);
        PlayingCardZoom.zoomAndOpenPlayingCard(rootRelativeLayout, lastClickedCard, zoomingCard,
                getResources().getDimensionPixelSize(R.dimen.max_zoomed_card_width),
                getResources().getDimensionPixelSize(R.dimen.max_zoomed_card_height), false);
        Animation fadeAnimation = Fade.createFadeAnimation(darkeningView, false);
        darkeningView.startAnimation(fadeAnimation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        // Stops whatever sound was playing before the game screen opened.
        DalteFenApplication.getInstance().stopSound();
        settings = new Settings(this);
        // Computer players start unpaused. onPause, the instruction and the back dialog pause them
        // again.
        settings.unPauseGameForComputer();
        // The duration is Integer.MAX_VALUE ms, about 24.8 days, so in practice the timer ends
        // only through cancel. Each one-minute tick counts down the stored session, and the tick
        // that leaves 0 seconds cancels further ticks.
        dailyGamingSessionTimer = new CountDownTimer(Integer.MAX_VALUE, DateUtils.MINUTE_IN_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                settings.decrementDailyGamingSessionSeconds();
                if (settings.getDailyGamingSessionSecondsLeft() == 0) {
                    dailyGamingSessionTimer.cancel();
                }
                Log.d("COUNT_DOWN_TIMER", "seconds left: " + settings.getDailyGamingSessionSecondsLeft());
            }

            @Override
            public void onFinish() {

            }
        };
        instructionRootLayout = (RelativeLayout) findViewById(R.id.instruction_layout);
        instructionSolomon = (ImageView) findViewById(R.id.instruction_solomon_image);
        instructionWorker = (ImageView) findViewById(R.id.instruction_worker_image);
        instructionSoldier = (ImageView) findViewById(R.id.instruction_soldier_image);
        instructionTaxCollector = (ImageView) findViewById(R.id.instruction_tax_collector_image);
        // The four character bitmaps are scaled and loaded only when the instruction will be
        // shown.
        if (settings.isShowInstructions()) {
            instructionSolomon.setImageBitmap(DalteFenApplication.getInstance().getScaledBitmap(R.drawable.solomon,
                    BitmapScalingType.SCALE_AS_CARD));
            instructionWorker.setImageBitmap(DalteFenApplication.getInstance().getScaledBitmap(R.drawable.resource_workman,
                    BitmapScalingType.SCALE_AS_CARD));
            instructionSoldier.setImageBitmap(DalteFenApplication.getInstance().getScaledBitmap(R.drawable.resource_soldier,
                    BitmapScalingType.SCALE_AS_CARD));
            instructionTaxCollector.setImageBitmap(DalteFenApplication.getInstance().getScaledBitmap(R.drawable.resource_tax_collector,
                    BitmapScalingType.SCALE_AS_CARD));
        }
        instructionTextView = (TextView) findViewById(R.id.instruction_text_view);
        closeInstructionButton = (ImageButton) findViewById(R.id.button_exit_instruction);
        closeInstructionButton.setOnClickListener(onExitInstructionClickListener);
        instructionNextButton = (Button) findViewById(R.id.instruction_next_button);
        instructionNextButton.setOnClickListener(onNextInstructionClickListener);
        // The instruction layer stays hidden until instructionAppear runs after the cards are
        // dealt.
        instructionRootLayout.setVisibility(View.GONE);
        // Seven texts whose indices 0 to 6 match the cases in onNextInstructionClickListener and
        // setNextInstructionText.
        instructionTexts = new int[]{R.string.instruction_1, R.string.instruction_2, R.string.instruction_3,
                R.string.instruction_4, R.string.instruction_5, R.string.instruction_6, R.string.instruction_7};
        // set up android wait text view
        androidWaitTextLayout = (RelativeLayout) findViewById(R.id.android_wait_text_layout);
        androidImageView = (ImageView) findViewById(R.id.android_image_view);
        androidImageView.setImageBitmap(DalteFenApplication.getInstance().getScaledBitmap(R.drawable.android_bottom,
                BitmapScalingType.SCALE_AS_CARD));
        // 0.5 alpha is the dimmed resting look. A press on the blocker raises it to 1 for 1500 ms.
        androidImageView.setAlpha(0.5f);
        // start timer
        dailyGamingSessionTimer.start();
        // The handler is created on the UI thread, so every runnable this class posts runs there.
        handler = new Handler();
        rootRelativeLayout = (RelativeLayout) findViewById(R.id.relative_layout_root);
        resourcePanelRelativeLayout = (RelativeLayout) findViewById(R.id.resource_panel);
        // Registered before the first draw, so onPreDraw can size the task drawer from measured
        // sizes.
        rootRelativeLayout.getViewTreeObserver().addOnPreDrawListener(onPreDrawListener);
        bonusCardRelativeLayout = (RelativeLayout) findViewById(R.id.bonus_card_relative_layout);
        // make app full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // task view
        task = (Task) findViewById(R.id.task_view);
        // Only the task view gets a drag listener, which makes it the sole drop target for dragged
        // cards.
        task.setOnDragListener(onCardDragListener);
        // Jewels
        jewels = (Jewels) findViewById(R.id.jewels);
        gameStatusBar = (GameStatusBar) findViewById(R.id.game_action_bar);
        // task view layout
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // The drawer listener drives move completion and instruction steps when either drawer
        // closes.
        drawerLayout.addDrawerListener(drawerListener);
        darkeningView = findViewById(R.id.view_darkening);
        // this is for detection of presses within cards area on task
        // to react with some message
        touchBlockingView = findViewById(R.id.view_touch_blocker);
        // Presses that land on the blocker tint it and briefly show the wait hint.
        touchBlockingView.setOnTouchListener(onTouchBlockingViewClickListener);
        offeringBonusCard = (BonusCard) findViewById(R.id.bonus_card_offer);
        cardTableLayout = (TableLayout) findViewById(R.id.card_table_layout);
        zoomingCard = (PlayingCard) findViewById(R.id.image_clicked_card_maximize);
        zoomingCard.setVisibility(View.GONE);
        // GameHost receives the status bar, task, jewels, zoomed copy and darkening view so it can
        // drive them itself. This activity is passed as two of its arguments.
        gameHost = new GameHost(this, gameStatusBar, task, jewels, this, zoomingCard, darkeningView);
        // players have to be configured right after creating gameHost
        gameHost.configureGamePlayers();
        // The status bar stays invisible until the deal finishes in onPostExecute.
        gameStatusBar.setVisibility(View.INVISIBLE);
        loadingTextView = (TextView) findViewById(R.id.text_view_loading);
        loadingTextView.setTypeface(settings.getTypeface());
        // This needs the players configured above, because it reads the current player's task,
        // name and cards.
        configurePlayerTask();
        // setUpBonusCards needs gameHost to create the cards and handler for the delayed reveal,
        // so it must come after both.
        setUpBonusCards();

        // Added last: the first size change of the root triggers the deal, which then shows the
        // instruction or opens the task.
        rootRelativeLayout.addOnLayoutChangeListener(onLayoutChangeListener);
        // set time to restore energy
        settings.countAndSetTimeToRestoreEnergyUntilAllowedTimeNextDay();
        // start service to restore energy
        startSessionTimeServiceForTimeRestore();
    }

    private void instructionAppear() {
        // Computer players and the move countdown both stop while the instruction is visible.
        // instructionDisappear resumes both.
        settings.pauseGameForComputer();
        // the game timer must not run while the instruction is shown
        gameHost.stopCountDownTimer();
        isShowingInstruction = true;
        // each showing starts from the first text
        currentInstructionIndex = 0;
        // An empty text makes the first setNextInstructionText call show text 0 without advancing
        // the index.
        instructionTextView.setText("");
        instructionRootLayout.setVisibility(View.VISIBLE);
        // Every element is hidden so the animation chain below can reveal them in order: the layer
        // fades in, the worker slides in from the left, the text and the Next button appear, and
        // finally the close button slides in.
        instructionTextView.setVisibility(View.GONE);
        instructionWorker.setVisibility(View.GONE);
        instructionSolomon.setVisibility(View.GONE);
        instructionNextButton.setVisibility(View.GONE);
        closeInstructionButton.setVisibility(View.GONE);
        final Animation fromRightToLeft = AnimationUtils.loadAnimation(this, R.anim.from_right);
        final Animation fromBottom = AnimationUtils.loadAnimation(this, R.anim.from_bottom);
        fromBottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                closeInstructionButton.setVisibility(View.VISIBLE);
                closeInstructionButton.startAnimation(fromRightToLeft);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        final Animation fromLeftToRight = AnimationUtils.loadAnimation(this, R.anim.from_left);
        fromLeftToRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                instructionTextView.setVisibility(View.VISIBLE);
                visuallyUpdateInstructionWithNextText(true);
                instructionNextButton.setVisibility(View.VISIBLE);
                instructionNextButton.startAnimation(fromBottom);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                instructionWorker.setVisibility(View.VISIBLE);
                instructionWorker.startAnimation(fromLeftToRight);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        instructionRootLayout.startAnimation(fadeInAnimation);
    }

    private void instructionDisappear() {
        // Resumes computer players and the countdown at once. The layer only goes GONE when the
        // fade-out ends, but isShowingInstruction is cleared straight away.
        settings.unPauseGameForComputer();
        gameHost.startCountDownTimer();
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        instructionRootLayout.startAnimation(fadeOutAnimation);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                instructionRootLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        isShowingInstruction = false;
    }

    /**
     * With false, the current text zooms out over 200 ms, and only at its end is the next text set
     * and zoomed in over 400 ms. With true, the text is set immediately and zoomed in, which is
     * used for the very first text.
     */
    private void visuallyUpdateInstructionWithNextText(boolean exceptionWithNoAnimationAtBeginning) {
        final Animation zoomOutAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_out);
        zoomOutAnimation.setDuration(200);
        final Animation zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        zoomInAnimation.setDuration(400);
        // the first text appears without zooming out the previous one
        if (!exceptionWithNoAnimationAtBeginning) {
            instructionTextView.startAnimation(zoomOutAnimation);
        } else {
            setNextInstructionText();
            instructionTextView.startAnimation(zoomInAnimation);
        }
        zoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setNextInstructionText();
                instructionTextView.startAnimation(zoomInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void setNextInstructionText() {
        // An empty text means instructionAppear has just cleared it, so the current index, 0, is
        // shown. Any later call advances first. Advancing past 6 would overrun the array, which is
        // why the Next listener ends the instruction at 6 instead.
        if (instructionTextView.getText().toString().isEmpty()) {
            instructionTextView.setText(instructionTexts[currentInstructionIndex]);
        } else {
            currentInstructionIndex++;
            instructionTextView.setText(instructionTexts[currentInstructionIndex]);
            // also manage instruction characters when any
            switch (currentInstructionIndex) {
                case 2: {
                    switchInstructionCharacters(instructionWorker, instructionSolomon);
                    break;
                }
                case 4: {
                    switchInstructionCharacters(instructionSolomon, instructionSoldier);
                    break;
                }
                case 5: {
                    switchInstructionCharacters(instructionSoldier, instructionTaxCollector);
                    break;
                }
                case 6: {
                    switchInstructionCharacters(instructionTaxCollector, instructionSolomon);
                    break;
                }
            }
        }
    }

    /**
     * The outgoing character slides right and becomes GONE when its animation ends. The incoming
     * one is made visible and slides in from the left at the same time, so both overlap briefly.
     */
    private void switchInstructionCharacters(final View currentCharacter, View nextCharacter) {
        Animation toRightAnimation = AnimationUtils.loadAnimation(this, R.anim.to_right);
        toRightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                currentCharacter.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        currentCharacter.startAnimation(toRightAnimation);
        nextCharacter.setVisibility(View.VISIBLE);
        nextCharacter.startAnimation(AnimationUtils.loadAnimation(this, R.anim.from_left));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // GameHost is closed after the activity's own teardown.
        gameHost.close();
    }

    @Override
    public void restart() {
        // The status bar is hidden during the reset and shown again at the end.
        gameStatusBar.setVisibility(View.GONE);
        gameHost.clearVersesUsedInCurrentGame();
        // the running count is stopped first, so each minute is counted once
        dailyGamingSessionTimer.cancel();
        dailyGamingSessionTimer.start();
        closeJewels();
        closeTask();
        jewels.reset();
        // This only schedules the deal 100 ms later, with the deck formed on a background thread.
        // The player resets and the move start below therefore run before the new deck exists.
        generateAndPlacePlayingCards();
        settings.unPauseGameForComputer();
        gameHost.resetToFirstPlayer();
        gameHost.resetPlayerTasksAndCardsLists();
        // The first player's move actions are triggered right away, then the status bar and the
        // countdown are brought up to date.
        gameHost.getCurrentPlayer().performMoveActions(true);
        Log.d("MOVE_ACTIONS", " calling from GameActivity, restart()");
        gameHost.updateActionBarStatus();
        gameHost.startCountDownTimer();
        gameStatusBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void openJewels() {
        // Gravity.START is the jewels drawer and Gravity.END the task drawer in the four methods
        // that follow.
        drawerLayout.openDrawer(Gravity.START);
    }

    @Override
    public void closeJewels() {
        drawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    public void openTask() {
        drawerLayout.openDrawer(Gravity.END);
    }

    @Override
    public void closeTask() {
        drawerLayout.closeDrawer(Gravity.END);
    }

    @Override
    public void notifyTimerEnd() {
        // Only the first matching case acts. An open task is closed with a fresh countdown; an
        // open bonus offer is dismissed, which restarts the countdown itself. Otherwise GameHost's
        // flags decide between opening a random card, zooming out through a simulated
        // darkening-view click, flipping a random resource, or dragging the needed card
        // automatically.
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            closeTask();
            gameHost.startCountDownTimer();
        } else {
            // an unanswered bonus card offer is cancelled when time is up
            if (offeringBonusCard.isShown()) {
                offeringBonusCardDisappear();
            } else if (gameHost.isAutoOpenRandomCard()) {
                gameHost.clickRandomCard();
            } else if (gameHost.isZoomOutCard()) {
                darkeningView.performClick();
                gameHost.startCountDownTimer();
            } else if (gameHost.isPerformAutoResourceFlip()) {
                gameHost.clickRandomCard();
            } else if (gameHost.isPerformComputerizedResourceCollection()) {
                dragAndTakeNeededCard();
            }
        }
    }

    @Override
    public void configurePlayerTask() {

        // doInBackground does nothing, so onPreExecute holds all the work.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // Runs on the UI thread, at once, so the task kind is set and the task is filled
                // before the caller goes on (checkGameEnd reads the task next); the status bar and
                // the task are views, which only the UI thread may change.
                task.setTaskKind(gameHost.getCurrentPlayer().getTaskDrawableId());
                gameStatusBar.setNewPlayerName(gameHost.getCurrentPlayer().getName(), gameHost.getCurrentPlayer().isComputerGamePlayer());
                // put the player's already owned resource cards into the task
                for (PlayingCard card : gameHost.getCurrentPlayer().getResourceCards()) {
                    // Only cards the task is still waiting for are fed in. The return value of
                    // takeCardIfNeeded is not used here.
                    if (task.isTaskWaitingForThisCard(card)) task.takeCardIfNeeded(card);
                }
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        }.execute();
    }

    @Override
    public void offerToUseSoldierBonusCard() {
        // The offer is flagged in GameHost before the status bar update, so the bar can reflect
        // it. The countdown restarts so that notifyTimerEnd can dismiss an unanswered offer.
        DalteFenApplication.getInstance().playSound(R.raw.soldier_battle);
        gameHost.setIsOfferingBonusCard(true);
        setUpOfferBonusCard(true);
        gameHost.updateActionBarStatus();
        offeringBonusCardAppear();
        // hide zoomed card, as it is visible and overlapped with dark view
        zoomingCard.setVisibility(View.INVISIBLE);
        gameHost.startCountDownTimer();
    }

    @Override
    public void clickSoldierBonus() {
        // Goes through onBonusCardClickListener. For a computer player that uses the soldier card
        // without a dialog; for a human it shows the confirmation dialog.
        offeringBonusCard.performClick();
    }

    @Override
    public void hideBlockerView() {
        // INVISIBLE lets touches through to the views underneath; showBlockerView makes it catch
        // them again.
        touchBlockingView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showBlockerView() {
        touchBlockingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showAndroidImage() {
        androidImageView.setVisibility(View.VISIBLE);
        // Made visible first so the slide-in from the bottom can be seen.
        Animation fromBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.from_bottom);
        androidImageView.startAnimation(fromBottomAnimation);
    }

    @Override
    public void hideAndroidImage() {
        // The image stays visible while it slides down and becomes GONE only when the animation
        // ends.
        Animation toBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.to_bottom);
        androidImageView.startAnimation(toBottomAnimation);
        toBottomAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                androidImageView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public boolean isAndroidImageShown() {
        return androidImageView.isShown();
    }

    @Override
    public boolean isCardZoomed() {
        // The card counts as zoomed only while the copy is open, the copy is shown and the
        // darkening view is shown, all at once.
        return zoomingCard.isOpen() && zoomingCard.isShown() && darkeningView.isShown();
    }

    @Override
    public boolean isTaskOpened() {
        // The drawer layout resolves Gravity.RIGHT as the end side in a left-to-right layout.
        return drawerLayout.isDrawerOpen(Gravity.RIGHT);
    }

    @Override
    public PlayingCard getLastClickedCard() {
        return lastClickedCard;
    }

    /**
     * Starts a new {@link TimeExpirationService} to perform an action after set
     * amount of time has expired.
     */
    private void startSessionTimeServiceForTimeRestore() {
        TimeExpirationService.startService(this);
    }

    /**
     * Example: a root 1080 wide gives a card 540 wide. Its left margin is 270, which centres it,
     * and its top margin is the root height minus the card height, which puts it on the bottom
     * edge. The width is divided as an int before becoming a float, so a width of 1081 also gives
     * 540.
     */
    private void setUpOfferBonusCard(boolean isSoldier) {
        if (isSoldier) {
            offeringBonusCard.setBonusCard(gameHost.createSoldierBonusCard());
        } else {
            offeringBonusCard.setBonusCard(gameHost.createTaxCollectorBonusCard());
        }
        // The card is opened face up before it is shown.
        offeringBonusCard.getBonusCard().setOpen(true);
        float layoutWidth = rootRelativeLayout.getWidth() / 2;
        float layoutHeight = layoutWidth * PlayingCard.getHeightToWidthRatio();
        // center horizontally and align to the bottom
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Math.round(layoutWidth),
                Math.round(layoutHeight));
        layoutParams.setMargins(Math.round(layoutWidth / 2), Math.round(rootRelativeLayout.getHeight() - layoutHeight),
                0, 0);
        offeringBonusCard.setLayoutParams(layoutParams);
        // A tap on the offered card goes through the same confirmation path as the drawer's bonus
        // cards.
        offeringBonusCard.setOnClickListener(onBonusCardClickListener);
    }

    /**
     * Places cards with bonus "hidden information".
     * <p/>
     * Those shows number and type of bonus cards that player have on hand
     * to use at any moment of game.
     */
    private void setUpBonusCards() {
        // Soldier and tax collector cards respond to taps. The solomon words card has a null
        // listener, so it only displays its count.
        bonusCardSoldier = (BonusCard) findViewById(R.id.bonus_card_view_soldier);
        bonusCardSoldier.setBonusCard(gameHost.createSoldierBonusCard());
        bonusCardSoldier.setOnClickListener(onBonusCardClickListener);

        bonusCardTaxCollector = (BonusCard) findViewById(R.id.bonus_card_view_tax_man);
        bonusCardTaxCollector.setBonusCard(gameHost.createTaxCollectorBonusCard());
        bonusCardTaxCollector.setOnClickListener(onBonusCardClickListener);

        bonusCardSolomonWords = (BonusCard) findViewById(R.id.bonus_card_view_solomon_words);
        bonusCardSolomonWords.setBonusCard(gameHost.createSolomonWordsBonusCard());
        bonusCardSolomonWords.setOnClickListener(null);
        // open the bonus cards after a delay, when the views are set up
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bonusCardSolomonWords.getBonusCard().setOpen(true);
                bonusCardSoldier.getBonusCard().setOpen(true);
                bonusCardTaxCollector.getBonusCard().setOpen(true);
            }
        }, 1000);
    }

    @Override
    public void blockBonusCardsInTask() {
        // While blocked, a touch only tints the card red, and a tap has no click action.
        // unblockBonusCardsInTask restores the click listeners.
        bonusCardSoldier.setOnTouchListener(onTouchBlockingViewClickListener);
        bonusCardSoldier.setOnClickListener(null);

        bonusCardTaxCollector.setOnTouchListener(onTouchBlockingViewClickListener);
        bonusCardTaxCollector.setOnClickListener(null);
    }

    @Override
    public void hideZoomingCard() {
        zoomingCard.setVisibility(View.GONE);
    }

    @Override
    public void unblockBonusCardsInTask() {
        bonusCardSoldier.setOnTouchListener(null);
        bonusCardSoldier.setOnClickListener(onBonusCardClickListener);

        bonusCardTaxCollector.setOnTouchListener(null);
        bonusCardTaxCollector.setOnClickListener(onBonusCardClickListener);
    }

    @Override
    public void dragAndTakeNeededCard() {
        // GameHost picks the index into the full deck of the card a computer should collect.
        PlayingCard computersCard = gameHost.getAllCards().get(gameHost.getPlayingCardToAutoDragIndex());
        dragCardToTask(computersCard);
    }

    @Override
    public void dragCardToTask(PlayingCard computersCard) {
        // simulate the release of a touch on the card
        computersCard.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP,
                0.0f, 0.0f, 0));
        // The card is hidden, fed to the task and given to the current player. The player receives
        // it whatever takeCardIfNeeded returns.
        computersCard.setVisibility(View.INVISIBLE);
        task.takeCardIfNeeded(computersCard);
        gameHost.getCurrentPlayer().takeCard(computersCard);
        // After 1500 ms, playingCardBeingDragged, if any, is marked dead and the task drawer
        // closes. Closing the drawer then runs the drawer-close move completion. The countdown
        // restarts immediately, not after the delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playingCardBeingDragged != null) playingCardBeingDragged.setDead(true);
                closeTask();
            }
        }, 1500);
        gameHost.startCountDownTimer();
    }

    /**
     * Generates {@link PlayingCard}-s with {@link ua.daltefen.GameHost} response
     * to create an actual card deck and puts them into a table of 8 columns.
     */
    private void generateAndPlacePlayingCards() {
        // The loading text appears first. The old table is emptied on the UI thread, the deck is
        // formed in the background, and the cards are laid out in onPostExecute.
        loadingTextView.setVisibility(View.VISIBLE);
        final AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                cardTableLayout.removeAllViews();
            }

            @Override
            protected Void doInBackground(Void... params) {
                gameHost.formCardDeck();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                TableRow tableRow = null;
                // Whole rows only: 32 cards give 4, and 33 cards also give 4.
                int rowsNeeded = gameHost.getAllCards().size() / NUM_CARDS_IN_ROW;
                int cardsSpacing = getResources().getDimensionPixelSize(R.dimen.cards_spacing);
                // Integer arithmetic before the float assignment. Example: width 1080 with spacing
                // 8 gives (1080 - 56) / 8 = 128.
                float cardWidth = (rootRelativeLayout.getWidth() - (cardsSpacing * (NUM_CARDS_IN_ROW - 1))) / NUM_CARDS_IN_ROW;
                float cardHeight = gameHost.cardHeightToWidthRatio() * cardWidth;
                // if cards are too big, let's handle this: set "card view height" to the height that was left
                if (rootRelativeLayout.getHeight() - (cardHeight * rowsNeeded + cardsSpacing * (rowsNeeded - 1)) < getResources().getDimension(R.dimen.action_bar_height)) {
                    // shrink cards so that all rows with their spacing fit
                    cardHeight = (rootRelativeLayout.getHeight() - getResources().getDimension(R.dimen.action_bar_height) - cardsSpacing * (rowsNeeded - 1)) / (float) rowsNeeded;
                    cardWidth = cardHeight / gameHost.cardHeightToWidthRatio();
                }
                for (int i = 0; i < gameHost.getAllCards().size(); i++) {
                    // At each multiple of 8 the full row is added with a fixed height. The row
                    // still open after the loop is added with WRAP_CONTENT.
                    if (i > 0 && i % NUM_CARDS_IN_ROW == 0) {
                        TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, Math.round(cardHeight));
                        cardTableLayout.addView(tableRow, tableLayoutParams);
                        tableRow = null;
                    }
                    if (tableRow == null) tableRow = new TableRow(GameActivity.this);
                    PlayingCard playingCard = gameHost.getAllCards().get(i);
                    playingCard.setOnClickListener(onCardClickListener);
                    playingCard.setOnTouchListener(onCardTouchListener);

                    TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(Math.round(cardWidth), Math.round(cardHeight));
                    // Every card except the last column gets a right gap. Every card except the
                    // last 8 gets a bottom gap; with 32 cards, indices 0 to 23 get one.
                    if (i % NUM_CARDS_IN_ROW != NUM_CARDS_IN_ROW - 1) {
                        tableRowParams.rightMargin = cardsSpacing;
                    }
                    if (i < gameHost.getAllCards().size() - NUM_CARDS_IN_ROW) {
                        tableRowParams.bottomMargin = cardsSpacing;
                    }

                    tableRow.addView(playingCard, tableRowParams);
                }
                if (tableRow != null) {
                    TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    cardTableLayout.addView(tableRow, tableLayoutParams);
                }
                // With the table built, GameHost refreshes the cards and the status bar. Then
                // either the instruction starts, or, for a human player, the task drawer opens.
                gameHost.updateCards();
                gameHost.updateActionBarStatus();
                // game is ready set up to start
                gameStatusBar.setVisibility(View.VISIBLE);
                loadingTextView.setVisibility(View.GONE);
                if (settings.isShowInstructions()) {
                    instructionAppear();
                } else {
                    if (!gameHost.getCurrentPlayer().isComputerGamePlayer()) openTask();
                }
            }
        };
        // delay allows loading text view get properly visible before the cards are created
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                asyncTask.execute();
            }
        }, 100);
    }

    /**
     * Places all cards on a table making them look like cards magically appear there.
     */
    private void visuallyPlacePlayingCards() {
        // Each real card is hidden while a face-down copy of the same size flies from the root's
        // origin to the card's screen position over 1000 ms. When the flight ends, the real card
        // reappears and the copy is removed from the root.
        for (final PlayingCard playingCard : gameHost.getAllCards()) {
            // We want card visually appear. So let's
            // hide it temporary, add card with same view params as the original
            // over original location of the card. Then move this card with animation
            // to original location of a card and remove it.
            playingCard.setVisibility(View.INVISIBLE);

            // get card location - top and left where it will be moved to
            int cardLocation[] = new int[2];
            playingCard.getLocationOnScreen(cardLocation);
            Log.d("COORDS", " X - " + cardLocation[0] + " Y - " + cardLocation[1]);
            Animation moveCardAnimation = MoveViewAnimation.moveViewFromTo(0, 0,
                    cardLocation[0], cardLocation[1], 1000);
            // visual card shown face down
            final PlayingCard visualCard = new PlayingCard(this, PlayingCard.CardType.SOLOMON_WORDS, 0,
                    "", "");
            visualCard.setOpen(false);
            visualCard.setLayoutParams(new RelativeLayout.LayoutParams(playingCard.getWidth(), playingCard.getHeight()));
            rootRelativeLayout.addView(visualCard);
            visualCard.startAnimation(moveCardAnimation);
            moveCardAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    playingCard.setVisibility(View.VISIBLE);
                    visualCard.setVisibility(View.GONE);
                    rootRelativeLayout.removeView(visualCard);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Lets computer players remember a card opened by the player.
     */
    private void addCardToComputerCardListIfNeeded(PlayingCard card) {
        // Only the first computer's list is checked. This method adds each card to every computer
        // together, so a card is added at most once through here.
        if (settings.isGameWithComputer() && !(gameHost.getComputerPlayers().get(0)).getAlreadyOpenedCards().contains(card)) {
            for (ComputerGamePlayer computer : gameHost.getComputerPlayers()) {
                computer.getAlreadyOpenedCards().add(card);
            }
        }
    }

    private void offeringBonusCardAppear() {
        // The count is refreshed before the card becomes visible. The card slides up over 350 ms
        // while the background darkens.
        offeringBonusCard.updateCount();
        offeringBonusCard.setVisibility(View.VISIBLE);
        final Animation fromBottom = AnimationUtils.loadAnimation(this, R.anim.from_bottom);
        fromBottom.setDuration(350);
        offeringBonusCard.startAnimation(fromBottom);
        Animation fadeInAnimation = Fade.createFadeAnimation(darkeningView, true);
        darkeningView.startAnimation(fadeInAnimation);
        fromBottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // While the card is sliding in, clicks on the darkening view are ignored. The
                // click listener is attached only once the slide ends.
                gameHost.setIsBonusCardAppearingInProgress(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                gameHost.setIsBonusCardAppearingInProgress(false);
                // allow cancelling the offer by clicking outside the card
                darkeningView.setOnClickListener(onDarkeningViewClickListener);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void offeringBonusCardDisappear() {
        // Does nothing unless the offer is currently shown, so repeated calls from the dialog, the
        // timer and the darkening view are harmless.
        if (offeringBonusCard != null && offeringBonusCard.isShown()) {
            Animation disappearAnimation = AnimationUtils.loadAnimation(this, R.anim.to_bottom);
            disappearAnimation.setDuration(350);
            offeringBonusCard.startAnimation(disappearAnimation);
            Animation disappearingAnimation = Fade.createFadeAnimation(darkeningView, false);
            darkeningView.startAnimation(disappearingAnimation);
            disappearAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // When the slide-down ends, the offer flag is cleared, the status bar is
                    // updated and GameHost checks whether to offer the tax collector next.
                    gameHost.setIsOfferingBonusCard(false);
                    gameHost.updateActionBarStatus();
                    gameHost.offerToUseTaxCollectorBonusIfNeeded();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            offeringBonusCard.setVisibility(View.GONE);
            // restart the game timer
            gameHost.startCountDownTimer();
        }
    }

    /**
     * Sizes the {@link Task} and the bonus cards layout below it so that
     * both fit into the drawer.
     */
    private void setUpTaskLayout() {
        // make task and bonus cards area always proportional to each other
        float availableHeight = drawerLayoutHeight * 3 / 4;
        int taskViewLayoutWidth = drawerLayoutWidth;
        int taskViewLayoutHeight = (int) (drawerLayoutWidth * Task.taskHeightToWidthRatio(this));
        if (taskViewLayoutHeight > availableHeight) {
            taskViewLayoutHeight = Math.round(availableHeight);
            taskViewLayoutWidth = (int) (taskViewLayoutHeight / Task.taskHeightToWidthRatio(this));
        }
        int bonusCardsLayoutHeight = drawerLayoutHeight - taskViewLayoutHeight;
        RelativeLayout.LayoutParams taskLayoutParams = new RelativeLayout.LayoutParams(taskViewLayoutWidth, taskViewLayoutHeight);
        // The task's bottom margin equals the bonus area height, and the bonus area's top margin
        // equals the task height, which stacks the two in the drawer.
        taskLayoutParams.setMargins(0, 0, 0, bonusCardsLayoutHeight);
        task.setLayoutParams(taskLayoutParams);
        RelativeLayout.LayoutParams bonusCardLayoutParams = new RelativeLayout.LayoutParams(taskViewLayoutWidth,
                bonusCardsLayoutHeight);
        bonusCardLayoutParams.setMargins(0, taskViewLayoutHeight, 0, 0);
        bonusCardRelativeLayout.setLayoutParams(bonusCardLayoutParams);

        int bonusCardWidth = (int) (bonusCardsLayoutHeight / PlayingCard.getHeightToWidthRatio());
        int bonusCardHeight = bonusCardsLayoutHeight;
        // shrink bonus cards if three of them do not fit into the width
        if (bonusCardWidth * 3 > drawerLayoutWidth) {
            bonusCardWidth = drawerLayoutWidth / 3;
            bonusCardHeight = (int) (bonusCardWidth * PlayingCard.getHeightToWidthRatio());
        }
        LinearLayout.LayoutParams bonusCardParams = new LinearLayout.LayoutParams(bonusCardWidth,
                bonusCardHeight);
        // All three bonus card views share one params object of the same size.
        bonusCardSoldier.setLayoutParams(bonusCardParams);
        bonusCardTaxCollector.setLayoutParams(bonusCardParams);
        bonusCardSolomonWords.setLayoutParams(bonusCardParams);
    }

    @Override
    public void updatePlayerBonusCards() {
        // Each view re-reads its count. This is called from GameHost and from the bonus card
        // dialog.
        bonusCardTaxCollector.updateCount();
        bonusCardSoldier.updateCount();
        bonusCardSolomonWords.updateCount();
    }

    @Override
    public void finish(boolean isOk) {
        gameHost.stopCountDownTimer();
        // RESULT_OK with an empty intent is set only when isOk is false, which onBackPressed
        // passes when no playing time is left. With true, the result is left unset.
        if (!isOk) setResult(RESULT_OK, new Intent());
        dailyGamingSessionTimer.cancel();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pause both: our timers and computer's timers
        gameHost.stopCountDownTimer();
        settings.pauseGameForComputer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the first resume right after creation only marks the game as started
        if (isGameStarted && !isShowingInstruction) {
            gameHost.startCountDownTimer();
            settings.unPauseGameForComputer();
            // A computer player whose turn it is gets its move actions triggered again after the
            // resume.
            if (gameHost.getCurrentPlayer().isComputerGamePlayer()) {
                gameHost.getCurrentPlayer().performMoveActions(true);
            }
        } else {
            isGameStarted = true;
        }
    }

    @Override
    protected void onStop() {
        // GameHost's pending callbacks are removed before the activity stops.
        gameHost.removeAllCallbacks();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The timers and computer players are paused while the dialog is open. No resumes them;
        // the dialog cannot be dismissed any other way.
        gameHost.stopCountDownTimer();
        settings.pauseGameForComputer();
        final MyDialog dialog = new MyDialog(this);
        dialog.setTitle(getResources().getString(R.string.title_confirmation));
        dialog.setMessage(getResources().getString(R.string.message_confirm_exit));
        dialog.setNegativeButton(getString(R.string.button_no), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gameHost.startCountDownTimer();
                settings.unPauseGameForComputer();
            }
        });
        dialog.setPositiveButton(getString(R.string.button_yes), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gameStatusBar.stopCountDownTimer();
                // Time is left only while daily session seconds remain and either demo time
                // remains or the game is bought. Example: session seconds still left but the demo
                // expired and not bought leads to finish(false).
                if (settings.getDailyGamingSessionSecondsLeft() > 0 && (settings.getSecondsLeftUntilDemoExpiration() > 0 || settings.isGameBought())) {
                    GameActivity.this.finish(true);
                } else {
                    // no playing time is left
                    GameActivity.this.finish(false);
                }
                // forget about game previously done with computer
                // as it's not possible to resume it.
                settings.setIsGameWithComputer(false);
                // The computer-game flag is cleared before the default back handling closes the
                // activity.
                GameActivity.super.onBackPressed();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

}
