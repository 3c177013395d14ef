/*
 * Checks the key-mapping screen end to end: the default list it shows, adding a short and a long
 * press to actions, removing a key, and resetting. Each change is then tested where it matters,
 * either by opening the camera screen and pressing the keys there or by reopening the mapping
 * screen to see what was saved.
 */
package net.alrofen.remote_shutter_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ButtonSettingsActivityTest {
    /**
     * The shown() text of the default mapping: each action title, its key names and an Add key
     * entry, each followed by a comma.
     */
    static final String DEFAULTS = "Shutter,VOLUME_UP,VOLUME_DOWN,HEADSETHOOK,MEDIA_NEXT,MEDIA_PREVIOUS,MEDIA_PLAY,"
            + "KEY:500,KEY:501,Add key,Focus,LONG_PRESS_VOLUME_UP,LONG_PRESS_VOLUME_DOWN,LONG_PRESS_HEADSETHOOK,"
            + "LONG_PRESS_MEDIA_NEXT,LONG_PRESS_MEDIA_PREVIOUS,Add key,Switch camera,Add key,Zoom in,Add key,Zoom out,Add key,";

    /** The key mapping as the settings screen's Key mapping button starts it. */
    static ButtonSettingsActivity open() throws Exception {
        // The first launch grants permissions and prepares the folder; the second launch is the
        // one whose Settings button is pressed.
        Apps.folder();
        MainActivity main = Apps.launch().get();
        main.clickSettings(null);
        SettingsActivity settings = Apps.next(main, SettingsActivity.class).get();
        settings.clickKeyMapping(null);
        return Apps.next(settings, ButtonSettingsActivity.class).get();
    }

    static String shown(ButtonSettingsActivity activity) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < activity.actionList.getChildCount(); i++) {
            // Buttons are TextViews too, so every child's text is read, titles and keys alike.
            text.append(((TextView) activity.actionList.getChildAt(i)).getText()).append(',');
        }
        return text.toString();
    }

    /** The button showing that text, the n-th one when several do. */
    static View button(ButtonSettingsActivity activity, String text, int n) {
        for (int i = 0; i < activity.actionList.getChildCount(); i++) {
            View view = activity.actionList.getChildAt(i);
            // n counts down only on matching texts, since && skips the decrement otherwise; n 3 on
            // Add key picks the fourth one, that of Zoom in.
            if (((TextView) view).getText().toString().equals(text) && n-- == 0) {
                return view;
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void showsDefaultKeysByName() throws Exception {
        assertEquals(DEFAULTS, shown(open()));
    }

    @Test
    public void assignedKeysAreSavedShownAndUsedByCamera() throws Exception {
        ButtonSettingsActivity activity = open();
        // Index 1 is Focus's Add, and CAMERA is the short press it receives.
        button(activity, "Add key", 1).performClick();
        Apps.press(activity, KeyEvent.KEYCODE_CAMERA, false);
        button(activity, "Add key", 3).performClick();
        // A long VOLUME_UP added to Zoom in moves it out of Focus, as the second assertion checks.
        Apps.press(activity, KeyEvent.KEYCODE_VOLUME_UP, true);
        Apps.toast(R.string.saved);
        assertTrue(shown(activity).contains("LONG_PRESS_MEDIA_PREVIOUS,CAMERA,Add key,Switch camera,Add key,Zoom in,LONG_PRESS_VOLUME_UP,"));
        assertFalse(shown(activity).contains("Focus,LONG_PRESS_VOLUME_UP"));

        CameraActivity camera = Apps.camera(1).get();
        Camera device = camera.cameraController.camera;
        // In the camera a long VOLUME_UP no longer focuses, while CAMERA now does.
        Apps.press(camera, KeyEvent.KEYCODE_VOLUME_UP, true);
        assertFalse(shadowOf(device).hasRequestedAutoFocus());
        Apps.press(camera, KeyEvent.KEYCODE_CAMERA, false);
        assertTrue(shadowOf(device).hasRequestedAutoFocus());
    }

    @Test
    public void removedKeyNoLongerActsInCamera() throws Exception {
        ButtonSettingsActivity activity = open();
        button(activity, "VOLUME_UP", 0).performClick();
        assertTrue(shown(activity).startsWith("Shutter,VOLUME_DOWN,"));
        CameraActivity camera = Apps.camera(1).get();
        Apps.press(camera, KeyEvent.KEYCODE_VOLUME_UP, false);
        // An unmapped key shows the unknown-button text followed by its code.
        assertEquals(camera.getString(R.string.unknown_button) + KeyEvent.KEYCODE_VOLUME_UP, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetRestoresAndSavesDefaults() throws Exception {
        ButtonSettingsActivity activity = open();
        button(activity, "KEY:500", 0).performClick();
        activity.clickReset(null);
        assertEquals(DEFAULTS, shown(activity));
        // Reopening launches the app again and reads the mapping from storage, so this shows the
        // reset was saved and not just displayed.
        assertEquals(DEFAULTS, shown(open()));
    }
}
