/*
 * Declares what the game needs from any player: identity and task picture, the playing flag, the
 * held cards and bonus counters, and a way to perform a move.
 */
package ua.daltefen.players;

import java.util.List;

import ua.daltefen.PlayingCard;

public interface GamePlayer {
    boolean isComputerGamePlayer();

    /**
     * postWithDelay tells a computer player whether to wait a random time before acting.
     */
    void performMoveActions(boolean postWithDelay);

    void resetResourceCards();

    void useTaxCollectorCard();

    void useSoldierCard();

    void setIsPlaying(boolean isPlaying);

    void setName(String playerName);

    void takeCard(PlayingCard card);

    String getName();

    boolean isPlaying();

    int getTaskDrawableId();

    void setTaskDrawableId(int taskResourceId);

    int getSoldierCardsCount();

    int getTaxCollectorCardsCount();

    List<PlayingCard> getSolomonWordsCards();

    List<PlayingCard> getResourceCards();
}
