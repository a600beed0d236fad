/*
 * Human player: performing a move only removes the blocker view and image that the computer shows,
 * and hands control back to the screen.
 */
package ua.daltefen.players;

import ua.daltefen.GameHost;

public class HumanGamePlayer extends AbstractGamePlayer {

    public HumanGamePlayer(String name, int taskResourceId) {
        super(false, name, taskResourceId);
    }

    public HumanGamePlayer(GamePlayer gamePlayer) {
        this(gamePlayer.getName(), gamePlayer.getTaskDrawableId());
        copyAttributesFrom(gamePlayer);
    }

    @Override
    public void performMoveActions(boolean postWithDelay) {
        GameHost.getInstance().hideBlockerView();
        GameHost.getInstance().hideAndroidImage();
    }
}
