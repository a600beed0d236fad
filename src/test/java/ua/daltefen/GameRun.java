package ua.daltefen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;

import ua.daltefen.players.GamePlayer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the game screen the way the title screen does and lets time pass on it (not a test). */
class GameRun {
    static GameActivity game;

    /** Saves the players as the player selection does (name, playing, computer, task) and starts GameActivity. */
    static GameActivity start(GamePlayer... chosen) {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Settings settings = new Settings(DalteFenApplication.getInstance());
        ArrayList<GamePlayer> players = settings.readGamePlayers();
        for (int i = 0; i < chosen.length; i++) {
            chosen[i].setIsPlaying(true);
            players.set(i, chosen[i]);
            if (chosen[i].isComputerGamePlayer()) settings.setIsGameWithComputer(true);
        }
        settings.saveGamePlayers(players);
        settings.setIsShowInstruction(false);
        game = Robolectric.buildActivity(GameActivity.class,
                new Intent(DalteFenApplication.getInstance(), GameActivity.class)).setup().get();
        idle(1);
        return game;
    }

    /** Runs the clock; the screen is drawn every 250 ms as a device would (drawers move only while drawn). */
    static void idle(double seconds) {
        for (long ms = Math.round(seconds * 1000); ms > 0; ms -= 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(ms, 250)));
            View screen = game.getWindow().getDecorView();
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** The first closed card with this image (0: a Solomon words card). */
    static PlayingCard card(int imageResourceId) {
        for (PlayingCard card : GameHost.getInstance().getAllCards())
            if (card.getImageResourceId() == imageResourceId && !card.isOpen() && !card.isDead()) return card;
        throw new AssertionError("no such card");
    }

    /** Opens a card as a player does: tap it, then tap beside the zoomed card. */
    static void open(PlayingCard card) {
        card.performClick();
        idle(0.5);
        game.findViewById(R.id.view_darkening).performClick();
        idle(0.5);
    }

    /** Presses a button (R.id.alert_positive_button / alert_negative_button) of the dialog on top. */
    static void press(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle(0.5);
    }

    static String latestDialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_message)).getText().toString();
    }
}
