package ua.daltefen.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import ua.daltefen.GameHost;
import ua.daltefen.PlayingCard;
import ua.daltefen.R;
import ua.daltefen.DalteFenApplication;

public class PlayingCardZoom {
	public static final int ANIMATION_DURATION_MS = 350;

	public static void zoomAndOpenPlayingCard(
			/* Animation will sliding the card over this view */
			final View animateOver,
			/* The card that user touched */
			final PlayingCard cardToZoom,
			/* The card with the same type as cardToZoom, but
			 * not used anywhere in the game, just for animation: 
			 */
			final PlayingCard cardToAnimateZoom,
			int maxWidth,
			int maxHeight,
			final boolean zoomIn) {
		final int zoomingCardFromX = getRelativeCoordinate(
				animateOver,
				cardToZoom,
				0);
		final int zoomingCardFromY = getRelativeCoordinate(
				animateOver,
				cardToZoom,
				1);
		int originalWidth = cardToZoom.getWidth();
		int originalHeight = cardToZoom.getHeight();

		/* Although we can use ScaleAnimation to resize the card,
		 * it looks better when two animations are used:
		 * 
		 * 1) ScaleAnimation to resize the card to the max size
		 * 2) TranslateAnimation to move the card to the center
		 *    and to cover the entire area
		 */

		// Calculating the max size of the card:
		float zoom = Math.min(
				(float)Math.min(animateOver.getWidth(), maxWidth) / cardToZoom.getWidth(), 
				(float)Math.min(animateOver.getHeight(), maxHeight) / cardToZoom.getHeight());
		int zoomingCardWidth = (int)(cardToZoom.getWidth() * zoom);
		int zoomingCardHeight = (int)(cardToZoom.getHeight() * zoom);

		// Calculating the coordinates of the top-left point
		// of the card after it finishes its zoom-in animation:
		int zoomedCardX = animateOver.getWidth() / 2 - zoomingCardWidth / 2;
		int zoomedCardY = animateOver.getHeight() / 2 - zoomingCardHeight / 2;

		// Preparing the animations:
		AnimationSet animationSet = new AnimationSet(true);

		int fromX, fromY, toX, toY;

		if (zoomIn) {
			fromX = zoomingCardFromX;
			fromY = zoomingCardFromY;
			toX = zoomedCardX;
			toY = zoomedCardY;
		} else {
			fromX = zoomedCardX;
			fromY = zoomedCardY;
			toX = zoomingCardFromX;
			toY = zoomingCardFromY;
			// When zooming out, the scale is inverted and the layout takes the original size, so
			// the animation runs from the enlarged size back down to 1.
			zoom = 1.0f / zoom;
			zoomingCardWidth = originalWidth;
			zoomingCardHeight = originalHeight;
		}

		// The layout margins already place the card at its end position, so the translation starts
		// from the offset (from - to) and ends at 0.
		Animation translateAnimation = new TranslateAnimation(
				fromX - toX, 0.0f,
				fromY - toY, 0.0f);
		translateAnimation.setDuration(ANIMATION_DURATION_MS);
		translateAnimation.setFillAfter(true);

		Animation zoomAnimation = new ScaleAnimation(
				1.0f / zoom, 1.0f,
				1.0f / zoom, 1.0f);
		zoomAnimation.setDuration(ANIMATION_DURATION_MS);

		if (zoomIn && !cardToZoom.isOpen()) {
			// Playing cards should be initially closed when
			// being zoomed in:
			cardToAnimateZoom.setOpen(false);

			// At first, zooming cardToAnimateZoom should be flipped:
			PlayingCardFlip flip = new PlayingCardFlip(cardToAnimateZoom);
			animationSet.addAnimation(flip);
		}

		animationSet.addAnimation(zoomAnimation);
		animationSet.addAnimation(translateAnimation);


		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				zoomingCardWidth, zoomingCardHeight);
		layoutParams.setMargins(toX, toY, 0, 0);

		// The old animation is cleared and the view is hidden while the new layout is applied, so
		// no stale frame is shown before the new set starts.
		cardToAnimateZoom.setAnimation(null);
		cardToAnimateZoom.setLayoutParams(layoutParams);
		cardToAnimateZoom.setVisibility(View.INVISIBLE);

		// Using our own listener for the animation to
		// properly handle primary card visibility:
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				cardToZoom.setVisibility(View.INVISIBLE);
				cardToAnimateZoom.setIsAnimationInProgress(true);
				cardToZoom.setIsAnimationInProgress(true);
				GameHost.getInstance().notifyCardAnimationStarted();

				if (zoomIn && !cardToZoom.isOpen()) {
					if(cardToZoom.getType() == PlayingCard.CardType.JEWEL) {
						DalteFenApplication.getInstance().playSound(R.raw.dzin_sound);
					}
					else if(cardToZoom.getImageResourceId() == R.drawable.resource_soldier) 
						DalteFenApplication.getInstance().playSound(R.raw.soldier_battle);
					else if(cardToZoom.getImageResourceId() == R.drawable.resource_tax_collector)
						DalteFenApplication.getInstance().playSound(R.raw.coin_laugh_sound);
					else 
						DalteFenApplication.getInstance().playSound(R.raw.card_flip_sound);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// A closed card becomes open once it has been zoomed, but stays hidden because the
				// zoom copy is the one on screen.
				if (!cardToZoom.isOpen()) {
					cardToZoom.setOpen(true);
					cardToZoom.setVisibility(View.INVISIBLE);
				}

				if (!zoomIn) {
					cardToZoom.setVisibility(View.VISIBLE);
				}

				cardToAnimateZoom.setIsAnimationInProgress(false);
				cardToZoom.setIsAnimationInProgress(false);
				GameHost.getInstance().notifyCardAnimationEnded();

				if (!zoomIn) {
					GameHost.getInstance().notifyCardZoomOut();
				}
			}
		});
		
		cardToAnimateZoom.setAnimation(animationSet);
		cardToAnimateZoom.setVisibility(View.VISIBLE);
	}

	/**
	 * @param orientation 0 for x, 1 for y
	 */
	private static int getRelativeCoordinate(
			View baseView,
			View view,
			int orientation) {
		int[] base = new int[2];
		// Both views are measured in window coordinates, so the difference is the position
		// relative to baseView.
		baseView.getLocationInWindow(base);
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return location[orientation] - base[orientation];
	}
}
