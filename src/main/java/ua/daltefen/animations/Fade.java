package ua.daltefen.animations;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class Fade {
	public static final int ANIMATION_DURATION_MS = 350;

	/**
	 * @param view
	 *            Viewed faded in or out
	 * @param in
	 *            {@code true} to fade in, {@code false} to fade out
	 */
	static public Animation createFadeAnimation(View view, boolean in) {
		Animation fadeAnimation;
		if (in) {
			fadeAnimation = new AlphaAnimation(0f, 1f);
		} else {
			fadeAnimation = new AlphaAnimation(1f, 0f);
		}
		fadeAnimation.setDuration(ANIMATION_DURATION_MS);
		// Visibility is set at the start, so a fade-out view is already INVISIBLE and stays hidden
		// after the animation.
		view.setVisibility(in ? View.VISIBLE : View.INVISIBLE);
		view.startAnimation(fadeAnimation);
		return fadeAnimation;
	}

}
