/*
 * Closes the activity when the user declines the permission prompt; which button was pressed is
 * ignored.
 */
package app.common.dialog;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The permission dialog's Cancel: the app cannot work without the permissions, so it closes.
 */
public class PermissionCancelListener implements DialogInterface.OnClickListener {
	public final Activity activity;

	public PermissionCancelListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
