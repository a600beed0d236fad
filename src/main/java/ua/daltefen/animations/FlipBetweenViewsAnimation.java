package ua.daltefen.animations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the container of two views like a card: at half-way {@code fromView} is hidden and
 * {@code toView} shown. After {@link #reverse()} it turns the other way and shows
 * {@code fromView} again, hiding {@code toView}.
 */
public class FlipBetweenViewsAnimation extends Animation {
	private Camera camera;

	private View fromView;
	private View toView;
	private float centerX;
	private float centerY;
	private boolean isReversed = false;
	private boolean isSwitched = false;

	public FlipBetweenViewsAnimation(View fromView, View toView) {
		this.fromView = fromView;
		this.toView = toView;
		// Kept within the 500 ms after which a flipped-away fragment may be removed
		setDuration(500);
		setFillAfter(false);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	// Makes the animation flip back from toView to fromView
	public void reverse() {
		isReversed = true;
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		centerX = (width / 2);
		centerY = (height / 2);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float rotation = interpolatedTime * 180;

		// Edge-on at half-way: the views swap once, and the angle is shifted by 180 so the new
		// side is not shown mirrored.
		if (interpolatedTime >= 0.5f) {
			rotation -= 180;

			if (!isSwitched) {
				fromView.setVisibility(isReversed ? View.VISIBLE : View.INVISIBLE);
				toView.setVisibility(isReversed ? View.INVISIBLE : View.VISIBLE);
				isSwitched = true;
			}
		}
		if (!isReversed) {
			rotation = -rotation;
		}

		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(rotation);
		camera.getMatrix(matrix);
		camera.restore();
		// Rotates around the container's centre rather than its top-left corner
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
