/*
 * Builds a translation between absolute pixel offsets. It has an anticipate-overshoot interpolator
 * with tension 1.0, so the view first pulls back, then passes the target and settles on it. The
 * caller must start the animation.
 */
package ua.daltefen.animations;

import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;

public class MoveViewAnimation {
	public static Animation moveViewFromTo(
			int fromXDelta, int fromYDelta, int toXDelta, int toYDelta,
			int durationMS) {
		Animation animation = new TranslateAnimation(
				Animation.ABSOLUTE, fromXDelta, Animation.ABSOLUTE,
				toXDelta, Animation.ABSOLUTE, fromYDelta,
				Animation.ABSOLUTE, toYDelta);
		animation.setDuration(durationMS);
		animation.setInterpolator(new AnticipateOvershootInterpolator(1.0f));
		return animation;
	}
}
