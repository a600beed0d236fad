package ua.daltefen;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.ArrayList;

import ua.daltefen.players.GamePlayer;
import ua.daltefen.players.HumanGamePlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts GameActivity the way the player selection does (players saved in Settings, then the
 * activity) and plays it by clicks, touches and drag events. Real draw traversals let the drawers
 * slide (DrawerLayout settles in computeScroll, which only drawing calls).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public abstract class GameTestBase {
    // deck order with the randomizer off
    static final int RUBY = 0, COPPER = 12, DESIGN = 17, GOLD = 29, SOLDIER = 34, TAX = 38, WOOD = 48, WORDS = 60;
    GameActivity activity;
    GameHost host;
    Settings settings;

    @Before
    public void setUpDevice() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        ShadowView.setUseRealDrawTraversals(true);
        settings = new Settings(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDownDevice() {
        ShadowView.setUseRealDrawTraversals(false);
    }

    /** Human players P1.. with these tasks. */
    void start(int... tasks) {
        GamePlayer[] players = new GamePlayer[tasks.length];
        for (int i = 0; i < tasks.length; i++) players[i] = new HumanGamePlayer("P" + (i + 1), tasks[i]);
        launch(players);
    }

    /** These players (computers too), with no instruction. */
    GameActivity start(GamePlayer... players) {
        settings.setIsShowInstruction(false);
        return launch(players);
    }

    /** Saves the players as FragmentWithPlayerSelection does (name, playing, computer, task) and starts GameActivity. */
    private GameActivity launch(GamePlayer... chosen) {
        ArrayList<GamePlayer> players = settings.readGamePlayers();
        for (int i = 0; i < players.size(); i++) {
            GamePlayer player = i < chosen.length ? chosen[i] : new HumanGamePlayer(players.get(i));
            player.setIsPlaying(i < chosen.length);
            if (player.isComputerGamePlayer()) settings.setIsGameWithComputer(true);
            players.set(i, player);
        }
        settings.saveGamePlayers(players);
        activity = Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)).setup().get();
        idle(1.2);
        host = GameHost.getInstance();
        return activity;
    }

    /** The settings screen's switches: a fixed deck order, no instruction. */
    void startPlain(int... tasks) {
        settings.setIsEnableRandomizer(false);
        settings.setIsShowInstruction(false);
        start(tasks);
    }

    static void idle(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.round(seconds * 1000)));
    }

    PlayingCard card(int i) {
        return host.getAllCards().get(i);
    }

    /** The first closed card with this image (0: a Solomon words card). */
    PlayingCard closed(int imageResourceId) {
        for (PlayingCard card : host.getAllCards())
            if (card.getImageResourceId() == imageResourceId && !card.isOpen() && !card.isDead()) return card;
        throw new AssertionError("no such card");
    }

    void open(int... cards) {
        for (int i : cards) open(card(i));
    }

    /** Taps a card (it zooms in and opens), then taps beside it (zooms out). */
    void open(PlayingCard card) {
        click(card);
        click(activity.findViewById(R.id.view_darkening));
    }

    void click(View view) {
        view.performClick();
        idle(0.5);
    }

    /** Touches a card (the drag starts), then the drag goes over the task and is dropped. */
    void dragToTask(int i) {
        touch(card(i), MotionEvent.ACTION_DOWN);
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED,
                DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            activity.findViewById(R.id.task_view).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).build());
        }
    }

    /** A finger's tap: DOWN and UP sent to the window at the middle of the view's place. */
    void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        idle(0.5);
    }

    void touch(View view, int action) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
        idle(0.5);
    }

    void closeDrawer(int gravity) {
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).closeDrawer(gravity);
        idle(1);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String count(int bonusCardId) {
        return ((TextView) activity.findViewById(bonusCardId).findViewById(R.id.bonus_card_count)).getText().toString();
    }

    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Presses a button (R.id.alert_positive_button / alert_negative_button) of the dialog on top. */
    void press(int buttonId) {
        click(ShadowDialog.getLatestDialog().findViewById(buttonId));
    }

    String string(int id, Object... args) {
        return activity.getString(id, args);
    }
}
