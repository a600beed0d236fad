/*
 * A frame showing twelve jewels in a grid of three per row over a scaled background picture. Every
 * jewel starts hidden, and addJewel reveals the one matching a picture id; isFilled reports
 * whether all are shown. Each time the view's size changes, placeJewels is posted to a handler and
 * recomputes cell positions and sizes as percentages of the current width and height. It also
 * shrinks the shared text size until the longest jewel name fits inside a cell.
 */
package ua.daltefen.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ua.daltefen.BitmapScalingType;
import ua.daltefen.R;
import ua.daltefen.DalteFenApplication;

public class Jewels extends RelativeLayout {
    /**
     * Twelve jewels at three per row give four rows.
     */
    private static final int NUM_JEWELS_PER_ROW = 3;
    /**
     * All cell sizes and offsets are percentages of this view's width or height, so the grid
     * scales with the frame.
     */
    private static final float CELL_INSIDE_WIDTH_PERCENT = 28.67f;
    private static final float CELL_INSIDE_HEIGHT_PERCENT = 22.852f;
    private static final float CELL_FULL_WIDTH_PERCENT = 30.743f;
    private static final float CELL_FULL_HEIGHT_PERCENT = 24.023f;
    private static final float CELL_BASE_PERCENT_X = 4.662f;
    private static final float CELL_BASE_PERCENT_Y = 2.539f;

    /**
     * The order in this array sets each jewel's cell: index 0 to 2 form the first row, 3 to 5 the
     * second and so on.
     */
    private int[] jewelResourceIds = {
            R.drawable.jewel_ruby,
            R.drawable.jewel_topaz,
            R.drawable.jewel_emerald,
            R.drawable.jewel_sapphire,
            R.drawable.jewel_carbuncle,
            R.drawable.jewel_diamond,
            R.drawable.jewel_jacinth,
            R.drawable.jewel_agate,
            R.drawable.jewel_amethyst,
            R.drawable.jewel_chrysolite,
            R.drawable.jewel_onyx,
            R.drawable.jewel_jasper,
    };
    private ImageView jewelsBackground;

    private View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Only a real change of width or height triggers placement. Placement is posted
            // instead of run here, so layout params are not changed in the middle of the current
            // layout pass.
            if ((right - left != oldRight - oldLeft) || (bottom - top != oldBottom - oldTop)) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        placeJewels();
                    }
                });
            }
        }
    };

    private Handler handler;
    private List<Jewel> jewels;
    private Jewel jewelWithLongestName;

    public Jewels(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.jewels, this);
        jewelsBackground = (ImageView) findViewById(R.id.jewels_background);
        jewelsBackground.setImageBitmap(DalteFenApplication.getInstance()
                .getScaledBitmap(R.drawable.element_jewels_frame, BitmapScalingType.SCALE_AS_TASK));
        // The handler uses the looper of the thread building the view.
        handler = new Handler();

        addOnLayoutChangeListener(onLayoutChangeListener);
        jewels = new ArrayList<>();
        for (int jewelResourceId : jewelResourceIds) {
            Jewel jewel = new Jewel(context, jewelResourceId);
            jewels.add(jewel);
            addView(jewel);
        }
        for (Jewel jewel : jewels) {
            // The name measured widest at the default text size is kept. On a tie the earlier
            // jewel stays, and only this jewel is measured while the text is shrunk.
            if (jewelWithLongestName == null || (jewel.measureText() > jewelWithLongestName.measureText())) {
                jewelWithLongestName = jewel;
            }
        }
        reset();
    }

    public void reset() {
        for (Jewel jewel : jewels) {
            jewel.setJewelVisible(false);
        }
    }

    /**
     * A picture id not in the jewel list is ignored.
     */
    public void addJewel(int jewelResourceId){
        int index = getJewelIndex(jewelResourceId);
        if(index >=0){
            jewels.get(index).setJewelVisible(true);
        }
    }

    /**
     * True only when every one of the twelve jewels is shown.
     */
    public boolean isFilled(){
        for(Jewel jewel: jewels){
            if(!jewel.isJewelVisible()){
                return false;
            }
        }
        return true;
    }

    private int getJewelIndex(int jewelResourceId) {
        int index = 0;
        for (; index < jewelResourceIds.length; index++) {
            if (jewelResourceIds[index] == jewelResourceId) {
                return index;
            }
        }
        return -1;
    }

    private void placeJewels() {
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_jewel_to_not_cover_cell_shadow);
        // For example, a width of 1000 px gives baseX = margin + 47, a cell step of 307 and a
        // jewel width of 287 minus two margins.
        int baseX = margin + Math.round(getWidth() * CELL_BASE_PERCENT_X / 100);
        int baseY = margin + Math.round(getHeight() * CELL_BASE_PERCENT_Y / 100);
        int fullCellWidth = Math.round(getWidth() * CELL_FULL_WIDTH_PERCENT / 100);
        int fullCellHeight = Math.round(getHeight() * CELL_FULL_HEIGHT_PERCENT / 100);
        int jewelWidth = Math.round(getWidth() * CELL_INSIDE_WIDTH_PERCENT / 100) - 2 * margin;
        int jewelHeight = Math.round(getHeight() * CELL_INSIDE_HEIGHT_PERCENT / 100) - 2 * margin;

        Resources resources = getResources();
        float textMargin = resources.getDimension(R.dimen.margin_jewel_text);
        // The extra 0.5 is taken off again on the first loop pass, so the first size tried is the
        // default one.
        float textSize = resources.getDimension(R.dimen.jewel_text_size_default) + 0.5f;
        // shrink the text until the longest name fits into a cell, or down to the smallest size
        do {
            textSize -= 0.5f;
            jewelWithLongestName.setTextSize(textSize);
        } while (textSize > 0.5f && jewelWidth - jewelWithLongestName.measureText() < 2 * textMargin);
        int i = 0;
        int j = 0;
        for (Jewel jewel : jewels) {
            LayoutParams params = new LayoutParams(jewelWidth, jewelHeight);
            params.leftMargin = baseX + j * fullCellWidth;
            params.topMargin = baseY + i * fullCellHeight;
            jewel.setTextSize(textSize);
            jewel.setLayoutParams(params);
            // i is the row and j the column, so the fifth jewel (index 4) gets i = 1 and j = 1.
            if (j == NUM_JEWELS_PER_ROW - 1) {
                i++;
                j = 0;
            } else {
                j++;
            }
        }

    }

}
