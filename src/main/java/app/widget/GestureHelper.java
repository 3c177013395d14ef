/*
 * Bundles a tap/fling gesture detector and a pinch-scale detector that both report to one listener
 * object. Callers feed touch events to the two public detectors themselves. SimpleGestureListener
 * supplies no-op defaults for four callbacks and leaves the other interface methods to subclasses.
 */
package app.widget;

import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.view.GestureDetectorCompat;

public class GestureHelper {
	public final GestureDetectorCompat gestureDetector;
	public final ScaleGestureDetector scaleDetector;
	
	public GestureHelper(Context context, SimpleGestureListener listener) {
		gestureDetector = new GestureDetectorCompat(context, listener);
		gestureDetector.setOnDoubleTapListener(listener);
		scaleDetector = new ScaleGestureDetector(context, listener);
		// From API 19 quick scale is switched off, so the scale detector does not turn a
		// double-tap-and-drag into a zoom.
		if (Build.VERSION.SDK_INT >= 19)
			scaleDetector.setQuickScaleEnabled(false);
	}
	
    public static abstract class SimpleGestureListener
		implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
			ScaleGestureDetector.OnScaleGestureListener {
    	
	    @Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

    }
}
