/*
 * Holds the state every player kind shares: name, task picture id, playing flag, the two
 * bonus-card counters and the lists of resource and Solomon-words cards. Incoming cards are routed
 * by takeCard by their type. Bonus cards are only counted, never stored. Every card taken and
 * every soldier card used is reported to the GameHost singleton so it can refresh its display.
 * Subclasses decide how a move is performed.
 */
package ua.daltefen.players;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ua.daltefen.GameHost;
import ua.daltefen.PlayingCard;
import ua.daltefen.R;

public abstract class AbstractGamePlayer implements GamePlayer, Serializable {
    private boolean isComputerGamePlayer;
    private String playerName;
    private int taskResourceId;
    private boolean isPlaying;
    /**
     * Bonus cards are kept only as counts; which counter grows is decided in takeCard by the
     * card's image id.
     */
    private int soldierCardsCount;
    private int taxCollectorCardsCount;
    private List<PlayingCard> solomonWordsCards;
    private List<PlayingCard> resourceCards;

    public AbstractGamePlayer(boolean isComputerGamePlayer, String playerName, int taskResourceId) {
        this.isComputerGamePlayer = isComputerGamePlayer;
        this.playerName = playerName;
        this.taskResourceId = taskResourceId;
        solomonWordsCards = new ArrayList<>();
        resourceCards = new ArrayList<>();
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    @Override
    public void setIsPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    @Override
    public boolean isComputerGamePlayer() {
        return isComputerGamePlayer;
    }

    @Override
    public String getName() {
        return playerName;
    }

    @Override
    public void setName(String playerName) {
        this.playerName = playerName;
    }

    @Override
    public int getTaskDrawableId() {
        return taskResourceId;
    }

    @Override
    public void setTaskDrawableId(int taskResourceId) {
        this.taskResourceId = taskResourceId;
    }

    @Override
    public int getSoldierCardsCount() {
        return soldierCardsCount;
    }

    @Override
    public int getTaxCollectorCardsCount() {
        return taxCollectorCardsCount;
    }

    /**
     * Returns the field itself, so callers that add to or remove from this list change the
     * player's hand.
     */
    @Override
    public List<PlayingCard> getSolomonWordsCards() {
        return solomonWordsCards;
    }

    @Override
    public List<PlayingCard> getResourceCards() {
        return resourceCards;
    }

    @Override
    public void resetResourceCards() {
        resourceCards.clear();
    }

    /**
     * Resource and Solomon-words cards are stored. A bonus card raises the soldier or
     * tax-collector counter according to its image id, and any other bonus image is dropped. The
     * host's bonus-card display is refreshed after every card, even one that changed nothing.
     */
    @Override
    public void takeCard(PlayingCard card) {
        switch (card.getType()) {
            case RESOURCE:
                resourceCards.add(card);
                break;
            case SOLOMON_WORDS:
                solomonWordsCards.add(card);
                break;
            case BONUS_CARD:
                switch (card.getImageResourceId()) {
                    case R.drawable.resource_soldier:
                        soldierCardsCount++;
                        break;
                    case R.drawable.resource_tax_collector:
                        taxCollectorCardsCount++;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        GameHost.getInstance().updatePlayerBonusCards();
    }

    protected void copyAttributesFrom(GamePlayer player) {
    }

    @Override
    public void useSoldierCard() {
        if (soldierCardsCount > 0) {
            soldierCardsCount--;
            GameHost.getInstance().increaseNumberOfMaxCardSelection();
            GameHost.getInstance().updateActionBarStatus();
        }
    }

    @Override
    public void useTaxCollectorCard() {
        if (taxCollectorCardsCount > 0) {
            taxCollectorCardsCount--;
        }
    }

}
