/*
 * Launches the app from its launcher entry and prints the main screen's view tree, plus any dialog
 * still showing, to standard output. It asserts nothing, so it fails only if launching or printing
 * throws.
 */
package net.alrofen.remote_shutter_camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric, the host here, from the manifest's launcher entry, as Android's launcher
 * does on a fresh install, and prints the first screen and its dialog: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        MainActivity activity = Apps.launch().get();
        System.out.println("Started " + activity.getTitle() + " (" + activity.getLocalClassName() + ")");
        print(activity.getWindow().getDecorView(), "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog may have been shown at all, so a null or hidden dialog is skipped.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                    + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
    }

    /**
     * Walks the tree depth first and prints one line per view, indented two spaces per level. A
     * TextView's text is shown in quotes.
     */
    static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Visible views get no suffix. Gone and invisible views are marked so hidden parts of the
        // layout stand out.
        String state = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
        System.out.println(indent + view.getClass().getSimpleName() + text + state);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
