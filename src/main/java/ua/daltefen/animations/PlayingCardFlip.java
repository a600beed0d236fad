/*
 * Turns a playing card around its vertical axis over 350 ms and tells GameHost when the turn
 * starts and ends. Halfway through, it toggles the card's open state once, so the other face shows
 * for the second half.
 */
package ua.daltefen.animations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import ua.daltefen.GameHost;
import ua.daltefen.PlayingCard;

public class PlayingCardFlip extends Animation {
	private Camera camera;

	private PlayingCard playingCard;
	private float centerX;
	private float centerY;
	/**
	 * Set once the face has toggled and never reset, so a single instance flips the card only on
	 * its first run.
	 */
	private boolean isFlipped = false;

	public PlayingCardFlip(PlayingCard playingCard) {
		this.playingCard = playingCard;
		setDuration(350);
		setFillAfter(false);
		setInterpolator(new AccelerateDecelerateInterpolator());
		setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				GameHost.getInstance().notifyCardAnimationStarted();
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				GameHost.getInstance().notifyCardAnimationEnded();
			}
		});
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// These use integer division, so an odd size rounds the center down, e.g. width 101 gives
		// 50.
		centerX = (width / 2);
		centerY = (height / 2);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The angle goes from 0 to 180 degrees over the animation.
        float rotation = interpolatedTime * 180;
        
        // The angle goes from 0 to -90 in the first half. In the second half it goes from 90 back
        // to 0. Example: time 0.75 gives 135, then -45, then 45 after negation. The new face
        // therefore comes in edge-on and is never shown mirrored.
        if (interpolatedTime >= 0.5f) {
			rotation -= 180;

			if (!isFlipped) {
				// Flipping the card while the card is not "vertical":
				playingCard.setOpen(!playingCard.isOpen());
				isFlipped = true;
			}
		}
		rotation = -rotation;

		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(rotation);
		camera.getMatrix(matrix);
		camera.restore();
		// Moves the pivot to the view's center, so the rotation happens about the middle and not
		// the top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
