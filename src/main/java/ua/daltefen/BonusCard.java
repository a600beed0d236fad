/*
 * A compound view that shows a card image with a count taken from the current player of the
 * GameHost singleton. setBonusCard fixes which card is shown. updateCount then chooses the count
 * by card type and, for SOLOMON_WORDS, also swaps the image to the player's first such card. A
 * layout listener reruns text sizing and counting whenever the view's size changes, so the label
 * scales with the card.
 */
package ua.daltefen;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BonusCard extends RelativeLayout {
    private PlayingCard bonusCard;
    private TextView bonusCardCountTextView;

    private Handler handler;

    public BonusCard(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        inflate(context, R.layout.bonus_card, this);

        handler = new Handler();

        addOnLayoutChangeListener(onLayoutChangeListener);

        bonusCard = findViewById(R.id.bonus_card);
        bonusCardCountTextView = findViewById(R.id.bonus_card_count);
        bonusCardCountTextView.setTypeface(new Settings(context).getTypeface());
    }

    public void setBonusCard(PlayingCard playingCard) {
        this.bonusCard.setIdentity(playingCard);
    }

    /**
     * Soldier and tax collector bonus cards are told apart by their image resource. An image
     * matching neither, or a card type other than these two, leaves the text as it was.
     */
    public void updateCount() {
        switch (bonusCard.getType()) {
            case BONUS_CARD:
                switch (bonusCard.getImageResourceId()) {
                    case R.drawable.resource_soldier:
                        bonusCardCountTextView.setText(Integer.toString(GameHost.getInstance().getCurrentPlayer().
                                getSoldierCardsCount()));
                        break;
                    case R.drawable.resource_tax_collector:
                        bonusCardCountTextView.setText(Integer.toString(GameHost.getInstance().getCurrentPlayer().
                                getTaxCollectorCardsCount()));
                        break;
                }
                break;
            case SOLOMON_WORDS:
                bonusCardCountTextView.setText(Integer.toString(GameHost.getInstance().getCurrentPlayer().
                        getSolomonWordsCards().size()));

                if (GameHost.getInstance().getCurrentPlayer().getSolomonWordsCards().size() > 0) {
                    bonusCard.setIdentity(GameHost.getInstance().getCurrentPlayer().getSolomonWordsCards().get(0));
                } else {
                    // With no words cards left, the view shows an empty SOLOMON_WORDS identity, so
                    // getType still reports SOLOMON_WORDS on later updates.
                    bonusCard.setIdentity(PlayingCard.CardType.SOLOMON_WORDS, 0, "", null);
                }
                break;
        }
    }

    /**
     * Reads the count back from the label, so updateCount must have written a number first.
     */
    public int getBonusCardsCount() {
        return Integer.parseInt(bonusCardCountTextView.getText().toString());
    }

    public PlayingCard getBonusCard() {
        return bonusCard;
    }

    private View.OnLayoutChangeListener onLayoutChangeListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Only a change in width or height counts. The work is posted to the Handler so it
            // runs after layout finishes and getHeight reports the new size.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setTextSize();
                        updateCount();
                    }
                });
            }
        }
    };

    public void setTextSize() {
        int textSizePercent = getResources().getInteger(R.integer.bonus_card_text_size_percent);

        // The pixel size is the card height scaled by the resource percentage; a 200-pixel card at
        // 10 percent gives 20 px.
        bonusCardCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bonusCard.getHeight() * textSizePercent / 100.0f);
    }

    public void setColorFilter(int color) {
        getBonusCard().getBackgroundImageView().setColorFilter(color);
    }

    public void clearColorFilter() {
        getBonusCard().getBackgroundImageView().clearColorFilter();
    }
}
