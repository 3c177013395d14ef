/*
 * Listens on one camera's resolution spinner and writes the picked position through
 * SettingsActivity.saveCameraIndex, keyed by the camera index given at construction.
 */
package core.app.ui;

import android.view.View;
import android.widget.AdapterView;

import net.alrofen.remote_shutter_camera.SettingsActivity;

/**
 * Saves the resolution the user picks for one camera. A selection made by the code itself is
 * marked by the spinner's tag 1, which is cleared and saves nothing.
 */
public class ResolutionSelectionListener implements AdapterView.OnItemSelectedListener {
	public final SettingsActivity activity;
	public final int cameraIndex;

	public ResolutionSelectionListener(SettingsActivity activity, int cameraIndex) {
		this.activity = activity;
		this.cameraIndex = cameraIndex;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Calling equals on Integer.valueOf(1) keeps a null or non-Integer tag from throwing;
		// clearing the tag lets the next pick by the user save normally.
		if (Integer.valueOf(1).equals(parent.getTag())) {
			parent.setTag(null);
		} else {
			SettingsActivity.saveCameraIndex(activity, cameraIndex, position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
