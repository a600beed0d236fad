/*
 * A custom bar showing the current player's name, a scrolling status message and a per-move
 * countdown. The XML constructor inflates the layout, applies the settings typeface and builds one
 * CountDownTimer, which startCountDownTimer cancels and restarts for each move. Each one-second
 * tick shows the whole seconds left, colours them by how much of the move time remains, plays a
 * clock sound at three seconds, and the finish is reported to the GameHost singleton. updateStatus
 * reads GameHost state to pick one message: bonus offering, cards left to flip, a card to drag, or
 * click any card.
 */
package ua.daltefen;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ua.daltefen.tasks.Task;

public class GameStatusBar extends LinearLayout {
	/**
	 * Tick interval in milliseconds handed to the CountDownTimer, so onTick runs about once per
	 * second.
	 */
	public static final long COUNT_DOWN_INTERVAL_ONE_SECOND = 1000;
	public static final long COUNT_DOWN_INTERVAL_ONE_MINUTE = 60000;
	
	private TextView playerNameTextView;
	private TextView statusTextView;
	private TextView timerTextView;
	private Handler handler;
	private CountDownTimer countDownTimer;
	
	private Context context;
	
	public GameStatusBar(Context context) {
		super(context);
	}
	
	/**
	 * XML-inflation constructor; every view field, the context and the timer are set here, and the
	 * other methods depend on them.
	 */
	public GameStatusBar(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    this.context = context;
	    View.inflate(context, R.layout.action_bar, this);
	    playerNameTextView = (TextView) findViewById(R.id.text_veiw_player_name);
	    playerNameTextView.setTextColor(context.getResources().getColor(R.color.white));
	    
	    Typeface typeface = new Settings(context).getTypeface();
	    
	    playerNameTextView.setTypeface(typeface);
	    statusTextView = (TextView) findViewById(R.id.text_view_status);
	    statusTextView.setSelected(true);
	    statusTextView.setTypeface(typeface);
	    
	    timerTextView = (TextView) findViewById(R.id.timer_text_view);
	    timerTextView.setTypeface(typeface);
	    timerTextView.setTextColor(context.getResources().getColor(R.color.white));
	    
	    handler = new Handler();
	    
	    setUpCountDownTimer();
	}
	
	/**
	 * The plain name is written first and then replaced, for a computer player, by the
	 * computer_indication string formatted around that name.
	 */
	public void setNewPlayerName(String playerName, boolean isComputer) {
		playerNameTextView.setText(playerName);
		
		if(isComputer) {
			playerNameTextView.setText(getResources().getString(R.string.computer_indication, playerName));
		}
	}
	
	public void setStatusTextCardsToFlipLeft(int cards) {
		String statusText = context.getResources().getString(R.string.status_cards_left_to_flip, cards);
		setStatusText(statusText);
	}
	
	public void setStatusTextToPleaseDragCard(PlayingCard card) {
		String statusText = context.getResources().getString(R.string.status_please_drag_card, card.getText());
		setStatusText(statusText);
	}
	
	public void setStatusTextClickAnyCard(boolean nextPlayerIsComputer) {
		if(nextPlayerIsComputer) {
			setStatusText(context.getResources().getString(R.string.status_computer_finishing_move));
		} else {
			setStatusText(context.getResources().getString(R.string.status_click_any_card));
		}
	}
	
	public void setStatusTextOfferingBonus() {
		setStatusText(context.getString(R.string.status_offering_bonus));
	}
	
	/**
	 * Writes only when the text differs, so repeated updateStatus calls in the same state leave
	 * the view untouched.
	 */
	private void setStatusText(String text) {
		if(!statusTextView.getText().toString().equals(text) ) {
			statusTextView.setText(text);
		}
	}
	
	/**
	 * Cancelling first means a restart always counts down from the full move duration.
	 */
	public void startCountDownTimer() {
		stopCountDownTimer();
		countDownTimer.start();
	}
	
	public void stopCountDownTimer() {
		countDownTimer.cancel();
	}
	
