/*
 * Builds a card view from the playing_card layout and keeps its child views in step with an
 * identity (type, image resource, text, Bible location) and a state (open, dead). The identity
 * setters and setDead end in update(), which hides a dead card or else refreshes text, Bible
 * location, image and background. setOpen posts update() to the main thread instead of running it
 * at once. All margins and text sizes are percentages of the card's current width or height, so
 * update() is re-run from the layout listener when the size moves in the direction announced
 * through setSizeChangeExpected. The height-to-width and signature ratios are static, computed
 * once from bitmaps and shared by every card.
 */
package ua.daltefen;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ua.daltefen.animations.Fade;
import ua.daltefen.animations.PlayingCardFlip;

// Defines layout and content for a playing card.
public class PlayingCard extends RelativeLayout {

    // Defines possible types of CardView objects
    public enum CardType {
        RESOURCE,
        JEWEL,
        SOLOMON_WORDS,
        BONUS_CARD
    }

    // Defines the type of current PlayingCard
    private CardType type;

    /**
     * Zero means no image, and updateImageView then hides the image view.
     */
    private int imageResourceId;  // Contains R.drawable.id of this element image
    /**
     * Size at the last layout-driven update. Both start at 0, so the first layout that gives the
     * card a size passes the growth check when growth is expected.
     */
    private int lastWidth;
    private int lastHeight;
    private String text;
    /**
     * Bitmaps last handed to the image views. They are compared by reference, so an unchanged
     * bitmap is not set again on every update.
     */
    private Bitmap lastImageBitmap;
    private Bitmap lastBackgroundBitmap;
    private String locationInBible;
    /**
     * When false, update() shows the back bitmap and hides the text, Bible location and image.
     * setDead sets it to the opposite of isDead.
     */
    private boolean isOpen;
    private boolean isBonusAllowingLongClick;
    /**
     * The sign picks which layout changes trigger update(): positive reacts only to growth,
     * negative only to shrinking, and zero to nothing.
     */
    private int sizeChangeExpected;
    private boolean isDead;  // "Dead" means invisible
    private boolean isTakenByTask;
    private boolean isAnimationInProgress;
    private ImageView backgroundImageView;
    private ImageView signatureImageView;
    private Handler handler;
    private TextView locationInBibleTextView;
    private TextView textView;
    private ImageView imageView;
    /**
     * Shared by every card and loaded lazily, with 0 marking a value not yet computed.
     */
    private static float signatureWidthToHeightRatio;
    private static int signatureWidthPercent;
    /**
     * Card bitmap height divided by width; for example, a 300x450 back bitmap gives 1.5. It is
     * filled once by calculateHeightToWidthRatio.
     */
    private static float heightToWidthRatio;

    // Percents of the card's width (horizontal values) or height (vertical values and text sizes)
    private int imageHorizontalMarginPercent;
    private int imageVerticalMarginPercent;
    private int signatureHorizontalMarginPercent;
    private int signatureVerticalMarginPercent;
    private int solomonWordsTextMarginPercent;
    private int solomonWordsTextSizePercent;
    private int locationInBibleTextPercent;
    private int resourceTextMarginPercent;
    private int resourceTextSizePercent;

    /**
     * Maps a jewel or resource drawable id to the string id of its name. Any other id, including
     * 0, yields 0, so callers must treat 0 as having no name.
     */
    public static int getCardTextResourceId(int imageResourceId) {
        switch (imageResourceId) {
            case R.drawable.jewel_agate : return R.string.jewel_agate;
            case R.drawable.jewel_amethyst : return R.string.jewel_amethyst;
            case R.drawable.jewel_carbuncle : return R.string.jewel_carbuncle;
            case R.drawable.jewel_chrysolite : return R.string.jewel_chrysolite;
            case R.drawable.jewel_diamond : return R.string.jewel_diamond;
            case R.drawable.jewel_emerald : return R.string.jewel_emerald;
            case R.drawable.jewel_jacinth : return R.string.jewel_jacinth;
            case R.drawable.jewel_jasper : return R.string.jewel_jasper;
            case R.drawable.jewel_onyx : return R.string.jewel_onyx;
            case R.drawable.jewel_ruby : return R.string.jewel_ruby;
            case R.drawable.jewel_sapphire : return R.string.jewel_sapphire;
            case R.drawable.jewel_topaz : return R.string.jewel_topaz;
            case R.drawable.resource_copper : return R.string.resource_copper;
            case R.drawable.resource_design : return R.string.resource_design;
            case R.drawable.resource_engineer : return R.string.resource_engineer;
            case R.drawable.resource_gold : return R.string.resource_gold;
            case R.drawable.resource_soldier : return R.string.resource_soldier;
            case R.drawable.resource_tax_collector : return R.string.resource_tax_collector;
            case R.drawable.resource_tools : return R.string.resource_tools;
            case R.drawable.resource_wood : return R.string.resource_wood;
            case R.drawable.resource_workman : return R.string.resource_workman;
            default : return 0;
        }
    }

