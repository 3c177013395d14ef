/*
 * Test helpers that drive the app under Robolectric the way a user reaches each screen. They
 * launch from the launcher intent, follow each started intent to the next activity, and fake
 * cameras, JPEG files and key presses. The preferences file env holds the app's settings, so tests
 * read and seed it directly.
 */
package net.alrofen.remote_shutter_camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app's screens as the app itself joins them. */
final class Apps {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences env() {
        return app().getSharedPreferences("env", 0);
    }

    static void idle() {
        // Runs everything posted to the main looper so far, so posted work has happened before a
        // test checks its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher's start of the app, as on a fresh install (permissions not yet granted). */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws Exception {
        // Picasso starts from its own content provider, which Robolectric does not install by
        // itself, so it is registered here under that provider's authority.
        Robolectric.setupContentProvider(PicassoProvider.class, app().getPackageName() + ".com.squareup.picasso");
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The launcher activity comes from the manifest's launch intent rather than a fixed class,
        // so the test starts whatever the app declares.
        Class<MainActivity> main = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(main, intent).setup();
        idle();
        return controller;
    }

    /** Launches with every permission granted and returns the picture folder it set up. */
    static String folder() throws Exception {
        // Granting first lets the launch set up the picture folder, which the app stores under
        // folder_picture in env.
        shadowOf(app()).grantPermissions(MainActivity.permissions);
        launch();
        return env().getString("folder_picture", null);
    }

    /** Starts the activity that the previous screen asked for. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so each call moves on to the next one; an
        // intent for a different class fails with the intent in the message.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError(intent.toString());
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    static void toast(int text) {
        assertEquals(app().getString(text), ShadowToast.getTextOfLatestToast());
    }

    /** The class of the activity that the screen started last. */
    static String started(Activity from) {
        // Consumes that intent the same way next does.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** Back and front cameras, alternating. */
    static void cameras(int count) {
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Even ids face back and odd ids face front: cameras(3) gives 0 back, 1 front, 2 back.
            info.facing = i % 2 == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(i, info);
        }
    }

    /** A real JPEG of one colour. */
    static File jpeg(String folder, String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality is 90, and try-with-resources closes the stream before the file is returned.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The camera screen as the main screen's Camera button starts it, its surface ready. */
    static ActivityController<CameraActivity> camera(int cameras) throws Exception {
        cameras(cameras);
        MainActivity main = launch().get();
        main.clickCamera(null);
        ActivityController<CameraActivity> controller = next(main, CameraActivity.class);
        // A 640x480 surface change through the fake holder reaches CameraPreview.surfaceChanged,
        // and so the activity's Callback, as a real surface would.
        shadowOf(controller.get().preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
        return controller;
    }

    static void press(Activity activity, int code, boolean longPress) {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        // The long press reuses the down event and is called directly, without waiting out a hold
        // time; the up event comes last either way.
        activity.onKeyDown(code, event);
        if (longPress) {
            activity.onKeyLongPress(code, event);
        }
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }
}
