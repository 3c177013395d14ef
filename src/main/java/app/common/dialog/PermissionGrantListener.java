/*
 * Hands MainActivity.permissions to the system permission request when the user accepts the app's
 * own explanation dialog. The answer comes back to the activity, not to this listener.
 */
package app.common.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import net.alrofen.remote_shutter_camera.MainActivity;

/**
 * The permission dialog's OK: asks for every permission the app needs, answered in
 * onRequestPermissionsResult under request 101.
 */
public class PermissionGrantListener implements DialogInterface.OnClickListener {
	public final Activity activity;

	public PermissionGrantListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ActivityCompat.requestPermissions(activity, MainActivity.permissions, 101);
	}
}
