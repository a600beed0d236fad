/*
 * Shows six player editors filled from the saved player list, and turns the user's picks into the
 * players of a new game. When OK is pressed, startGame checks that at least one player is picked
 * and no picked name is blank. It then rebuilds each entry as a human or computer player, gives
 * each entry a different random task picture, saves the list, and asks the host activity to start
 * the game. Swipes and the settings button ask the same activity to flip to another screen, so
 * setGameStartActivity must be called before the user can touch the view.
 */
package ua.daltefen;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ua.daltefen.players.ComputerGamePlayer;
import ua.daltefen.players.GamePlayer;
import ua.daltefen.players.HumanGamePlayer;

public class FragmentWithPlayerSelection extends RelativeLayout {
    /**
     * Kept for the resource lookup in checkForEmptyName.
     */
    private Context context;
    private GameStartActivity gameStartActivity;
    private Settings settings;

    /**
     * Entry i belongs to the editor player(i+1). Setup and update read indexes 0 to 5, so the list
     * needs at least six entries. Only six task pictures exist, so it can hold at most six.
     */
    private ArrayList<GamePlayer> players;
    /**
     * Rebuilt for each game by configureTaskResourceIdList, and shrunk by one for each player
     * served.
     */
    private List<Integer> untakenTaskDrawableIds;
    private Random random;

    private FragmentPlayerEdit player1;
    private FragmentPlayerEdit player2;
    private FragmentPlayerEdit player3;
    private FragmentPlayerEdit player4;
    private FragmentPlayerEdit player5;
    private FragmentPlayerEdit player6;

    private ImageButton okButton;
    private ImageButton buttonPlayOnline;
    private ImageButton settingsButton;

    /**
     * Java runs the listener field initializers below right after super(), so the listeners
     * already exist when the buttons are wired here.
     */
    public FragmentWithPlayerSelection(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout has to be inflated before any findViewById call can find the buttons and
        // editors.
        inflate(context, R.layout.fragment_with_player_selection, this);
        this.context = context;

        settings = new Settings(context);

        random = new Random();

        // Both swipe handlers use gameStartActivity, so they fail until setGameStartActivity has
        // been called.
        this.setOnTouchListener(new OnSwipeTouchListener(context) {
            @Override
            public void onSwipeRight() {
                gameStartActivity.flipFromPlayerSelectionToAppNameFragment();
            }

            @Override
            public void onSwipeLeft() {
                gameStartActivity.flipFromPlayerSelectionToSettingsFragment();
            }
        });

        okButton = (ImageButton) findViewById(R.id.button_ok);
        okButton.setOnClickListener(onOkButtonClickListener);

        buttonPlayOnline = (ImageButton) findViewById(R.id.button_play_online_game);
        buttonPlayOnline.setOnClickListener(onPlayOnlineClickListener);

        settingsButton = (ImageButton) findViewById(R.id.button_settings);
        settingsButton.setOnClickListener(onSettingsClickListener);

        // Has to be loaded before the setUpPlayerFragment calls, because they read names and flags
        // from it.
        players = settings.readGamePlayers();

        player1 = (FragmentPlayerEdit) findViewById(R.id.player1_edit);
        setUpPlayerFragment(player1, 0);

        player2 = (FragmentPlayerEdit) findViewById(R.id.player2_edit);
        setUpPlayerFragment(player2, 1);

        player3 = (FragmentPlayerEdit) findViewById(R.id.player3_edit);
        setUpPlayerFragment(player3, 2);

        player4 = (FragmentPlayerEdit) findViewById(R.id.player4_edit);
        setUpPlayerFragment(player4, 3);

        player5 = (FragmentPlayerEdit) findViewById(R.id.player5_edit);
        setUpPlayerFragment(player5, 4);

        player6 = (FragmentPlayerEdit) findViewById(R.id.player6_edit);
        setUpPlayerFragment(player6, 5);
    }

