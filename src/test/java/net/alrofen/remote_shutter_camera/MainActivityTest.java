/*
 * Robolectric tests of the launcher screen. They cover its buttons, the permission dialog and what
 * follows each answer, the picture folder, and the screens, share chooser and store page the
 * buttons start. Permission state is set through the shadow application's grant and deny calls and
 * through the activity's result callbacks, so each test sets it before launching or before
 * delivering a result. Shared preference keys such as folder_picture show whether folder setup
 * ran. The help test changes the default locale, so the original is captured per instance and
 * restored after every test.
 */
package net.alrofen.remote_shutter_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so this holds the locale as it was before that
     * test ran.
     */
    final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void launcherStartsMainScreenWithItsButtons() throws Exception {
        MainActivity activity = Apps.launch().get();
        // The buttons are found as siblings of the logo inside its LinearLayout parent. Children
        // that are not Buttons are skipped, and the order follows the layout.
        LinearLayout root = (LinearLayout) activity.findViewById(R.id.logo).getParent();
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof Button) {
                words.append(((Button) root.getChildAt(i)).getText()).append(',');
            }
        }
        // The trailing comma comes from appending one after every label, the last included.
        assertEquals("Camera,Gallery,Settings,Share,Help,More apps,", words.toString());
    }

    @Test
    public void permissionDialogRequestsGrantsOrSendsToSettings() throws Exception {
        MainActivity activity = Apps.launch().get();
        // On a fresh launch the dialog is already showing and cannot be cancelled, and no folder
        // has been recorded yet.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(Apps.env().getString("folder_picture", null));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Apps.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 101 and asks for all four permissions in one call.
        assertEquals(101, request.requestCode);
        assertEquals(4, request.requestedPermissions.length);

        // Denied: toast and the app's details page, which comes back with 102.
        activity.onRequestPermissionsResult(101, MainActivity.permissions, new int[] { -1, -1, -1, -1 });
        Apps.toast(R.string.permission_required);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(102, settings.requestCode);
        // Coming back from the settings page with permissions still denied shows a new dialog
        // rather than the first one.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Granted from the settings page: the folder is set up.
        shadowOf(Apps.app()).grantPermissions(MainActivity.permissions);
        // The result is RESULT_CANCELED again, but the permissions are now granted. The permission
        // state, not the result code, decides whether the folder is set up.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(Apps.env().getString("folder_picture", null));
    }

    @Test
    public void permissionGrantedByRequestSetsUpFolderAndCancelFinishes() throws Exception {
        MainActivity activity = Apps.launch().get();
        shadowOf(Apps.app()).grantPermissions(MainActivity.permissions);
        // Only the first entry names PERMISSION_GRANTED, but the literal 0 in the others is the
        // same value, so all four count as granted.
        int[] granted = { PackageManager.PERMISSION_GRANTED, 0, 0, 0 };
        activity.onRequestPermissionsResult(101, MainActivity.permissions, granted);
        assertNotNull(Apps.env().getString("folder_picture", null));

        // With permissions denied again, a second launch shows the dialog, and its negative button
        // finishes that activity.
        shadowOf(Apps.app()).denyPermissions(MainActivity.permissions);
        MainActivity second = Apps.launch().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Apps.idle();
        assertTrue(second.isFinishing());
    }

    @Test
    public void pictureFolderIsCreatedAndRecorded() throws Exception {
        String folder = Apps.folder();
        // The expected path sits under external storage and ends with a slash, and the directory
        // must already exist on disk.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/RemoteShutterCamera/Picture/", folder);
        assertTrue(new File(folder).isDirectory());
    }

    @Test
    public void directCameraOpensCameraAtLaunch() throws Exception {
        // With DIRECT_CAMERA set and permissions granted, the launch moves on to the camera
        // without any button press.
        Apps.env().edit().putBoolean("DIRECT_CAMERA", true).commit();
        shadowOf(Apps.app()).grantPermissions(MainActivity.permissions);
        MainActivity activity = Apps.launch().get();
        assertEquals(CameraActivity.class.getName(),
                Apps.started(activity));
    }

    @Test
    public void buttonsStartTheirScreensShareAndStore() throws Exception {
        Apps.folder();
        MainActivity activity = Apps.launch().get();
        activity.clickCamera(null);
        assertEquals(CameraActivity.class.getName(), Apps.started(activity));
        activity.clickGallery(null);
        assertEquals(GalleryActivity.class.getName(), Apps.started(activity));
        activity.clickSettings(null);
        assertEquals(SettingsActivity.class.getName(), Apps.started(activity));

        activity.clickSharing(null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the real share intent in EXTRA_INTENT, so its type and text are read
        // from the inner intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.sharing_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.sharing), share.getStringExtra(Intent.EXTRA_TEXT));

        activity.clickMore(null);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the start of the store address is checked, not the full link.
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/developer"));
    }

    @Test
    public void helpPicksThePageByLanguageFromAssets() throws Exception {
        Apps.folder();
        MainActivity activity = Apps.launch().get();
        Locale[] locales = { Locale.US, Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE };
        String[] pages = { "help.html", "help_cn.html", "help_cn_tw.html" };
        // Each pass sets the default locale before tapping Help. US maps to help.html, simplified
        // Chinese to help_cn.html and traditional Chinese to help_cn_tw.html. Each asset must open
        // and start with a non-zero byte.
        for (int i = 0; i < pages.length; i++) {
            Locale.setDefault(locales[i]);
            activity.clickHelp(null);
            HelpActivity help = Apps.next(activity, HelpActivity.class).get();
            assertEquals("file:///android_asset/" + pages[i],
                    shadowOf((android.webkit.WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
            assertTrue(Apps.app().getAssets().open(pages[i]).read() > 0);
        }

        // Started bare, without the intent from the main screen, the help screen is expected to
        // show this toast instead of a page.
        Robolectric.buildActivity(HelpActivity.class).setup();
        assertEquals("No Help Content Found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedAdLoadHidesTheBanner() throws Exception {
        Apps.folder();
        MainActivity activity = Apps.launch().get();
        // The failed ad load leaves the banner INVISIBLE, unlike the GONE the gallery uses when it
        // has no folder.
        assertEquals(View.INVISIBLE, activity.adView.getVisibility());
    }
}
