/*
 * Drives CameraActivity under Robolectric with the fake camera from Apps. It covers opening with
 * the saved size, tap-to-focus with sound and vibration, taking and saving pictures, flash, camera
 * switching, zoom buttons, key and volume mappings, and location tags. Every test starts with
 * permissions granted and the picture folder set by Apps.folder.
 */
package net.alrofen.remote_shutter_camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    String folder;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run inline on the calling thread, so a picture's saving has finished when
        // clickTakePicture returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The focus sound's resource gets fake media info, 100 ms long, so the shadow MediaPlayer
        // can load and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + Apps.app().getPackageName() + "/" + R.raw.focus), new ShadowMediaPlayer.MediaInfo(100, 0));
        folder = Apps.folder();
    }

    static int scans() {
        int count = 0;
        for (Intent intent : shadowOf(Apps.app()).getBroadcastIntents()) {
            // Counts only media-scanner broadcasts, one per saved picture as the shutter test
            // shows.
            count += Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void noFolderToastsAndFinishes() throws Exception {
        // With permissions denied and env cleared, no folder_picture exists when the camera screen
        // starts.
        shadowOf(Apps.app()).denyPermissions(MainActivity.permissions);
        Apps.env().edit().clear().commit();
        MainActivity main = Apps.launch().get();
        main.clickCamera(null);
        CameraActivity activity = Apps.next(main, CameraActivity.class).get();
        Apps.toast(R.string.init_error);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewOpensWithSavedSizeFitsScreenAndStarts() throws Exception {
        // Position 1 of the sorted picture sizes; with the fake camera's sizes that is 640x480.
        Apps.env().edit().putInt("CAMERA_IDX0", 1).commit();
        CameraActivity activity = Apps.camera(1).get();
        Camera camera = activity.cameraController.camera;
        assertEquals(640, shadowOf(camera.getParameters()).getPictureWidth());
        assertEquals(480, shadowOf(camera.getParameters()).getPictureHeight());
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, activity.preview.getLayoutParams().width);
        // The preview is laid out at full screen width and three quarters of that in height, e.g.
        // 360 for a width of 480.
        assertEquals(width * 3 / 4, activity.preview.getLayoutParams().height);
        assertTrue(shadowOf(camera).isPreviewing());
        // Preview frames go to this view's own holder.
        assertEquals(activity.preview.getHolder(), shadowOf(camera).getPreviewDisplay());
    }

    @Test
    public void tapFocusesWithVibrationAndSoundAndBusyMeanwhile() throws Exception {
        // Turns on the focus sound, so a successful focus plays focusPlayer.
        Apps.env().edit().putBoolean("CAMERA_SOUND", true).commit();
        CameraActivity activity = Apps.camera(1).get();
        Camera camera = activity.cameraController.camera;
        activity.preview.performClick();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertTrue(activity.isBusy());
        // A second tap while a focus is pending is refused with the busy toast instead of starting
        // a new request.
        activity.preview.performClick();
        Apps.toast(R.string.busy);

        // The fake camera reports focus only when the test invokes the callback; success clears
        // busy, plays the sound and vibrates with the success pattern.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertFalse(activity.isBusy());
        assertTrue(activity.focusPlayer.isPlaying());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(activity.focusSuccessVibration, shadowOf(vibrator).getPattern());
        activity.preview.performClick();
        // A failed focus vibrates with the other pattern.
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        assertArrayEquals(activity.focusFailVibration, shadowOf(vibrator).getPattern());
    }

    @Test
    public void shutterSavesPictureAndTellsMediaScanner() throws Exception {
        CameraActivity activity = Apps.camera(1).get();
        activity.clickTakePicture(null);
        File[] files = new File(folder).listFiles();
        assertEquals(1, files.length);
        // The name pattern is four digits, two dash-separated number groups, a space, four more
        // dash-separated groups, then .jpg.
        assertTrue(files[0].getName().matches("\\d{4}(-\\d+){2} \\d+(-\\d+){3}\\.jpg"));
        Intent scan = shadowOf(Apps.app()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // The scan broadcast carries the saved file's URI.
        assertEquals(Uri.fromFile(files[0]), scan.getData());
        assertFalse(activity.isBusy());

        // A folder that does not exist makes the write fail; idling lets the error toast show, and
        // busy must still be cleared afterwards.
        activity.folder = folder + "missing/";
        activity.clickTakePicture(null);
        Apps.idle();
        Apps.toast(R.string.can_not_create_file);
        assertFalse(activity.isBusy());
    }

    @Test
    public void flashTogglesIsKeptAndHidesWithoutFlash() throws Exception {
        ActivityController<CameraActivity> controller = Apps.camera(1);
        CameraActivity activity = controller.get();
        activity.clickFlash(null);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, activity.cameraController.camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flash_on, shadowOf(activity.flashButton.getDrawable()).getCreatedFromResId());
        // flashOn survives a pause and resume of the activity.
        controller.pause().resume();
        assertTrue(activity.flashOn);

        Camera.Parameters params = activity.cameraController.camera.getParameters();
        // With no supported flash modes, the next toggle gets false from supportsFlash and the
        // button is hidden.
        shadowOf(params).setSupportedFlashModes();
        activity.clickFlash(null);
        assertEquals(View.INVISIBLE, activity.flashButton.getVisibility());
    }

    @Test
    public void switchCameraNeedsTwoAndCycles() throws Exception {
        // With no camera the switch is refused with one message and with one camera with another;
        // only two cameras start the cycle.
        CameraActivity none = Apps.camera(0).get();
        none.clickSwitchCamera(null);
        Apps.toast(R.string.no_camera);
        CameraActivity one = Apps.camera(1).get();
        one.clickSwitchCamera(null);
        Apps.toast(R.string.no_more_camera);

        CameraActivity two = Apps.camera(2).get();
        two.clickSwitchCamera(null);
        // The toast counts cameras from 1 while ids start at 0, so switching to id 1 reads as
        // camera 2.
        assertEquals(two.getString(R.string.switch_to_camera, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        two.clickSwitchCamera(null);
        // A second switch wraps back to id 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void zoomStepsOnTapAndRepeatsWhileHeld() throws Exception {
        CameraActivity activity = Apps.camera(1).get();
        Camera camera = activity.cameraController.camera;
        Camera.Parameters params = camera.getParameters();
        // Raw parameter strings make the fake camera report zoom support with a maximum of 3.
        params.set("zoom-supported", "true");
        params.set("max-zoom", "3");
        camera.setParameters(params);
        activity.clickZoomIn(null);
        assertEquals(1, camera.getParameters().getZoom());
        activity.clickZoomOut(null);
        // The second zoom out would reach -1, which zoomBy drops, so zoom stays at 0.
        activity.clickZoomOut(null);
        assertEquals(0, camera.getParameters().getZoom());

        View zoomIn = activity.findViewById(R.id.zoom_in);
        long now = SystemClock.uptimeMillis();
        zoomIn.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Holding the button for 250 ms repeats the step at least twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        int held = camera.getParameters().getZoom();
        assertTrue(held >= 2);
        zoomIn.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The release is also the button's click: one last step, then no more.
        assertEquals(held + 1, camera.getParameters().getZoom());
    }

    @Test
    public void keysAndVolumeBroadcastsActByTheMapping() throws Exception {
        ActivityController<CameraActivity> controller = Apps.camera(1);
        CameraActivity activity = controller.get();
        Camera camera = activity.cameraController.camera;
        // By default a short VOLUME_UP takes a picture, seen as one scan broadcast, and a long one
        // requests focus.
        Apps.press(activity, KeyEvent.KEYCODE_VOLUME_UP, false);
        assertEquals(1, scans());
        Apps.press(activity, KeyEvent.KEYCODE_VOLUME_UP, true);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // Completing the focus clears busy so the next key is acted on.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        Apps.press(activity, KeyEvent.KEYCODE_A, false);
        assertEquals(activity.getString(R.string.unknown_button) + KeyEvent.KEYCODE_A, ShadowToast.getTextOfLatestToast());

        // A system volume change from 3 down to 2 also takes a picture, which raises the scans to
        // 2.
        Intent volume = new Intent("android.media.VOLUME_CHANGED_ACTION");
        Apps.app().sendBroadcast(volume.putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 3)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 2));
        Apps.idle();
        assertEquals(2, scans());

        Keys keys = Keys.loadDefault();
        keys.switchCamera.add(KeyEvent.KEYCODE_A);
        Keys.save(activity, keys);
        // The new mapping is saved and then read after a pause and resume; with one camera, A now
        // gives the no-more-camera toast.
        controller.pause().resume();
        Apps.press(activity, KeyEvent.KEYCODE_A, false);
        Apps.toast(R.string.no_more_camera);
    }

    @Test
    public void locationTagsFromLastFixAndUpdatesUntilAFailure() throws Exception {
        Apps.env().edit().putBoolean("SAVE_LOCATION", true).commit();
        LocationManager manager = (LocationManager) Apps.app().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(manager);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(-3.25);
        shadow.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        CameraActivity activity = Apps.camera(1).get();
        // The last known network fix is written into the camera's GPS tags when the screen opens.
        assertEquals("12.5", activity.cameraController.camera.getParameters().get("gps-latitude"));

        fix.setLatitude(40);
        // A new fix from the location manager updates the tags.
        shadow.simulateLocation(fix);
        Apps.idle();
        assertEquals("40.0", activity.cameraController.camera.getParameters().get("gps-latitude"));

        // Without a camera setLocation throws; the activity then shows a toast and stops listening
        // for location updates.
        activity.cameraController.camera = null;
        activity.onLocationChanged(fix);
        Apps.toast(R.string.can_not_add_location_tag);
        assertTrue(shadow.getLocationUpdateListeners().isEmpty());
    }
}
