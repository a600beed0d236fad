/*
 * A single jewel cell made from the jewel layout: a picture scaled like a task image and the
 * jewel's name below it. The picture can be hidden or shown without removing the cell, and the
 * name's size can be set in pixels after its width is measured for fitting.
 */
package ua.daltefen.tasks;

import android.content.Context;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ua.daltefen.BitmapScalingType;
import ua.daltefen.PlayingCard;
import ua.daltefen.R;
import ua.daltefen.Settings;
import ua.daltefen.DalteFenApplication;

public class Jewel extends RelativeLayout {
    private ImageView jewelImageView;
    private TextView jewelTextView;

    public Jewel(Context context, int jewelResourceId) {
        super(context);
        inflate(context, R.layout.jewel, this);
        jewelImageView = (ImageView) findViewById(R.id.image_view_jewel);
        jewelTextView = (TextView) findViewById(R.id.text_view_jewel);
        jewelTextView.setTypeface(new Settings(context).getTypeface());
        // The name is looked up from the jewel's picture id through PlayingCard.
        jewelTextView.setText(PlayingCard.getCardTextResourceId(jewelResourceId));
        setJewelResourceId(jewelResourceId);
    }

    public void setJewelResourceId(int jewelResourceId) {
        jewelImageView.setImageBitmap(DalteFenApplication.getInstance()
                .getScaledBitmap(jewelResourceId, BitmapScalingType.SCALE_AS_TASK));
    }

    public void setJewelVisible(boolean isVisible) {
        jewelImageView.setVisibility(isVisible ? VISIBLE : INVISIBLE);
    }

    public boolean isJewelVisible() {
        return jewelImageView.getVisibility() == VISIBLE;
    }

    /**
     * Width in pixels of the name at the current text size; Jewels uses it to shrink the names
     * until they fit.
     */
    public float measureText() {
        return jewelTextView.getPaint().measureText(jewelTextView.getText().toString());
    }

    /**
     * Pixel units match the values Jewels computes from dimension resources.
     */
    public void setTextSize(float textSize) {
        jewelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}
