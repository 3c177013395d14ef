/*
 * Shows one picture with pan and zoom by keeping its own scale and offsets and writing them into
 * the image matrix. fit sets the base scale, while zoom and the gesture handlers change scale or
 * offsets. Every change ends in update, which clamps the offsets and applies the matrix. Touch
 * events go to the scale and gesture detectors held by GestureHelper, whose listener is the inner
 * Gestures class. A fling runs as a per-frame Runnable that copies offsets from PanCalculator
 * until its time is up or the flinging flag is cleared.
 */
package app.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that fits its picture, zooms by pinch and double tap, and pans by drag and fling
 * inside the picture's bounds. The drawable reads the image matrix to draw.
 */
public class ScrollableView extends ImageView {
	public static final float DOUBLE_TAP_ZOOM = 3f;
	public static final float MAX_ZOOM = 8f;
	public static final int FLING_DURATION = 400;

	/**
	 * One matrix, rebuilt from scratch by setScale on every update.
	 */
	public final Matrix matrix = new Matrix();
	public final GestureHelper gestureHelper;
	public final PanCalculator panCalculator = new PanCalculator();
	/**
	 * fitScale is the lowest scale zoom allows; scale is the current one; the offsets are the
	 * picture's top-left corner in view pixels.
	 */
	public float fitScale = 1f;
	public float scale = 1f;
	public float offsetX, offsetY;
	/**
	 * flinging doubles as the cancel switch for flingStep: onDown and fit clear it, and the next
	 * frame then stops.
	 */
	public long flingStart;
	public boolean flinging;

	public ScrollableView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		gestureHelper = new GestureHelper(context, new Gestures());
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/**
	 * Scales the picture to fit the view, centred.
	 */
	public void fit() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) {
			return;
		}
		flinging = false;
		// The smaller ratio keeps the whole picture visible: a 4000x3000 picture in a 1080x1920
		// view gives min(0.27, 0.64) = 0.27. The offsets need no reset, since update centres any
		// axis that fits.
		fitScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
				(float) getHeight() / drawable.getIntrinsicHeight());
		scale = fitScale;
		update();
	}

	/**
	 * Scales by factor about the point (x, y) of the view, within fit scale and MAX_ZOOM times it.
	 */
	public void zoom(float factor, float x, float y) {
		float newScale = Math.max(fitScale, Math.min(scale * factor, fitScale * MAX_ZOOM));
		// The picture point under (x, y) stays put. From offset 0, a pinch at x 100 taking scale
		// from 1 to 2 gives offset 100 - 100 * 2 = -100, and picture pixel 100 lands at 200 - 100
		// = 100 again.
		offsetX = x - (x - offsetX) * newScale / scale;
		offsetY = y - (y - offsetY) * newScale / scale;
		scale = newScale;
		update();
	}

	/**
	 * Keeps the picture inside the view (centred where it is smaller) and applies the matrix.
	 */
	public void update() {
		// Callers must have a drawable, since it is read here without a null check.
		Drawable drawable = getDrawable();
		float width = drawable.getIntrinsicWidth() * scale;
		float height = drawable.getIntrinsicHeight() * scale;
		// A picture wider than the view may only sit between view width minus picture width and 0,
		// so no gap shows: 3000 px wide in a 1000 px view keeps offsetX within -2000 to 0.
		offsetX = width <= getWidth() ? (getWidth() - width) / 2 : Math.max(getWidth() - width, Math.min(0, offsetX));
		offsetY = height <= getHeight() ? (getHeight() - height) / 2 : Math.max(getHeight() - height, Math.min(0, offsetY));
		// Scale is set first and the translation applied after it, so the offsets are in view
		// pixels rather than picture pixels.
		matrix.setScale(scale, scale);
		matrix.postTranslate(offsetX, offsetY);
		setImageMatrix(matrix);
	}

	/**
	 * Whether the picture can pan further: to its right for a positive direction, to its left for
	 * a negative one. Never at fit scale.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		Drawable drawable = getDrawable();
		if (drawable == null || scale <= fitScale) {
			return false;
		}
		float hidden = drawable.getIntrinsicWidth() * scale - getWidth();
		// hidden is how far the picture overhangs the view; the half-pixel margin keeps float
		// rounding at an edge from reporting room that update would clamp away.
		return direction > 0 ? offsetX > -hidden + 0.5f : direction < 0 && offsetX < -0.5f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event, and true is returned so the view keeps getting the rest
		// of each gesture.
		gestureHelper.scaleDetector.onTouchEvent(event);
		gestureHelper.gestureDetector.onTouchEvent(event);
		return true;
	}

	public final Runnable flingStep = new Runnable() {
		@Override
		public void run() {
			if (!flinging) {
				return;
			}
			// elapsed is the fraction of FLING_DURATION passed: 200 ms after the start gives 0.5,
			// and the frame that reaches 1 is the last.
			float elapsed = (float) (SystemClock.uptimeMillis() - flingStart) / FLING_DURATION;
			panCalculator.updateOffsets(elapsed);
			offsetX = panCalculator.offsetX;
			offsetY = panCalculator.offsetY;
			// update clamps whatever the calculator produced to the same bounds as a drag.
			update();
			flinging = elapsed < 1;
			if (flinging) {
				postOnAnimation(this);
			}
		}
	};

	public class Gestures extends GestureHelper.SimpleGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// A new touch stops any running fling so the finger takes over.
			flinging = false;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// GestureDetector gives distances as the previous position minus the current one,
			// hence the subtraction. Drags during a pinch are ignored so zoom and pan don't both
			// move the picture.
			if (getDrawable() != null && !gestureHelper.scaleDetector.isInProgress()) {
				offsetX -= distanceX;
				offsetY -= distanceY;
				update();
			}
			return true;
		}

		/**
		 * Pans on from the current offsets by a tenth of the velocity, easing out, within the
		 * bounds that update keeps.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Drawable drawable = getDrawable();
			if (drawable == null || scale <= fitScale) {
				return false;
			}
			PanCalculator pan = panCalculator;
			pan.duration = FLING_DURATION;
			// The start is the current offset. maxX and maxY are the most negative offsets update
			// allows, and upperX and upperY at 0 are the other bound. A velocity of 2000 px/s
			// gives a ratio of 0.5.
			pan.minX = Math.round(offsetX);
			pan.minY = Math.round(offsetY);
			pan.upperX = 0;
			pan.upperY = 0;
			pan.maxX = Math.round(getWidth() - drawable.getIntrinsicWidth() * scale);
			pan.maxY = Math.round(getHeight() - drawable.getIntrinsicHeight() * scale);
			pan.ratioX = velocityX / 4000;
			pan.ratioY = velocityY / 4000;
			flingStart = SystemClock.uptimeMillis();
			flinging = true;
			postOnAnimation(flingStep);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Fires only once a double tap is ruled out, so a single tap reaches the view's click
			// listener.
			return performClick();
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (getDrawable() == null) {
				return false;
			}
			// Double tap toggles: any zoom returns to fit, otherwise it zooms three times about
			// the tap, e.g. from 0.27 to 0.81.
			if (scale > fitScale) {
				fit();
			} else {
				zoom(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
			}
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (getDrawable() != null) {
				// getScaleFactor is relative to the previous scale event, so each call multiplies
				// the current scale by a small step.
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Returning true lets the detector go on reporting this pinch.
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}
}
