/*
 * A SurfaceView that registers itself on its own holder and forwards the surface's size changes
 * and its destruction to the Callback given at construction.
 */
package app.common.core;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface the camera preview is shown on; it reports its changes to the callback.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	public interface Callback {
		void onPreviewChanged(CameraPreview preview, int width, int height);

		void onPreviewDestroyed(CameraPreview preview);
	}

	public final Callback callback;

	public CameraPreview(Context context, Callback callback) {
		super(context);
		this.callback = callback;
		// Registering in the constructor means the first surfaceChanged after the view is attached
		// already reaches the callback.
		getHolder().addCallback(this);
	}

	/**
	 * Nothing is forwarded here; the surfaceChanged that always follows creation carries the size
	 * the callback needs.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		callback.onPreviewChanged(this, width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		callback.onPreviewDestroyed(this);
	}
}
