/*
 * Shows one task as a picture, its name in one or two text lines, and a set of card slots, all
 * positioned as percentages of this view's current size. setTaskKind chooses the picture by
 * drawable id, clears the old slots and name text, and then builds new ones through the matching
 * configure method. Positions are applied in placeElements. That happens at once if the view
 * already has a size, or later through the layout-change listener whenever the size changes. Cards
 * offered to the task go to the first slot that is waiting for them.
 */
package ua.daltefen.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ua.daltefen.BitmapScalingType;
import ua.daltefen.PlayingCard;
import ua.daltefen.R;
import ua.daltefen.Settings;
import ua.daltefen.DalteFenApplication;

public class Task extends RelativeLayout {
	private Handler handler;
	private ImageView taskImageView;
	private RelativeLayout cardsRelativeLayout;
	private TextView namePart1TextView, namePart2TextView;
	private Context context;
	private List<PlayingCardPlacement> cardPlacements;
	private int 
		taskImageResourceId,
		namePart1LeftPercent, namePart1TopPercent, namePart1WidthPercent,
		namePart2LeftPercent, namePart2TopPercent, namePart2WidthPercent;

	/**
	 * Only a change in width or height triggers re-placement; a pure move does not. Posting to the
	 * handler runs placeElements after the current layout pass, so the children's layout params
	 * are changed outside the pass that reported the change.
	 */
	private OnLayoutChangeListener onLayoutChangeListener = new OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom,
		    int oldLeft, int oldTop, int oldRight, int oldBottom) {
			if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
				handler.post(new Runnable() 
				{
					public void run() {
						placeElements();
					}
				});
			}
		}
	};

	/**
	 * Derives the height-to-width ratio from the arc task picture scaled the same way task
	 * pictures are. For example, a 300 by 400 pixel bitmap gives 1.333.
	 */
	public static float taskHeightToWidthRatio(Context context) {
		Bitmap bitmap = DalteFenApplication.getInstance().getScaledBitmap(R.drawable.task_arc, BitmapScalingType.SCALE_AS_TASK);
		return (float) bitmap.getHeight() / bitmap.getWidth();
	}

	/**
	 * Inflates the task layout into this view and applies the typeface from Settings to both name
	 * lines. The listener is registered here, so any later resize re-places the name and slots.
	 */
	public Task(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.card_task_layout, this);
		this.context = context;
		this.handler = new Handler();
		this.addOnLayoutChangeListener(onLayoutChangeListener);
		this.cardPlacements = new ArrayList<>();
		this.taskImageView = (ImageView) this.findViewById(R.id.image_view_task);
		Typeface chosenTypeface = new Settings(context).getTypeface();
		this.namePart1TextView = (TextView) this.findViewById(R.id.text_view_name_part_1);
		this.namePart1TextView.setTypeface(chosenTypeface);
		this.namePart2TextView = (TextView) this.findViewById(R.id.text_view_name_part_2);
		this.namePart2TextView.setTypeface(chosenTypeface);
		this.cardsRelativeLayout = (RelativeLayout) this.findViewById(R.id.relative_layout_cards);
	}

	/**
	 * Clearing comes before configuring because each configure method adds new slot views to
	 * cardsRelativeLayout and sets the name text. The second name line is blanked because only
	 * some task kinds set it. Before the first measure, width and height are 0, so placement waits
	 * for the layout-change listener instead.
	 */
	public void setTaskKind(int taskImageResourceId) {
		cardsRelativeLayout.removeAllViews();
		namePart1TextView.setText("");
		namePart2TextView.setText("");
		this.taskImageResourceId = taskImageResourceId;
		taskImageView.setImageBitmap(DalteFenApplication.getInstance().getScaledBitmap(taskImageResourceId, BitmapScalingType.SCALE_AS_TASK));
		createCardPlacements();
		if (this.getWidth() > 0 && this.getHeight() > 0) {
			placeElements();
		}
	}

	/**
	 * Asks every slot without placing anything, so it has no effect on the task's state.
	 */
	public boolean isTaskWaitingForThisCard(PlayingCard card) {
		for (PlayingCardPlacement playingCardPlacement : cardPlacements) {
			if (playingCardPlacement.isWaitingForThisCard(card)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if the card was taken, false otherwise (the card is not wanted by this task)
	 */
	public boolean takeCardIfNeeded(PlayingCard card) {
		// Stops at the first slot that is waiting for the card. Where a task has two slots for the
		// same resource, such as the two wood slots of the gates, each call fills only one of
		// them.
		for (PlayingCardPlacement playingCardPlacement : cardPlacements) {
			if (playingCardPlacement.isWaitingForThisCard(card)) {
				playingCardPlacement.placeCard(card);
				return true;
			}
		}
		return false;
	}

	/**
	 * An id with no matching case leaves the task with no slots and no name text, since
	 * setTaskKind has already cleared the text.
	 */
	private void createCardPlacements() {
		cardPlacements.clear();
		switch (taskImageResourceId) {
			case R.drawable.task_altar:
				configureAltar();
				break;
			case R.drawable.task_arc:
				configureArc();
				break;
			case R.drawable.task_gates:
				configureGates();
				break;
			case R.drawable.task_menorah:
				configureMenorah();
				break;
			case R.drawable.task_sea:
				configureSea();
				break;
			case R.drawable.task_table:
				configureTable();
				break;
		}
	}

	/**
	 * Both steps read getWidth and getHeight, so their results are only meaningful once the view
	 * has been measured.
	 */
	private void placeElements() {
		placeName();
		placeCardPlacements();
	}

	private void placeCardPlacements() {
		for (PlayingCardPlacement cardPlacement : cardPlacements) {
			cardPlacement.place();
		}
	}

	/**
	 * Adds the four corner slots in a fixed order: engineer top left, tools top right, design
	 * bottom left, workman bottom right. Each corner's four numbers are passed unchanged to
	 * PlayingCardPlacement as its left, top, width and height percentages.
	 */
	private void configureCornerCardPlacements(
		float topLeftLeftPercent, float topLeftTopPercent, float topLeftWidthPercent, float topLeftHeightPercent, 
		float topRightLeftPercent, float topRightTopPercent, float topRightWidthPercent, float topRightHeightPercent, 
		float bottomLeftLeftPercent, float bottomLeftTopPercent, float bottomLeftWidthPercent, float bottomLeftHeightPercent, 
		float bottomRightLeftPercent, float bottomRightTopPercent, float bottomRightWidthPercent, float bottomRightHeightPercent) {
		cardPlacements.add(
			new PlayingCardPlacement(context, cardsRelativeLayout, R.drawable.resource_engineer, 
				topLeftLeftPercent, topLeftTopPercent, topLeftWidthPercent, topLeftHeightPercent));
		cardPlacements.add(
			new PlayingCardPlacement(context, cardsRelativeLayout, R.drawable.resource_tools, 
				topRightLeftPercent, topRightTopPercent, topRightWidthPercent, topRightHeightPercent));
		cardPlacements.add(
			new PlayingCardPlacement(context, cardsRelativeLayout, R.drawable.resource_design, 
				bottomLeftLeftPercent, bottomLeftTopPercent, bottomLeftWidthPercent, bottomLeftHeightPercent));
		cardPlacements.add(
			new PlayingCardPlacement(context, cardsRelativeLayout, R.drawable.resource_workman, 
				bottomRightLeftPercent, bottomRightTopPercent, bottomRightWidthPercent, bottomRightHeightPercent));
	}

	/**
	 * Each configure method follows the same pattern. It sets the name and its percentages, adds
	 * the four corner slots, and then adds two more resource slots, giving six slots per task
	 * kind.
	 */
	private void configureAltar() {
		setName(R.string.task_name_altar, 41, 61, 42);
		configureCornerCardPlacements(		8.5f, 4.2f, 32.9f, 5.1f, 		73.2f, 5.9f, 97.6f, 8.5f, 		
																				6.1f, 66.9f, 31.1f, 64.0f, 		72.0f, 66.9f, 97.6f, 69.5f);
		cardPlacements.add(
			new PlayingCardPlacement(context, cardsRelativeLayout, R.drawable.resource_copper,	
																				37.8f, 4.7f, 63.4f, 2.5f));
		cardPlacements.add(
			new PlayingCardPlacement(context, cardsRelativeLayout, R.drawable.resource_wood,		
																				37.8f, 68.6f, 62.2f, 68.6f));
	}

	private void configureArc() {
		setName(R.string.task_name_arc_1, 7, 59, 34);
		setNamePart2(R.string.task_name_arc_2, 69, 35, 26);
		configureCornerCardPlacements(		9.8f, 4.2f, 34.1f, 5.9f,	 		67.1f, 6.8f, 91.5f, 5.1f, 		
																				3.6f, 72.9f, 29.3f, 67.8f,  		64.3f, 66.9f, 90.2f, 65.3f);
		cardPlacements.add(
			new PlayingCardPlacement(context, cardsRelativeLayout, R.drawable.resource_gold,	
																				41.5f, 3.0f, 65.9f, 5.9f));
		cardPlacements.add(
			new PlayingCardPlacement(context, cardsRelativeLayout, R.drawable.resource_copper,	
																				39.0f, 69.5f, 63.4f, 67.8f));
	}

	private void configureGates() {
		setName(R.string.task_name_court_gate_1, 8, 46, 25);
		setNamePart2(R.string.task_name_court_gate_2, 70, 46, 24);
		configureCornerCardPlacements(		7.3f, 6.8f, 31.7f, 6.8f,	 		71.9f, 4.2f, 95.1f, 6.8f, 		
																				4.9f, 66.9f, 29.3f, 65.3f, 		69.5f, 67.8f, 96.3f, 67.8f);
		cardPlacements.add(
			new PlayingCardPlacement(context, cardsRelativeLayout, R.drawable.resource_wood,	
																				36.6f, 4.2f, 61.0f, 2.5f));
		cardPlacements.add(
			new PlayingCardPlacement(context, cardsRelativeLayout, R.drawable.resource_wood,
																				40.2f, 72.0f, 64.6f, 73.7f));
	}

	private void configureMenorah() {
		setName(R.string.task_name_menorah, 9, 50, 27);
		configureCornerCardPlacements(		2.4f, 5.9f, 26.8f, 4.2f,	 		68.3f, 5.9f, 93.9f, 6.8f, 		
																				8.5f, 66.1f, 34.1f, 67.8f, 		70.7f, 66.1f, 97.6f, 68.6f);
		cardPlacements.add(
			new PlayingCardPlacement(context, cardsRelativeLayout, R.drawable.resource_gold,
																				37.8f, 1.7f, 63.4f, 4.2f));
		cardPlacements.add(
			new PlayingCardPlacement(context, cardsRelativeLayout, R.drawable.resource_gold,	
																				37.8f, 72.0f, 62.2f, 69.5f));
	}

	private void configureSea() {
		setName(R.string.task_name_bronze_sea_1, 6, 59, 25);
		setNamePart2(R.string.task_name_bronze_sea_2, 76, 40, 18);
		configureCornerCardPlacements(		3.6f, 5.9f, 28.0f, 4.2f,	 		71.9f, 5.1f, 96.3f, 8.5f, 		
																				4.9f, 68.6f, 30.5f, 66.9f, 		65.8f, 69.5f, 91.5f, 67.8f);
		cardPlacements.add(
			new PlayingCardPlacement(context, cardsRelativeLayout, R.drawable.resource_copper,	
																				36.6f, 1.3f, 61.6f, 2.5f));
		cardPlacements.add(
			new PlayingCardPlacement(context, cardsRelativeLayout, R.drawable.resource_copper,
																				41.5f, 69.5f, 65.9f, 70.3f));
	}

	private void configureTable() {
		setName(R.string.task_name_table_1, 6, 58, 44);
		setNamePart2(R.string.task_name_table_2, 52, 31, 41);
		configureCornerCardPlacements(		6.1f, 5.1f, 30.1f, 5.1f,	 		65.9f, 7.6f, 90.2f, 5.1f, 		
																				9.8f, 67.8f, 34.1f, 70.3f, 		68.3f, 66.1f, 93.9f, 66.9f);
		cardPlacements.add(
			new PlayingCardPlacement(context, cardsRelativeLayout, R.drawable.resource_gold,	
																				39.0f, 1.7f, 63.4f, 4.2f));
		cardPlacements.add(
			new PlayingCardPlacement(context, cardsRelativeLayout, R.drawable.resource_wood,	
																				42.7f, 65.3f, 67.1f, 66.9f));
	}

	/**
	 * Stores the percentages that placeName later turns into pixels, and sets the first name line
	 * from a string resource id.
	 */
	private void setName(int name, int namePart1LeftPercent, int namePart1TopPercent, int namePart1WidthPercent) {
		this.namePart1LeftPercent = namePart1LeftPercent;
		this.namePart1TopPercent = namePart1TopPercent;
		this.namePart1WidthPercent = namePart1WidthPercent;
		namePart1TextView.setText(name);
	}
	
	private void setNamePart2(int namePart2, int namePart2LeftPercent, int namePart2TopPercent, int namePart2WidthPercent) {
		this.namePart2LeftPercent = namePart2LeftPercent;
		this.namePart2TopPercent = namePart2TopPercent;
		this.namePart2WidthPercent = namePart2WidthPercent;
		namePart2TextView.setText(namePart2);
	}

	private void placeName() {
		LayoutParams layoutParams = new LayoutParams(
			LayoutParams.WRAP_CONTENT, 
			LayoutParams.WRAP_CONTENT);
		// Integer arithmetic truncates. For example, a width of 500 with 41 percent gives a
		// leftMargin of 205, and a height of 700 with 61 percent gives a topMargin of 427.
		layoutParams.leftMargin = this.getWidth() * namePart1LeftPercent / 100;
		layoutParams.topMargin = this.getHeight() * namePart1TopPercent / 100;
		namePart1TextView.setLayoutParams(layoutParams);
		// The width limit uses the same truncation: 500 × 42 / 100 gives 210 pixels.
		setFontSizeToNotExceed(namePart1TextView, this.getWidth() * namePart1WidthPercent / 100);
		if (namePart2TextView != null) {
			layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = this.getWidth() * namePart2LeftPercent / 100;
			layoutParams.topMargin = this.getHeight() * namePart2TopPercent / 100;
			namePart2TextView.setLayoutParams(layoutParams);
			// The second line is made visible on every placement. For one-line tasks its text was
			// emptied in setTaskKind, so nothing shows.
			namePart2TextView.setVisibility(View.VISIBLE);
			setFontSizeToNotExceed(namePart2TextView, this.getWidth() * namePart2WidthPercent / 100);
		}
	}

	/**
	 * Starts from the default dimension on every call, so the text can grow back after the view is
	 * resized larger. It then shrinks in 0.5 pixel steps until the measured width fits. For
	 * example, text measuring 260 pixels at 40 pixels against a 250 pixel limit, with width
	 * scaling with size, stops at 38 pixels, where it measures about 247.
	 */
	private void setFontSizeToNotExceed(TextView textView, int maxWidth) {
		float textSize = getResources().getDimensionPixelSize(R.dimen.task_text_size_default);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		while (textView.getPaint().measureText(textView.getText().toString()) > maxWidth) {
			textSize -= 0.5;
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}

	public ImageView getTaskImageView()
	{
		return taskImageView;
	}

	/**
	 * Returns the internal list itself, so changes made through it also change what
	 * isTaskWaitingForThisCard and takeCardIfNeeded see.
	 */
	public List<PlayingCardPlacement> getCardPlacements() {
		return cardPlacements;
	}
}
