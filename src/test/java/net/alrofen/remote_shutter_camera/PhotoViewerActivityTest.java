/*
 * Robolectric tests of the full-screen photo viewer, started from a real gallery row tap so it
 * receives the intent the gallery builds. Each test writes three 640x480 JPEGs in red, green and
 * blue, opens the gallery, and builds the viewer from the intent the gallery started. Helpers
 * build touch events on a shared clock, draw pages into bitmaps to read colours, and confirm
 * deletes through the dialog. The tests cover paging, zoom, pan, fling, control visibility,
 * sharing, deletion with its result sent back to the gallery, and the case with no photos.
 */
package net.alrofen.remote_shutter_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.util.LabeledView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerActivityTest {
    String folder;
    GalleryActivity gallery;
    /**
     * Event clock for the synthetic touches. Each touch adds 50 ms, so double taps and fling speed
     * see realistic gaps. Tests that touch a page first set it from uptimeMillis.
     */
    long time;

    @Before
    public void setUp() throws Exception {
        // AsyncTask work runs inline on the calling thread, so decoded photos are ready once the
        // looper has been idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        folder = Apps.folder();
        Apps.jpeg(folder, "a.jpg", 640, 480, Color.RED);
        Apps.jpeg(folder, "b.jpg", 640, 480, Color.GREEN);
        Apps.jpeg(folder, "c.jpg", 640, 480, Color.BLUE);
        MainActivity main = Apps.launch().get();
        main.clickGallery(null);
        gallery = Apps.next(main, GalleryActivity.class).get();
    }

    /** The viewer as a tap on the gallery's row starts it. */
    PhotoViewerActivity open(int position) {
        // The click only records the started intent. The viewer is then built by hand from that
        // intent and set up.
        gallery.listView.performItemClick(null, position, position);
        Intent intent = shadowOf(gallery).getNextStartedActivityForResult().intent;
        PhotoViewerActivity activity = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
        // Lets posted layout and loading work run before the caller inspects the pages.
        Apps.idle();
        return activity;
    }

    static LabeledView page(PhotoViewerActivity activity) {
        // The adapter holds one LabeledView per photo, indexed the same way as the pager's items.
        return activity.adapter.photos.get(activity.viewPager.getCurrentItem());
    }

    /** The colour the page shows at (x, y). */
    static int pixel(View page, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bitmap));
        int color = bitmap.getPixel(x, y);
        // Integer division by 128 snaps each channel to 0 or 255, so JPEG noise near pure colours
        // still matches the Color constants. For example, a red of 250 gives 1 × 255 and a red of
        // 12 gives 0.
        return Color.rgb(Color.red(color) / 128 * 255, Color.green(color) / 128 * 255, Color.blue(color) / 128 * 255);
    }

    /** A touch event of one or two fingers at the given x, y pairs. */
    void touch(View view, int action, float... xy) {
        // Coordinates come as x, y pairs, so the pointer count is half the number of arguments.
        // Pointer ids are 0 and 1 in argument order.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += 50;
        // The down time equals the event time on every event. After the coordinates, metaState and
        // buttonState are 0, x and y precision are 1, and device, edge flags, source and flags are
        // 0.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    void doubleTap(View view, float x, float y) {
        // Each down and up is 50 ms apart, so the second down comes 50 ms after the first up,
        // within the platform's double-tap timing.
        for (int i = 0; i < 2; i++) {
            touch(view, MotionEvent.ACTION_DOWN, x, y);
            touch(view, MotionEvent.ACTION_UP, x, y);
        }
    }

    @Test
    public void opensOnTappedPhotoAndSwipesToOthers() {
        PhotoViewerActivity activity = open(1);
        LabeledView page = page(activity);
        assertEquals(new File(folder, "b.jpg").getAbsolutePath(), page.label);
        assertEquals(Color.GREEN, pixel(page, page.getWidth() / 2, page.getHeight() / 2));
        activity.viewPager.setCurrentItem(2);
        Apps.idle();
        page = page(activity);
        assertEquals(Color.BLUE, pixel(page, page.getWidth() / 2, page.getHeight() / 2));
    }

    @Test
    public void zoomPanFlingAndPagingAtTheEdges() {
        PhotoViewerActivity activity = open(0);
        LabeledView page = page(activity);
        time = SystemClock.uptimeMillis();
        float x = page.getWidth() / 2f, y = page.getHeight() / 2f;
        // At fit scale the page cannot scroll, so horizontal drags go to the pager.
        assertFalse(page.canScrollHorizontally(1));
        doubleTap(page, x, y);
        // A double tap zooms to three times the fit scale, which leaves room to pan in both
        // directions.
        assertEquals(page.fitScale * 3, page.scale, 0.01);
        assertTrue(page.canScrollHorizontally(1) && page.canScrollHorizontally(-1));

        // A drag far to the right shows the photo's left edge: there the pager pages.
        touch(page, MotionEvent.ACTION_DOWN, x, y);
        // The small move first crosses the touch slop. The 2000 px move then overshoots, and the
        // offset stops at 0, the photo's left edge.
        touch(page, MotionEvent.ACTION_MOVE, x + 50, y);
        touch(page, MotionEvent.ACTION_MOVE, x + 2000, y);
        touch(page, MotionEvent.ACTION_UP, x + 2000, y);
        // Adding 500 ms keeps the next down from pairing with this up as a double tap.
        time += 500;
        assertEquals(0, page.offsetX, 0.01);
        assertFalse(page.canScrollHorizontally(-1));
        // At this edge the pager's canScroll reports false for a positive dx and true for a
        // negative one, so rightward drags page and leftward drags pan.
        assertFalse(activity.viewPager.canScroll(page, false, 10, 1, 1));
        assertTrue(activity.viewPager.canScroll(page, false, -10, 1, 1));

        // A fast drag to the left flings on after the finger lifts.
        touch(page, MotionEvent.ACTION_DOWN, x, y);
        touch(page, MotionEvent.ACTION_MOVE, x - 20, y);
        touch(page, MotionEvent.ACTION_MOVE, x - 60, y);
        touch(page, MotionEvent.ACTION_UP, x - 60, y);
        // The offset at lift-off. After 500 ms of looper time it must have moved more than 10 px
        // further left, driven by the fling that continues after release.
        float lifted = page.offsetX;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(page.offsetX < lifted - 10);

        // A second double tap returns the page to fit scale.
        doubleTap(page, x, y);
        assertEquals(page.fitScale, page.scale, 0.01);
        // The 500 ms gap keeps the pinch's first down from counting as a third tap.
        time += 500;
        touch(page, MotionEvent.ACTION_DOWN, x - 100, y);
        // POINTER_DOWN for pointer index 1 is encoded by shifting the index into the action's
        // pointer bits. Each of the ten moves spreads the fingers 20 px further on each side,
        // taking them from 200 px apart to 600.
        touch(page, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 100, y, x + 100, y);
        for (int step = 1; step <= 10; step++) {
            touch(page, MotionEvent.ACTION_MOVE, x - 100 - 20 * step, y, x + 100 + 20 * step, y);
        }
        assertTrue(page.scale > page.fitScale * 2);
    }

    @Test
    public void tapTogglesControlsWhichHideWhilePaging() {
        PhotoViewerActivity activity = open(0);
        LabeledView page = page(activity);
        time = SystemClock.uptimeMillis();
        touch(page, MotionEvent.ACTION_DOWN, 10, 10);
        touch(page, MotionEvent.ACTION_UP, 10, 10);
        // A tap near the corner, then 400 ms of looper time so the pending single-tap handling can
        // run and show the controls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, activity.actionView.getVisibility());

        // Smooth paging hides the controls at once. After the looper runs, two computeScroll calls
        // finish the scroll, and the pager settles on item 1 and shows the controls again.
        activity.viewPager.setCurrentItem(1, true);
        assertEquals(View.INVISIBLE, activity.actionView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.viewPager.computeScroll();
        activity.viewPager.computeScroll();
        Apps.idle();
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.actionView.getVisibility());
        // Calling onClick directly on a page flips the visible controls back to hidden.
        activity.onClick(page);
        assertEquals(View.INVISIBLE, activity.actionView.getVisibility());
    }

    @Test
    public void shareSendsCurrentPhotoLink() {
        PhotoViewerActivity activity = open(2);
        activity.clickShare(null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.parse("file://" + new File(folder, "c.jpg").getAbsolutePath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    void confirmDelete(PhotoViewerActivity activity) {
        // Opens the delete dialog, presses its positive button, then idles so the posted delete
        // work and its toast complete.
        activity.clickDelete(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Apps.idle();
    }

    @Test
    public void deleteConfirmsRemovesAndClampsOrFails() {
        PhotoViewerActivity activity = open(2);
        // Deleting the last photo moves the current item from 2 to 1, the new last index.
        confirmDelete(activity);
        assertFalse(new File(folder, "c.jpg").exists());
        assertEquals(2, activity.adapter.getCount());
        assertEquals(1, activity.viewPager.getCurrentItem());
        Apps.toast(R.string.delete_done);

        // b.jpg, now the current photo, is removed outside the viewer, so the next delete fails
        // and both pages stay.
        new File(folder, "b.jpg").delete();
        confirmDelete(activity);
        Apps.toast(R.string.delete_failed);
        assertEquals(2, activity.adapter.getCount());

        // Back after any successful delete returns RESULT_OK, which makes the gallery rescan. A
        // viewer with no deletions returns RESULT_CANCELED.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        PhotoViewerActivity unchanged = open(0);
        unchanged.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());
    }

    @Test
    public void deletingTheOnlyPhotoClosesWithResultOk() {
        new File(folder, "b.jpg").delete();
        new File(folder, "c.jpg").delete();
        // The gallery rescans so that its next intent lists only a.jpg.
        gallery.loadPhotos();
        PhotoViewerActivity activity = open(0);
        confirmDelete(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void noPhotosToastsAndFinishes() {
        // Built without an intent, the viewer has no photo list, so it toasts and finishes.
        PhotoViewerActivity activity = Robolectric.buildActivity(PhotoViewerActivity.class).setup().get();
        Apps.toast(R.string.no_photo);
        assertTrue(activity.isFinishing());
    }
}
