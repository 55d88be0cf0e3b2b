/*
 * Flips one container to another with a two-stage rotation around the vertical axis. start() turns
 * the front container from 0 to 90 degrees with an accelerating curve. When that ends, the
 * first-half listener posts the second half to the container's queue. The second half hides the
 * front, shows the back and turns the back from -90 to 0 degrees with a decelerating curve. When
 * it ends, swapViews leaves the back visible and on top, and then the onFinished callback runs.
 * The inner classes reach swapViews and onFinished through the enclosing instance.
 */
package com.obsavio.android.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import com.obsavio.android.container.Container;

public class FlipAnimation extends Animation {
	private final Container front;
	private final Container back;
	private final long duration;
	private final Runnable onFinished;

	public FlipAnimation(Container front, Container back, final long duration, final Runnable onFinished) {
		this.front = front;
		this.back = back;
		// The argument is scaled by 1000 for each half-rotation, so 1 becomes 1000 ms per half and
		// a full flip takes twice that.
		this.duration = duration * 1000;
		this.onFinished = onFinished;
		setDuration(duration);
		setFillAfter(true);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	public void start() {
		// getWidth() and getHeight() are ints, so the halving truncates before the float
		// conversion; a width of 101 gives 50.
		final float centerX = front.getWidth() / 2;
		final float centerY = front.getHeight() / 2;

		final FlipRotation rotation = new FlipRotation(0, 90, centerX, centerY);
		rotation.setDuration(duration);

		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		// startsWithBack is always true here, so the second half always takes its show-the-back
		// branch.
		rotation.setAnimationListener(new FlipFirstHalfListener(true, front, back, duration));
		front.startAnimation(rotation);
	}

	/**
	 * Called only after the second half ends, so the back is in front when onFinished runs.
	 */
	void swapViews() {
		front.hide();
		back.show();
		back.bringToFront();
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}

	/**
	 * A single-axis rotation whose pivot is fixed when it is built; fromDegrees and toDegrees set
	 * the sweep for one half of the flip.
	 */
	private class FlipRotation extends Animation {
		private final float fromDegrees;
		private final float toDegrees;
		private final float pivotX;
		private final float pivotY;
		private final Camera camera;

		public FlipRotation(final int fromDegrees, final int toDegrees, final float pivotX, final float pivotY) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
			this.pivotX = pivotX;
			this.pivotY = pivotY;
			this.camera = new Camera();
		}

		@Override
		protected void applyTransformation(final float interpolatedTime, final Transformation t) {
			// Linear in the interpolated time; from 0 to 90 at time 0.5 gives 45 degrees.
			final float currentDegrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
			final Matrix matrix = t.getMatrix();

			// save and restore keep each frame's rotation from adding to the camera state left by
			// the previous frame.
			camera.save();
			camera.rotateY(currentDegrees);
			camera.getMatrix(matrix);
			camera.restore();

			// These two translations move the pivot to the origin before the camera rotation and
			// back afterwards, so the view turns about its centre rather than its left edge.
			matrix.preTranslate(-pivotX, -pivotY);
			matrix.postTranslate(pivotX, pivotY);
		}
	}

	private class FlipFirstHalfListener implements Animation.AnimationListener {
		private final boolean startsWithBack;
		private final Container first;
		private final Container second;
		private final long duration;

		public FlipFirstHalfListener(final boolean startsWithBack, final Container first, final Container second, final long duration) {
			this.startsWithBack = startsWithBack;
			this.first = first;
			this.second = second;
			this.duration = duration;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Posting defers the second half until this callback has returned, instead of starting
			// a new animation from inside the end of the old one.
			first.post(new FlipSecondHalf(startsWithBack, first, second, duration));
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	private class FlipSecondHalf implements Runnable, Animation.AnimationListener {
		/**
		 * The 1000 is only an initial value; the constructor always overwrites it.
		 */
		private long duration = 1000;
		private final boolean showingBack;
		private final Container front;
		private final Container back;

		public FlipSecondHalf(final boolean showingBack, final Container front, final Container back, final long duration) {
			this.showingBack = showingBack;
			this.front = front;
			this.back = back;
			this.duration = duration;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The view swap and the callback wait until the incoming side has finished turning to
			// 0 degrees.
			swapViews();
			onFinished.run();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void run() {
			Animation rotation;
			// Both branches take the pivot from the front container's size, including when the
			// back one rotates.
			final float centerX = front.getWidth() / 2;
			final float centerY = front.getHeight() / 2;
			if (showingBack) {
				front.setVisibility(View.GONE);
				back.setVisibility(View.VISIBLE);
				back.requestFocus();

				// Starting at -90 puts the back edge-on, continuing from where the front stopped
				// at 90, and it then turns flat to face the viewer.
				rotation = new FlipRotation(-90, 0, centerX, centerY);
			} else {
				back.setVisibility(View.GONE);
				front.setVisibility(View.VISIBLE);
				front.requestFocus();

				rotation = new FlipRotation(90, 0, centerX, centerY);
			}

			rotation.setDuration(duration);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			rotation.setAnimationListener(this);

			if (showingBack) {
				back.startAnimation(rotation);
			} else {
				front.startAnimation(rotation);
			}
		}
	}
}