    private OnClickListener onPlayOnlineClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), LoginActivity.class);
            getContext().startActivity(intent);
        }
    };

    private OnClickListener onOkButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            DalteFenApplication.getInstance().playSound(R.raw.button_click_sound);
            startGame();
        }
    };

    private OnClickListener onSettingsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            DalteFenApplication.getInstance().playSound(R.raw.button_click_sound);
            gameStartActivity.flipFromPlayerSelectionToSettingsFragment();
        }
    };

    public void setGameStartActivity(GameStartActivity gameStartActivity) {
        this.gameStartActivity = gameStartActivity;
    }

    /**
     * isNoPlayerPicked runs first, so blank names are only checked when someone is picked. If a
     * picked player has a blank name, neither branch starts the game. The error marks that
     * isBlankNameFound sets on the fields are then the only feedback.
     */
    public void startGame() {
        if (!isNoPlayerPicked() && !isBlankNameFound()) {
            addSelectedPlayersToList();
            // Set for each game, so a game of people only clears a flag left by an earlier game.
            settings.setIsGameWithComputer(isGameWithComputerPlayers());
            gameStartActivity.startGameActivity();

        } else if (isNoPlayerPicked()) {
            final MyDialog myDialog = new MyDialog(getContext());
            myDialog.setMessage(getResources().getString(R.string.no_player_selected));
            myDialog.setPositiveButton(getResources().getString(R.string.button_ok), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ticking player 1 before the dialog closes means that pressing OK again will
                    // find at least one player.
                    checkFirstPlayer();
                    myDialog.cancel();
                }
            });
            myDialog.show();
        }
    }

    /**
     * Every one of the six entries is updated and gets a task, not just the picked ones. This
     * keeps the saved list at full length.
     */
    public void addSelectedPlayersToList() {
        updatePlayer(player1, 0);
        updatePlayer(player2, 1);
        updatePlayer(player3, 2);
        updatePlayer(player4, 3);
        updatePlayer(player5, 4);
        updatePlayer(player6, 5);
        giveOutTaskResourceIdsToPlayers();
        settings.saveGamePlayers(players);
    }

    /**
     * When the player is picked, a new object of the chosen kind replaces the entry before
     * isPlaying is set. A flag set on the old object would be thrown away.
     */
    private void updatePlayer(FragmentPlayerEdit playerFragment, int index) {
        if (playerFragment.isPlayerSelected()) {
            if (playerFragment.isSelectedAsComputerPlayer()) {
                addComputerGamePlayerInsteadOfIndex(playerFragment, index);
            } else {
                updateHumanPlayer(index, playerFragment.getWrittenName());
            }

            players.get(index).setIsPlaying(true);
        } else {
            players.get(index).setIsPlaying(false);
        }

        // A name is passed to capitalizeFirstLetter only when it has no uppercase letters. A name
        // the user already cased stays as written. This runs for entries that are not picked as
        // well.
        if (!TextUtils.isContainingUppercaseLetters(players.get(index).getName())) {
            players.get(index).setName(TextUtils.capitalizeFirstLetter(players.get(index).getName()));
        }
    }

    private void setUpPlayerFragment(FragmentPlayerEdit playerFragment, int index) {
        playerFragment.setPlayerName(players.get(index).getName());
        playerFragment.setIsPlayingChecked(players.get(index).isPlaying());
        // A saved computer entry that was not playing shows with its computer box unticked.
        playerFragment.setIsComputerPlayerChecked(players.get(index).isComputerGamePlayer() && players.get(index).isPlaying());
    }

    public void checkFirstPlayer() {
        player1.setIsPlayingChecked(true);
    }

    public boolean isNoPlayerPicked() {
        return (!player1.isPlayerSelected() &&
                !player2.isPlayerSelected() &&
                !player3.isPlayerSelected() &&
                !player4.isPlayerSelected() &&
                !player5.isPlayerSelected() &&
                !player6.isPlayerSelected());
    }

    /**
     * Besides returning the result, this sets an error on each picked field whose name is blank,
     * so calling it changes the UI.
     */
    public boolean isBlankNameFound() {
        boolean isBlankNameFound = player1.isNoNameInserted() ||
                player2.isNoNameInserted() ||
                player3.isNoNameInserted() ||
                player4.isNoNameInserted() ||
                player5.isNoNameInserted() ||
                player6.isNoNameInserted();

        if (isBlankNameFound) {
            checkForEmptyName(player1);
            checkForEmptyName(player2);
            checkForEmptyName(player3);
            checkForEmptyName(player4);
            checkForEmptyName(player5);
            checkForEmptyName(player6);
        }

        return isBlankNameFound;
    }

    public boolean isGameWithComputerPlayers() {
        return player1.isSelectedAsComputerPlayer() ||
                player2.isSelectedAsComputerPlayer() ||
                player3.isSelectedAsComputerPlayer() ||
                player4.isSelectedAsComputerPlayer() ||
                player5.isSelectedAsComputerPlayer() ||
                player6.isSelectedAsComputerPlayer();
    }

    /**
     * The trim and match catch names made only of spaces, such as "   ". Fields that are not
     * picked are never marked.
     */
    private void checkForEmptyName(FragmentPlayerEdit playerFragment) {
        if (playerFragment.isPlayerSelected() && (TextUtils.isEmpty(playerFragment.getWrittenName()) ||
                playerFragment.getWrittenName().trim().matches(""))) {
            playerFragment.getPlayerNameEditText().setError(context.getResources().getString(R.string.cannot_leave_blank_fields));
        }
    }

    /**
     * Built from the old entry and then swapped in at the same index, so the list keeps its size
     * and order.
     */
    private void updateHumanPlayer(int playerListIndex, String name) {
        HumanGamePlayer humanPlayer = new HumanGamePlayer(players.get(playerListIndex));
        humanPlayer.setName(name);
        players.remove(playerListIndex);
        players.add(playerListIndex, humanPlayer);
    }

    private void addComputerGamePlayerInsteadOfIndex(FragmentPlayerEdit playerFragment, int playerListIndex) {
        ComputerGamePlayer computerPlayer = new ComputerGamePlayer(players.get(playerListIndex));
        computerPlayer.setName(playerFragment.getWrittenName());
        players.remove(playerListIndex);
        players.add(playerListIndex, computerPlayer);
    }

    /**
     * Draws without putting back. With six pictures, nextInt(6) might give 2 (task_gates), which
     * is removed. The next draw uses nextInt(5), so no two players get the same picture.
     */
    private void giveOutTaskResourceIdsToPlayers() {
        configureTaskResourceIdList();

        for (GamePlayer player : players) {
            int randomIndex = random.nextInt(untakenTaskDrawableIds.size());
            player.setTaskDrawableId(untakenTaskDrawableIds.get(randomIndex));
            untakenTaskDrawableIds.remove(randomIndex);
        }
    }

    /**
     * A fresh list each time, so every game starts with all six pictures free.
     */
    private void configureTaskResourceIdList() {
        untakenTaskDrawableIds = new ArrayList<Integer>();
        untakenTaskDrawableIds.add(R.drawable.task_altar);
        untakenTaskDrawableIds.add(R.drawable.task_arc);
        untakenTaskDrawableIds.add(R.drawable.task_gates);
        untakenTaskDrawableIds.add(R.drawable.task_menorah);
        untakenTaskDrawableIds.add(R.drawable.task_sea);
        untakenTaskDrawableIds.add(R.drawable.task_table);
    }
}
