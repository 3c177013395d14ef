/*
 * Wraps one android.hardware.Camera for the app's screens. open applies the saved picture size and
 * a preview size, then reports the preview dimensions to the Listener so the screen can size its
 * view. Zoom, flash and GPS tags each read the camera's current Parameters, change one setting and
 * write them back. The camera field is the shared state: release sets it to null. While it is
 * null, zoomBy and supportsFlash do nothing, but resumePreview and setLocation throw.
 */
package app.common.core;

import android.content.Context;
import android.hardware.Camera;
import android.location.Location;

import net.alrofen.remote_shutter_camera.R;

import app.util.AppUtils;

import java.util.Collections;
import java.util.List;

/**
 * Owns the open camera: its picture size as chosen in the settings, zoom, flash and location
 * tags.
 */
@SuppressWarnings("deprecation")
public class CameraController {

	/**
	 * Told once per successful open, after the parameters are written, with the preview size just
	 * set.
	 */
	public interface Listener {
		void onCameraSizeChanged(float previewWidth, float previewHeight);
	}

	public final Context context;
	public final Listener listener;
	public Camera camera;

	public CameraController(Context context, Listener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * The picture size is the one at the position saved as CAMERA_IDX<cameraId>, in the order
	 * the settings screen lists them; the preview takes the largest supported size.
	 */
	public void open(int cameraId) throws Exception {
		// Releasing first means a second open, such as a camera switch, never holds two devices;
		// if Camera.open then throws, camera stays null.
		release();
		camera = Camera.open(cameraId);
		Camera.Parameters params = camera.getParameters();
		List<Camera.Size> sizes = params.getSupportedPictureSizes();
		Collections.sort(sizes, AppUtils.sizeComparator);
		int index = context.getSharedPreferences("env", Context.MODE_PRIVATE).getInt("CAMERA_IDX" + cameraId, 0);
		// A saved index outside the sorted list makes get throw, and open passes that on with the
		// camera already open.
		Camera.Size pictureSize = sizes.get(index);
		params.setPictureSize(pictureSize.width, pictureSize.height);
		List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
		Collections.sort(previewSizes, AppUtils.sizeComparator);
		// The preview takes the first size after the same sort, independent of the picture size
		// chosen above.
		Camera.Size previewSize = previewSizes.get(0);
		params.setPreviewSize(previewSize.width, previewSize.height);
		camera.setParameters(params);
		listener.onCameraSizeChanged(previewSize.width, previewSize.height);
	}

	public void release() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	public void resumePreview() throws Exception {
		if (camera == null) {
			throw new Exception(context.getString(R.string.camera_not_opened));
		}
		camera.startPreview();
	}

	public void zoomIn() {
		zoomBy(1);
	}

	public void zoomOut() {
		zoomBy(-1);
	}

	public final void zoomBy(int step) {
		if (camera == null) {
			return;
		}
		Camera.Parameters params = camera.getParameters();
		// Out-of-range results are dropped with no change: at zoom 0 a zoomOut computes -1 and
		// leaves the setting as it is.
		int zoom = params.getZoom() + step;
		if (params.isZoomSupported() && zoom >= 0 && zoom <= params.getMaxZoom()) {
			params.setZoom(zoom);
			camera.setParameters(params);
		}
	}

	/**
	 * Sets the flash on or off and returns true when the camera supports that mode.
	 */
	public boolean supportsFlash(boolean on) {
		if (camera == null) {
			return false;
		}
		Camera.Parameters params = camera.getParameters();
		String mode = on ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
		List<String> modes = params.getSupportedFlashModes();
		// getSupportedFlashModes gives null on a camera without flash; the mode is then left
		// unchanged and false is returned.
		if (modes == null || !modes.contains(mode)) {
			return false;
		}
		params.setFlashMode(mode);
		camera.setParameters(params);
		return true;
	}

	/**
	 * Puts the fix into the GPS fields, so the next picture carries it.
	 */
	public void setLocation(Location location) throws Exception {
		if (camera == null) {
			throw new Exception(context.getString(R.string.camera_not_opened));
		}
		Camera.Parameters params = camera.getParameters();
		params.setGpsLatitude(location.getLatitude());
		params.setGpsLongitude(location.getLongitude());
		params.setGpsAltitude(location.getAltitude());
		// Location time is in milliseconds and the GPS timestamp in seconds, so 1500 ms becomes 1.
		params.setGpsTimestamp(location.getTime() / 1000);
		params.setGpsProcessingMethod(location.getProvider());
		camera.setParameters(params);
	}
}