	/**
	 * timeLeft is in seconds and compared with integer halves and quarters of the move time; with
	 * 20 s, 20/2=10 and 20/4=5, so 11+ is green, 6 to 10 orange and 0 to 5 red.
	 */
	private void colorTimerText(int timeLeft) {
		int fullMoveWaitingDuration = context.getResources().getInteger(R.integer.move_waiting_duration_sec);
		
		if(timeLeft > fullMoveWaitingDuration / 2) {
			timerTextView.setTextColor(context.getResources().getColor(R.color.green));
		} else if(timeLeft <= fullMoveWaitingDuration / 2 && timeLeft > fullMoveWaitingDuration / 4) {
			timerTextView.setTextColor(context.getResources().getColor(R.color.orange));
		} else if (timeLeft <= fullMoveWaitingDuration / 4) {
			timerTextView.setTextColor(context.getResources().getColor(R.color.red));
		}
	}
	
	private void setUpCountDownTimer() {
		// Total move time in milliseconds from resources; it must match move_waiting_duration_sec
		// for the colour thresholds to line up.
		long fullMoveWaitingDuration = context.getResources().getInteger(R.integer.move_waiting_duration_ms);
		countDownTimer = new CountDownTimer(fullMoveWaitingDuration, COUNT_DOWN_INTERVAL_ONE_SECOND) {
		     public void onTick(long millisUntilFinished) {
		         // Integer division truncates, so 7999 ms remaining shows as 7.
		         long secondsLeft = millisUntilFinished / 1000;
		         timerTextView.setText(String.format("%s", secondsLeft));
		         // The displayed text is parsed back, so the colour uses exactly the seconds value
		         // just shown.
		         colorTimerText(Integer.parseInt(timerTextView.getText().toString()));
		         
		         if(secondsLeft == 3) {
		        	 DalteFenApplication.getInstance().playSound(R.raw.clock_sound);
		         }
		     }

		     public void onFinish() {
		    	 // Reports expiry to the GameHost singleton, not to a host passed into
		    	 // updateStatus.
		    	 GameHost.getInstance().notifyTimerEnd();
		     }
		};
	}
	
	public void updateStatus(Task task, GameHost gameHost) {
		boolean isBonusOfferingProcess = gameHost.isOfferingBonusCard();
		if(isBonusOfferingProcess) {
			setStatusTextOfferingBonus();
		}
		else {
			// Fewer cards flipped than allowed: show how many remain, e.g. max 2 and 1 shown gives
			// 1; the zero case yields the same value as the subtraction.
			if(gameHost.getShownCardsCount() < gameHost.getNumberOfMaxCardSelection()) {
				if(gameHost.getShownCardsCount() == 0) {
					setStatusTextCardsToFlipLeft(gameHost.getNumberOfMaxCardSelection());
				} else {
					setStatusTextCardsToFlipLeft(gameHost.getNumberOfMaxCardSelection() - gameHost.getShownCardsCount());
				}
			} else if(gameHost.getShownCardsCount() == gameHost.getNumberOfMaxCardSelection()) {
				// All allowed cards are flipped; if the shown count exceeds the maximum, no branch
				// runs and the status stays as it was.
				boolean needToDrag = false;
				PlayingCard needToDragCard = null;
				
				// Every selected card is checked and the last match wins; during a bonus-card move
				// any card matches and the card to drag is always the bonus player's card.
				for(PlayingCard aCardfromMove : gameHost.getSelectedCards()) {
					if((gameHost.isMoreThanOneSameResourceOpen(aCardfromMove.getImageResourceId()) 
							&& task.isTaskWaitingForThisCard(aCardfromMove)) || gameHost.isBonusCardMove()) {
						needToDrag = true;
						if(gameHost.isBonusCardMove()) {
							needToDragCard = gameHost.getPlayingCardForBonusPlayer();
						} else {
							needToDragCard = aCardfromMove;
						}
					}
				}
				
				if(needToDrag) {
					setStatusTextToPleaseDragCard(needToDragCard);
				} else {
					setStatusToClickAnyCardIfNeeded(gameHost);
				}
			}
		}
	}
	
	/**
	 * Sets the click-any-card text once per selected card whose image is not open more than once;
	 * repeats are absorbed by setStatusText, and if no card qualifies the status is left
	 * unchanged.
	 */
	public void setStatusToClickAnyCardIfNeeded(GameHost gameHost) {
		for(PlayingCard card : gameHost.getSelectedCards()) {
			if(!gameHost.isMoreThanOneSameResourceOpen(card.getImageResourceId()) ) {
				setStatusTextClickAnyCard(gameHost.getCurrentPlayer().isComputerGamePlayer());
			}
		}
	}
}
