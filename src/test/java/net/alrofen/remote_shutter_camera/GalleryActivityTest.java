/*
 * Robolectric tests of the gallery screen, reached the way a user reaches it: launch the main
 * activity, press Gallery, then take the GalleryActivity that the click started. Photos are
 * written into the folder from Apps.folder before the screen opens, so the list shows what was on
 * disk at that moment. A text file placed among the photos checks that only JPEGs are listed. The
 * tests then drive rows by click and long press, answer the delete dialog and feed viewer results
 * back, checking the adapter, the started intents and the toasts. Native graphics mode lets the
 * thumbnail test read real pixel colours.
 */
package net.alrofen.remote_shutter_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {

    /** The gallery as the main screen's Gallery button starts it. */
    static GalleryActivity open() throws Exception {
        MainActivity main = Apps.launch().get();
        // The clicked view is passed as null, so the click handler must not read its argument.
        main.clickGallery(null);
        return Apps.next(main, GalleryActivity.class).get();
    }

    /**
     * The three JPEGs are written out of name order, with different sizes and colours, plus a text
     * file, so sorting, the size column and the JPEG filter each have something to catch. b.jpg is
     * the red 64x48 photo.
     */
    static GalleryActivity withPhotos(String folder) throws Exception {
        Apps.jpeg(folder, "b.jpg", 64, 48, Color.RED);
        Apps.jpeg(folder, "a.jpg", 32, 32, Color.GREEN);
        Apps.jpeg(folder, "c.jpg", 16, 16, Color.BLUE);
        new FileWriter(new File(folder, "notes.txt")).append("not a photo").close();
        return open();
    }

    /**
     * Looks up a row's view by id and returns its text as a plain String. The cast throws
     * ClassCastException if the id names a view that is not a TextView.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsJpegsByNameWithSizeAndThumbnail() throws Exception {
        String folder = Apps.folder();
        GalleryActivity activity = withPhotos(folder);
        ListView list = activity.listView;
        // After sorting, child 1 is b.jpg. Right after opening, its icon still shows the colour
        // checked next, because the thumbnail has not arrived yet.
        ImageView icon = list.getChildAt(1).findViewById(R.id.file_icon);
        assertEquals(0xFF9E9E9E, center(icon));
        // The text file is not counted, so three JPEGs give three rows.
        assertEquals(3, list.getAdapter().getCount());
        String[] names = { "a.jpg", "b.jpg", "c.jpg" };
        for (int i = 0; i < names.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], text(row, R.id.file_name));
            // The size column is the file's byte length as a decimal string, compared with what
            // File reports for the same path.
            assertEquals(String.valueOf(new File(folder, names[i]).length()), text(row, R.id.file_size));
        }

        // This polls up to 100 times, at most about 5 s. Each pass sleeps the real thread so work
        // done off the main thread can finish, then idles the looper 50 ms so its posted result
        // runs.
        for (int wait = 0; wait < 100 && center(icon) == 0xFF9E9E9E; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The drawable reports a width of 256 although the source photo is only 64 pixels wide.
        assertEquals(256, icon.getDrawable().getIntrinsicWidth());
        int pixel = center(icon);
        // JPEG is lossy, so the red centre is checked against thresholds rather than for exact
        // equality.
        assertTrue(Color.red(pixel) > 0xE0 && Color.green(pixel) < 0x20 && Color.blue(pixel) < 0x20);
    }

    /**
     * Samples the middle pixel of the icon's bitmap. It throws ClassCastException if the drawable
     * is not a BitmapDrawable.
     */
    static int center(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void emptyFolderOrNoFolderShowsEmptyView() throws Exception {
        // First case: the folder exists but holds no photos.
        Apps.folder();
        assertEquals(View.VISIBLE, open().findViewById(R.id.empty_view).getVisibility());
        // Second case: the folder key is removed and permissions are denied, so there is no folder
        // at all. The list is empty and the ad banner is GONE as well.
        Apps.env().edit().remove("folder_picture").commit();
        shadowOf(Apps.app()).denyPermissions(MainActivity.permissions);
        GalleryActivity activity = open();
        assertEquals(0, activity.listView.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, activity.adView.getVisibility());
    }

    @Test
    public void tapOpensViewerWithAllPathsAndPosition() throws Exception {
        String folder = Apps.folder();
        GalleryActivity activity = withPhotos(folder);
        // Position 2 is c.jpg. The intent carries every sorted path plus the tapped index, so the
        // viewer can page to the other photos.
        activity.listView.performItemClick(null, 2, 2);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PhotoViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(new File(folder, "a.jpg").getAbsolutePath(), intent.getStringArrayListExtra("photos").get(0));
        assertEquals(3, intent.getStringArrayListExtra("photos").size());
        assertEquals(2, intent.getIntExtra("pos", -1));
    }

    @Test
    public void longPressDeletesAfterConfirmationOrToastsFailure() throws Exception {
        String folder = Apps.folder();
        GalleryActivity activity = withPhotos(folder);
        // Child 0 is a.jpg, the first name in sort order.
        activity.listView.getChildAt(0).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.delete_note), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Apps.idle();
        assertFalse(new File(folder, "a.jpg").exists());
        // After the deletion the rows shift up, and b.jpg becomes item 0.
        assertEquals("b.jpg", activity.adapter.getItem(0).name);
        Apps.toast(R.string.delete_done);

        // b.jpg is deleted outside the gallery, so the next confirmed delete fails. The adapter
        // keeps both b.jpg and c.jpg, and the count stays 2.
        new File(folder, "b.jpg").delete();
        activity.listView.getChildAt(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Apps.idle();
        Apps.toast(R.string.delete_failed);
        assertEquals(2, activity.adapter.getCount());
    }

    @Test
    public void viewerResultOkReloadsFromDisk() throws Exception {
        String folder = Apps.folder();
        GalleryActivity activity = withPhotos(folder);
        activity.listView.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The file is removed while the viewer is open, so only a fresh scan can notice it. A
        // cancelled result keeps three rows, and RESULT_OK rescans and shows two.
        new File(folder, "a.jpg").delete();
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, activity.adapter.getCount());
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(2, activity.adapter.getCount());
    }
}
