/*
 * A slot inside a task layout where one card of a given picture can be laid. The slot is defined
 * by its two top corners, given as percentages of the task layout's size. place turns these into
 * pixels and sizes and rotates the slot to match the card picture. placeCard puts an open copy of
 * a matching card into the slot and marks the original as taken. After that the slot counts as
 * filled and refuses further cards.
 */
package ua.daltefen.tasks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ua.daltefen.PlayingCard;
import ua.daltefen.R;

public class PlayingCardPlacement extends RelativeLayout {
    private RelativeLayout taskRelativeLayout;
    /**
     * Picture id of the only card this slot accepts.
     */
    private int cardImageResourceId;
    /**
     * Corner values are percentages of the task layout's width (X) and height (Y).
     */
    private float topLeftCornerPercentX;
    private float topLeftCornerPercentY;
    private float topRightCornerPercentX;
    private float topRightCornerPercentY;
    private PlayingCard playingCard;

    public PlayingCardPlacement(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayingCardPlacement(Context context, RelativeLayout taskRelativeLayout, int cardImageResourceId,
                                float topLeftCornerPercentX, float topLeftCornerPercentY, float topRightCornerPercentX, float topRightCornerPercentY) {
        super(context);
        this.taskRelativeLayout = taskRelativeLayout;
        setBackgroundColor(getResources().getColor(R.color.transparent_green));
        this.cardImageResourceId = cardImageResourceId;
        this.topLeftCornerPercentX = topLeftCornerPercentX;
        this.topLeftCornerPercentY = topLeftCornerPercentY;
        this.topRightCornerPercentX = topRightCornerPercentX;
        this.topRightCornerPercentY = topRightCornerPercentY;
    }

    public boolean isFilled() {
        return playingCard != null;
    }

    /**
     * An empty slot accepts a card only if its picture id matches.
     */
    public boolean isWaitingForThisCard(PlayingCard card) {
        return !isFilled() && (cardImageResourceId == card.getImageResourceId());
    }

    /**
     * The original card is only flagged as taken; the view shown in the slot is a new open
     * PlayingCard built from it, inset by the card-place margin.
     */
    public void placeCard(PlayingCard card) {
        card.setIsTakenByTask(true);
        playingCard = new PlayingCard(card);
        playingCard.setOpen(true);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        int margin = getResources().getDimensionPixelSize(R.dimen.card_place_margin);
        layoutParams.setMargins(margin, margin, margin, margin);
        addView(playingCard, layoutParams);
        setVisibility(VISIBLE);
    }

    public void place() {
        // Casting to int truncates, so fractions of a pixel are dropped.
        int topX = (int) (topLeftCornerPercentX * taskRelativeLayout.getWidth() / 100);
        int topY = (int) (topLeftCornerPercentY * taskRelativeLayout.getHeight() / 100);
        int topXRight = (int) (topRightCornerPercentX * taskRelativeLayout.getWidth() / 100);
        int topYRight = (int) (topRightCornerPercentY * taskRelativeLayout.getHeight() / 100);
        // The width is the distance between the two top corners. For example, corners at 10%,20%
        // and 40%,60% of a 1000 x 500 layout give 100,100 and 400,300, so a width of 360 and an
        // angle of 34 degrees.
        int placementWidth = (int) Math.sqrt((topYRight - topY) * (topYRight - topY) + (topXRight - topX) * (topXRight - topX));
        int placementHeight = Math.round(placementWidth * PlayingCard.getHeightToWidthRatio());
        // If both corners share an X value, the float division gives an infinity, and atan turns
        // it into plus or minus 90 degrees.
        int angle = (int) Math.round(Math.toDegrees(Math.atan((float) (topYRight - topY) / (float) (topXRight - topX))));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(placementWidth, placementHeight);
        // The slot is removed first, so place can be called again without adding a view that
        // already has a parent.
        taskRelativeLayout.removeView(this);
        taskRelativeLayout.addView(this, layoutParams);
        // Rotating about the top-left corner keeps that corner on the computed point.
        setPivotX(0);
        setPivotY(0);
        setRotation(angle);
        setX(topX);
        setY(topY);
        // The slot stays hidden until placeCard fills it; a filled slot stays shown.
        setVisibility(isFilled() ? VISIBLE : INVISIBLE);
    }
}
