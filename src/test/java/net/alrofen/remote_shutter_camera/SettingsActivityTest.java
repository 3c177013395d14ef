/*
 * Robolectric tests of the settings screen, opened from the main screen's Settings button. They
 * check the folder path line, the four option check boxes that save on each click, the resolution
 * row and spinner for each camera, a camera that cannot be opened, and the Default button. Camera
 * count and preference values are set through Apps and shared preferences before the screen opens.
 * Some outcomes are confirmed afterward by opening the camera screen or launching the main screen.
 */
package net.alrofen.remote_shutter_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** The settings as the main screen's Settings button starts it. */
    static SettingsActivity open() throws Exception {
        MainActivity main = Apps.launch().get();
        main.clickSettings(null);
        return Apps.next(main, SettingsActivity.class).get();
    }

    static String path(SettingsActivity activity) {
        return ((TextView) activity.findViewById(R.id.path_view)).getText().toString();
    }

    @Test
    public void showsFolderPathOrNotAvailable() throws Exception {
        // With no folder recorded yet, the path reads n/a. After Apps.folder, a newly opened
        // screen shows exactly the path it returned.
        assertEquals("n/a", path(open()));
        assertEquals(Apps.folder(), path(open()));
    }

    @Test
    public void checkBoxesSaveAtOnceAndScreensActOnThem() throws Exception {
        Apps.folder();
        SettingsActivity activity = open();
        int[] boxes = { R.id.direct_camera, R.id.save_location, R.id.camera_sound, R.id.camera_vibrate };
        String[] keys = { "DIRECT_CAMERA", "SAVE_LOCATION", "CAMERA_SOUND", "CAMERA_VIBRATE" };
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = activity.findViewById(boxes[i]);
            box.performClick();
            // The lookup default is the opposite of the box's state, so a missing key fails the
            // check just as a wrong value would.
            assertEquals(box.isChecked(), Apps.env().getBoolean(keys[i], !box.isChecked()));
            Apps.toast(R.string.saved);
        }
        // With every box flipped, the new saveLocation setting reaches a camera screen opened
        // afterward, and DIRECT_CAMERA sends a fresh launch straight to the camera.
        assertTrue(Apps.camera(1).get().saveLocation);
        assertEquals(CameraActivity.class.getName(),
                Apps.started(Apps.launch().get()));
    }

    @Test
    public void resolutionRowPerCameraSavesOnlyUserChoices() throws Exception {
        Apps.folder();
        Apps.cameras(2);
        // Only camera 1 has a stored choice, index 2. Camera 0 has none.
        Apps.env().edit().putInt("CAMERA_IDX1", 2).commit();
        SettingsActivity activity = open();
        LinearLayout rows = activity.findViewById(R.id.more_camera_view);
        assertEquals(2, rows.getChildCount());
        assertEquals("1" + activity.getString(R.string.back_camera),
                ((TextView) rows.getChildAt(0).findViewById(R.id.camera_name)).getText());
        assertEquals("2" + activity.getString(R.string.front_camera),
                ((TextView) rows.getChildAt(1).findViewById(R.id.camera_name)).getText());
        Spinner second = activity.spinners.get(1);
        // The list starts at 800 x 600, and the stored index 2 selects 320 x 240. Filling the rows
        // writes nothing, so CAMERA_IDX0 stays absent.
        assertEquals("800 x 600", second.getAdapter().getItem(0));
        assertEquals("320 x 240", second.getSelectedItem());
        assertEquals(2, Apps.env().getInt("CAMERA_IDX1", -1));
        assertEquals(-1, Apps.env().getInt("CAMERA_IDX0", -1));

        // A user selection saves its index, 1. A camera screen opened for camera 0 then sets a
        // 640-wide picture size.
        activity.spinners.get(0).setSelection(1);
        Apps.idle();
        assertEquals(1, Apps.env().getInt("CAMERA_IDX0", -1));
        CameraActivity camera = Apps.camera(0).get();
        assertEquals(640, shadowOf(camera.cameraController.camera.getParameters()).getPictureWidth());
    }

    /**
     * Replaces Camera.open so that every open throws. The settings row for that camera then gets a
     * spinner with no adapter.
     */
    @Implements(android.hardware.Camera.class)
    public static class HeldCamera extends ShadowCamera {
        @Implementation
        protected static android.hardware.Camera open(int id) {
            throw new RuntimeException("held");
        }
    }

    @Test
    @Config(shadows = HeldCamera.class)
    public void cameraHeldElsewhereGetsEmptyRow() throws Exception {
        Apps.cameras(1);
        assertEquals(null, open().spinners.get(0).getAdapter());
    }

    @Test
    public void defaultResetsFolderOptionsAndResolutions() throws Exception {
        Apps.folder();
        Apps.cameras(1);
        // Preferences are cleared and given non-default values so the reset has something to
        // change.
        Apps.env().edit().clear().putBoolean("SAVE_LOCATION", true).putBoolean("CAMERA_VIBRATE", false)
                .putInt("CAMERA_IDX0", 2).commit();
        SettingsActivity activity = open();
        // Default restores the folder path, turns SAVE_LOCATION off and CAMERA_VIBRATE on, writes
        // index 0 for the resolution rather than removing the key, and moves the spinner to match.
        activity.clickDefault(null);
        assertTrue(Apps.env().getString("folder_picture", "").endsWith("/RemoteShutterCamera/Picture/"));
        assertEquals(false, Apps.env().getBoolean("SAVE_LOCATION", true));
        assertEquals(true, Apps.env().getBoolean("CAMERA_VIBRATE", false));
        assertEquals(0, Apps.env().getInt("CAMERA_IDX0", -1));
        assertEquals(0, activity.spinners.get(0).getSelectedItemPosition());
        Apps.toast(R.string.saved);
    }
}