    public PlayingCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates playing_card with this view as the root, so the findViewById calls below find
        // its children.
        inflate(context, R.layout.playing_card, this);
        // The handler is bound to the main looper, so postUpdate runs the view changes on the UI
        // thread whatever thread setOpen is called from.
        handler = new Handler(Looper.getMainLooper());
        // The listener re-runs update() after size changes, because every margin and text size
        // derives from getWidth() and getHeight(), which are 0 before the first layout.
        addOnLayoutChangeListener(onLayoutChangeListener);
        // Only the first card loads the bitmap for the shared ratio; later cards find it non-zero
        // and skip the lookup.
        calculateHeightToWidthRatio();

        backgroundImageView = (ImageView)findViewById(R.id.image_view_background);
        signatureImageView = (ImageView)findViewById(R.id.image_view_signature);
        imageView = (ImageView)findViewById(R.id.image_view_card_resource_element);
        locationInBibleTextView = (TextView)findViewById(R.id.text_view_position_in_Bible);
        locationInBibleTextView.setTypeface(new Settings(context).getTypeface());
        textView = (TextView)findViewById(R.id.solomon_words_text_view);
        textView.setTypeface(new Settings(context).getTypeface());

        // Get margins and text sizes defined in percents of the card's size
        imageHorizontalMarginPercent = getResources().getInteger(R.integer.playing_card_image_horizontal_margin_percent);
        imageVerticalMarginPercent = getResources().getInteger(R.integer.playing_card_image_vertical_margin_percent);
        signatureHorizontalMarginPercent = getResources().getInteger(R.integer.playing_card_signature_horizontal_margin_percent);
        signatureVerticalMarginPercent = getResources().getInteger(R.integer.playing_card_signature_vertical_margin_percent);
        solomonWordsTextMarginPercent = getResources().getInteger(R.integer.playing_card_solomon_text_margin_percent);
        solomonWordsTextSizePercent = getResources().getInteger(R.integer.playing_card_solomon_text_size_percent);
        locationInBibleTextPercent = getResources().getInteger(R.integer.playing_card_location_in_Bible_text_size_percent);
        resourceTextMarginPercent = getResources().getInteger(R.integer.playing_card_resource_text_margin_percent);
        resourceTextSizePercent = getResources().getInteger(R.integer.playing_card_resource_text_size_percent);
    }

    /**
     * Must be set before a resize for onLayoutChange to refresh the card; a value of 0 disables
     * those refreshes.
     */
    public void setSizeChangeExpected(int sizeChangeExpected) {
        this.sizeChangeExpected = sizeChangeExpected;
    }

    public PlayingCard(Context context, CardType type, int imageResourceId, String text,
                       String locationInBible) {
        // The two-argument constructor inflates the layout and finds the views first, so the
        // update() inside setIdentity works on ready child views.
        this(context, null);

        setIdentity(type, imageResourceId, text, locationInBible);
    }

    /**
     * Copies only the identity and not the state, so the new card starts closed, alive and with
     * all flags false.
     */
    public PlayingCard(PlayingCard identityCard) {
        this(identityCard.getContext(), identityCard.getType(), identityCard.getImageResourceId(),
                identityCard.getText(), identityCard.getLocationInBible());
    }

    public void setIdentity(CardType type, int imageResourceId, String text, String locationInBible)
    {
        this.type = type;
        this.imageResourceId = imageResourceId;
        this.text = text;
        this.locationInBible = locationInBible;
        // Refreshes at once on the calling thread, unlike setOpen.
        update();
    }

    public void setIdentity(PlayingCard identityCard) {
        this.setIdentity(identityCard.type, identityCard.imageResourceId,
                identityCard.text, identityCard.locationInBible);
    }

    public CardType getType() {
        return type;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public String getText() {
        return text;
    }

    public String getLocationInBible() {
        return locationInBible;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        // isOpen changes immediately, but the views change only when the posted update runs on the
        // main thread.
        isOpen = open;
        postUpdate();
    }


    public boolean isBonusAllowingLongClick() {
        return isBonusAllowingLongClick;
    }

    public void setIsBonusAllowingLongClick(boolean isBonusAllowingLongClick) {
        this.isBonusAllowingLongClick = isBonusAllowingLongClick;
    }

    public boolean isDead() {
        return isDead;
    }

    public void setDead(boolean isDead) {
        // A dead card is always closed, and reviving a card opens it again.
        this.isDead = isDead;
        isOpen = !isDead;
        update();
    }

    public boolean isTakenByTask() {
        return isTakenByTask;
    }

    public boolean isAnimationInProgress() {
        return isAnimationInProgress;
    }

    public void setIsAnimationInProgress(boolean animationInProgress) {
        isAnimationInProgress = animationInProgress;
    }

    public void setIsTakenByTask(boolean taken) {
        isTakenByTask = taken;
    }

    // Updates views according to the identity and the state of the card
    public void update() {
        // If card is dead, hide it
        if (isDead) {
            // INVISIBLE keeps the card's layout space, so neighbouring views do not move. The
            // child views keep whatever they showed last.
            this.setVisibility(INVISIBLE);
            return;
        } else {
            this.setVisibility(VISIBLE);
        }

        // Each helper reads getWidth() and getHeight(), so before layout the margins and sizes
        // come out as 0; the layout listener recomputes them later.
        updateTextView();
        updateBiblePositionTextView();
        updateImageView();
        updateSignatureView();
        updateBackground();
    }

    // Posts update() to the main thread
    private void postUpdate() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    public ImageView getBackgroundImageView() {
        return backgroundImageView;
    }

    // Flips the card with animation
    public void flip() {
        startAnimation(new PlayingCardFlip(this));
    }

    public void flipAndRemove() {
        // The flip and the fade run together in one set, with true making them share the set's
        // interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        PlayingCardFlip flipAnimation = new PlayingCardFlip(this);
        animationSet.addAnimation(flipAnimation);
        animationSet.addAnimation(Fade.createFadeAnimation(this, false));
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The card is hidden only after the whole set ends, so the fade plays out before
                // setDead(true) makes the card invisible and closed.
                setDead(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        startAnimation(animationSet);
    }

    // Sets the face or back background drawable depending on whether the card is open
    private void updateBackground() {
        // Both bitmaps are fetched on every call, but the view is touched only when the wanted one
        // differs by reference from lastBackgroundBitmap.
        Bitmap backgroundBitmap = DalteFenApplication.getInstance()
                .getScaledBitmap(R.drawable.element_card_face, BitmapScalingType.SCALE_AS_CARD);
        Bitmap backgroundBackBitmap = DalteFenApplication.getInstance()
                .getScaledBitmap(R.drawable.element_card_back, BitmapScalingType.SCALE_AS_CARD);

        if (isOpen) {
            if (lastBackgroundBitmap != backgroundBitmap) {
                backgroundImageView.setImageBitmap(backgroundBitmap);
                lastBackgroundBitmap = backgroundBitmap;
            }
        }
        else if (lastBackgroundBitmap != backgroundBackBitmap) {
            backgroundImageView.setImageBitmap(backgroundBackBitmap);
            lastBackgroundBitmap = backgroundBackBitmap;
        }
    }

    private Bitmap getSignatureBitmap() {
        return DalteFenApplication.getInstance()
                .getScaledBitmap(R.drawable.element_signature, BitmapScalingType.SCALE_AS_CARD);
    }

    private void updateTextView() {
        // Inserting text into text view to display or hiding it if necessary
        if (text == null  ||  !isOpen) {
            // GONE removes the text view from the layout when there is no text or the card is face
            // down.
            textView.setVisibility(GONE);
        }
        else {
            if (getType() == CardType.SOLOMON_WORDS) {
                // Vertical margins come from the height and horizontal margins from the width. For
                // example, a 200x300 card at 5 percent gets 15 px at the top and bottom and 10 px
                // at the left and right.
                int verticalMargin = Math.round((float)getHeight() * solomonWordsTextMarginPercent / 100);
                int horizontalMargin = Math.round((float)getWidth() * solomonWordsTextMarginPercent / 100);
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                layoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                textView.setLayoutParams(layoutParams);

                // Must follow setLayoutParams, because the fitting reads the margins just set. It
                // measures the text field rather than the view's current text, so setting the text
                // afterwards is fine.
                calculateAndSetTextSize();

                textView.setVisibility(VISIBLE);
            }
            else {
                int verticalMargin = Math.round((float)getHeight() * resourceTextMarginPercent / 100);
                int horizontalMargin = Math.round((float)getWidth() * resourceTextMarginPercent / 100);
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                textView.setLayoutParams(layoutParams);
                // The size is fixed, not fitted: a height of 300 at 8 percent gives 24 px.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        (float)getHeight() * resourceTextSizePercent / 100);
                // RESOURCE and BONUS_CARD keep the text laid out but not drawn, while JEWEL cards
                // show it.
                textView.setVisibility((type == CardType.RESOURCE || type == CardType.BONUS_CARD) ?
                        INVISIBLE
                        :
                        VISIBLE);
            }

            // Skips setText when the text is unchanged, so the same text is not set again on every
            // update.
            if (!textView.getText().equals(text)) {
                textView.setText(text);
            }
        }
    }

    private void updateBiblePositionTextView() {
        // Inserting location in Bible into text view to display or hiding it if necessary
        if (locationInBible == null || !isOpen() || getType() != CardType.SOLOMON_WORDS) {
            locationInBibleTextView.setVisibility(GONE);
        } else {
            if (!locationInBibleTextView.getText().equals(locationInBible)) {
                locationInBibleTextView.setText(locationInBible);
            }

            // The top margin leaves only the bottom band of the card. For example, a height of 300
            // at 10 percent gives 300 - 30 = 270 px, so the location sits in the last 30 px.
            int topMargin = getHeight() - Math.round((float) getHeight()
                    * solomonWordsTextMarginPercent / 100);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, topMargin, 0, 0);
            locationInBibleTextView.setLayoutParams(layoutParams);
            // Rounded to whole pixels, unlike the resource text size.
            locationInBibleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    Math.round((float) getHeight() * locationInBibleTextPercent / 100));
            locationInBibleTextView.setVisibility(VISIBLE);
        }
    }

    private void updateImageView() {
        // Fetching image and inserting it into image view to display or hiding if necessary
        if (type != CardType.SOLOMON_WORDS &&  isOpen && imageResourceId != 0) {
            imageView.setVisibility(VISIBLE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            // The same percentages on opposite sides keep the centered image inside an inner box;
            // a width of 200 at 10 percent leaves 20 px on each side.
            layoutParams.setMargins(Math.round((float)getWidth() * imageHorizontalMarginPercent / 100),
                    Math.round((float)getHeight() * imageVerticalMarginPercent / 100),
                    Math.round((float)getWidth() * imageHorizontalMarginPercent / 100),
                    Math.round((float)getHeight() * imageVerticalMarginPercent / 100));
            imageView.setLayoutParams(layoutParams);

            Bitmap imageBitmap = DalteFenApplication.getInstance()
                    .getScaledBitmap(imageResourceId, BitmapScalingType.SCALE_AS_CARD);
            if (lastImageBitmap != imageBitmap) {
                imageView.setImageBitmap(imageBitmap);

                lastImageBitmap = imageBitmap;
            }
            imageView.setVisibility(VISIBLE);
        }
        else {
            imageView.setVisibility(GONE);
        }
    }

    /**
     * Places the signature in the bottom-right corner. Its width is a percentage of the card's
     * width, and its height follows from the signature bitmap's aspect ratio.
     */
    private void updateSignatureView() {
        // Drawing signature through image view to display or hiding it if necessary
        if (type != CardType.SOLOMON_WORDS &&  isOpen()) {
            signatureImageView.setVisibility(VISIBLE);

            // Zero means the statics are not loaded yet; both are filled together on first use and
            // then shared by all cards.
            if (signatureWidthToHeightRatio == 0) {
                Bitmap signatureBitmap = getSignatureBitmap();
                signatureWidthToHeightRatio = (float)signatureBitmap.getWidth()
                        /
                        signatureBitmap.getHeight();
                signatureWidthPercent = getResources()
                        .getInteger(R.integer.playing_card_signature_width_percent);
            }

            int width = Math.round((float)getWidth() * signatureWidthPercent / 100);
            // For example, a 200 px wide card at 30 percent gives a width of 60 px, and a 3:1
            // signature bitmap then gives a height of 20 px.
            int height = Math.round(width / signatureWidthToHeightRatio);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.rightMargin = Math.round((float)getWidth() * signatureHorizontalMarginPercent / 100);
            layoutParams.bottomMargin = Math.round((float)getHeight() * signatureVerticalMarginPercent / 100);
            layoutParams.addRule(ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(ALIGN_PARENT_RIGHT);
            signatureImageView.setLayoutParams(layoutParams);
        }
        else {
            signatureImageView.setVisibility(GONE);
        }
    }

    public static float getHeightToWidthRatio() {
        return heightToWidthRatio;
    }

    public void calculateHeightToWidthRatio() {
        // Only the first call loads the back bitmap; later calls leave the static value unchanged.
        if (heightToWidthRatio  ==  0) {
            Bitmap backBitmap = DalteFenApplication.getInstance()
                    .getScaledBitmap(R.drawable.element_card_back, BitmapScalingType.SCALE_AS_CARD);
            heightToWidthRatio = (float)backBitmap.getHeight() / backBitmap.getWidth();
        }
    }

    // Calculates and assigns size for text in PlayingCard's textView so that it fits in text view
    private void calculateAndSetTextSize() {
        // Starts from the percentage size and only ever shrinks from there.
        float textSize = Math.round((float) getHeight() * solomonWordsTextSizePercent / 100);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        View textViewParent = (View)textView.getParent();
        RelativeLayout.LayoutParams textViewLayoutParams =
                (RelativeLayout.LayoutParams)textView.getLayoutParams();
        // The space the text may use is the parent's size minus the text view's margins.
        int availableWidth = textViewParent.getWidth() - textViewLayoutParams.leftMargin -
                textViewLayoutParams.rightMargin;
        int availableHeight = textViewParent.getHeight() - textViewLayoutParams.topMargin -
                textViewLayoutParams.bottomMargin;

        // This is an estimate, not a real layout: the estimated line count times the line height
        // at the current size.
        float neededHeight = calculateNumberOfTextLines(textView, text, availableWidth) *
                textView.getLineHeight();
        if (neededHeight <= availableHeight) {
            return;
        }

        do {
            // Each pass shrinks the size by 2 percent of its current value, for example 30, then
            // 29.4, then 28.81, and measures again until the estimate fits.
            textSize -= (textSize / 50);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            neededHeight = calculateNumberOfTextLines(textView, text, availableWidth) *
                    textView.getLineHeight();
        } while (neededHeight > availableHeight);
    }

    // Calculates how many lines are necessary to display the given string with given text view
    // defining width of string
    private static float calculateNumberOfTextLines(TextView textView, String text, int maxWidth) {
        // Splits only on single spaces. Consecutive spaces produce empty words, which still add a
        // separator to the line.
        String[] words = text.split(" ");
        String line = "";
        // A float, so the half-line reserve is kept: 2 wraps give 2 + 1 + 1 = 4 lines, and 3 wraps
        // give 5.5.
        float numberOfWraps = 0;
        for (String word : words) {
            line += (line.length() > 0 ? " " : "") + word;
            // When adding a word overflows the width, a wrap is counted and that word starts the
            // next line. A single word wider than maxWidth is counted as a wrap but kept whole.
            if (textView.getPaint().measureText(line) > maxWidth) {
                numberOfWraps++;
                line = word;
            }
        }

        // One line plus every wrap, plus half a line of reserve per wrap
        return numberOfWraps + 1 + numberOfWraps / 2;
    }

    /**
     * Position-only changes are ignored. update() runs only when the width or height has moved
     * past the last stored size in the expected direction, and the new size is then stored. With
     * sizeChangeExpected at 0, nothing refreshes.
     */
    private OnLayoutChangeListener onLayoutChangeListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
                                   int oldTop, int oldRight, int oldBottom) {
            // If layout size is expected to increase
            if (sizeChangeExpected > 0) {
                // If size really increased
                if (getWidth() > lastWidth || getHeight() > lastHeight) {
                    lastWidth = getWidth();
                    lastHeight = getHeight();
                    update();
                }
            }
            // If size is expected to decrease
            else if (sizeChangeExpected < 0) {
                // If size really decreased
                if (getWidth() < lastWidth || getHeight() < lastHeight) {
                    lastWidth = getWidth();
                    lastHeight = getHeight();
                    update();
                }
            }
        }
    };
}
