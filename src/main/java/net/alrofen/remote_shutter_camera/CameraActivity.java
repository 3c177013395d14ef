/*
 * Runs a full-screen camera screen that takes photos from on-screen buttons, hardware keys and
 * volume-change broadcasts. Key and volume events become integer codes for handleButton, which
 * looks up an action in Keys and then focuses, shoots, switches camera or zooms. Focus and capture
 * share a busy flag: markBusy sets it before the camera call, and the camera callback or the
 * failure path clears it. While the flag is set, the handler blinks a busy icon and new focus or
 * capture requests are refused. JPEG data is written on a background task into the configured
 * folder and then announced to the media scanner. The camera, location updates and the volume
 * receiver are set up in onResume and released in onPause.
 */
package net.alrofen.remote_shutter_camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import app.common.core.CameraController;
import app.common.core.CameraPreview;
import app.util.AppUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraActivity extends Activity implements View.OnClickListener, Handler.Callback,
        CameraController.Listener, CameraPreview.Callback, LocationListener {

    /**
     * Read and written only through the synchronized markBusy, isBusy and clearBusy, because the
     * save task runs on another thread.
     */
    public boolean busy = false;
    public CameraController cameraController;
    public FrameLayout cameraContainer;
    /**
     * Filled from Camera.getNumberOfCameras in onCreate; switchCamera wraps cameraIndex back to 0
     * when it reaches this count.
     */
    public int cameraCount;
    public int cameraIndex = 0;// camera to start with
    public ImageButton flashButton;
    /**
     * Read from the "env" preferences and used as a plain prefix: the timestamp name is appended
     * with no separator added, so the stored value must already end in one for photos to land
     * inside the folder.
     */
    public String folder;
    public Handler handler;
    public Keys keys;
    public LocationManager locationManager;
    /**
     * Set on the first setLocation failure; after that onResume no longer requests location
     * updates.
     */
    public boolean locationFailed;
    public View busyIcon;
    /**
     * Set by onKeyLongPress so that the onKeyUp following a long press does not also send the
     * short-press code.
     */
    public boolean longPressed;
    public MediaPlayer focusPlayer;
    public CameraPreview preview;
    /**
     * Vibrator patterns alternate wait and vibrate times in milliseconds, starting with a wait;
     * each one is played once (repeat index -1). focusFailVibration is also reused when a save
     * fails.
     */
    public long[] saveVibration = new long[] { 5, 15 };
    public long[] focusSuccessVibration = new long[] { 30, 15, 30, 15, 30, 15 };
    public long[] focusFailVibration = new long[] { 15, 150, 30, 150 };
    public boolean flashOn = false;
    public boolean saveLocation;
    public boolean shutterSound;
    public BroadcastReceiver volumeReceiver;
    /**
     * Has no body; takePicture passes it only when shutterSound is on and passes null otherwise,
     * so that choice is the only difference between the two cases.
     */
    public final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

        @Override
        public void onShutter() {

        }
    };
    public Vibrator vibrator;
    public Toast toast;
    /**
     * Ends a focus request: it plays the focus sound if enabled, vibrates with the success or fail
     * pattern, and clears busy so the next focus or shot can start.
     */
    public Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (shutterSound && focusPlayer != null) {
                focusPlayer.start();
            }
            if (vibrator != null) {
                vibrator.vibrate(success ? focusSuccessVibration : focusFailVibration, -1);
            }
            clearBusy();
        }
    };

    /**
     * Hands the JPEG bytes to SavePictureTask so file I/O stays off the main thread, restarts the
     * preview that stopped for the capture, and clears busy even if the restart throws.
     */
    public final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            new SavePictureTask().execute(data);
            try {
                cameraController.resumePreview();
            } catch (Exception e) {
                e.printStackTrace();
                showToast(e.getMessage());
            }
            clearBusy();
        }
    };
    // 0: none, 1: zoom in, 2: zoom out
    public int zoomMode = 0;
    /**
     * Drives press-and-hold zoom through handler message 1. Returning false leaves the event
     * unconsumed, so the button's own click handling still runs.
     */
    public View.OnTouchListener zoomTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    switch (v.getId()) {
                        case R.id.zoom_in:
                            zoomMode = 1;
                            break;
                        case R.id.zoom_out:
                            zoomMode = 2;
                            break;
                    }
                    // The first step comes 100 ms after the press. A tap released sooner finds
                    // zoomMode 0, and handleMessage stops without zooming.
                    // A loop still pending from a quick release and press is dropped first, so
                    // only one runs.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 100);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    zoomMode = 0;
                    break;
            }
            return false;
        }
    };

    @Override
    public void onClick(View v) {
        // The preview is the only view registered with this listener, so tapping the picture
        // starts autofocus.
        if (v == preview) {
            startAutoFocus();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Bound to the main thread with this activity as callback; message 0 runs the busy-icon
        // blink and message 1 runs the zoom repeat.
        handler = new Handler(this);
        setContentView(R.layout.activity_camera);
        busyIcon = findViewById(R.id.busy_icon);
        flashButton = (ImageButton) findViewById(R.id.flash_btn);
        cameraContainer = (FrameLayout) findViewById(R.id.camera_container);
        findViewById(R.id.zoom_in).setOnTouchListener(zoomTouchListener);
        findViewById(R.id.zoom_out).setOnTouchListener(zoomTouchListener);

        // Both the controller and the preview report back to this activity; the preview is added
        // to the layout only in onCameraSizeChanged.
        cameraController = new CameraController(this, this);
        preview = new CameraPreview(this, this);
        // Keeps the tap-to-focus click silent.
        preview.setSoundEffectsEnabled(false);
        preview.setOnClickListener(this);

        SharedPreferences pm = getSharedPreferences("env", Context.MODE_PRIVATE);
        folder = pm.getString("folder_picture", null);
        // Without a folder the activity finishes here, before the player, vibrator, location
        // manager and volume receiver are created.
        if (TextUtils.isEmpty(folder)) {
            showToast(getString(R.string.init_error));
            finish();
            return;
        }

        // MediaPlayer.create returns null on failure, which is why every later use checks
        // focusPlayer for null.
        focusPlayer = MediaPlayer.create(this, R.raw.focus);
        saveLocation = pm.getBoolean("SAVE_LOCATION", false);
        cameraCount = Camera.getNumberOfCameras();
        if (pm.getBoolean("CAMERA_VIBRATE", true)) {
            try {
                vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (saveLocation)  {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        volumeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras default to -1. For example, prev 5 and now 4 gives 500; prev 0
                // and now 0 (already at minimum) still gives 500; prev 15 and now 15 gives 501;
                // both missing gives -1 == -1 but not 0, so 501.
                int prev = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1);
                int now = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
                // 500: volume down, 501: volume up
                if (now < prev || (now == prev && now == 0)) {
                    handleButton(500);
                } else {
                    handleButton(501);
                }
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key except Back is consumed here. startTracking is what lets the system call
        // onKeyLongPress if the key is held; Back falls through so it still leaves the screen.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        longPressed = true;
        // long presses are reported as key code + 1000
        handleButton(keyCode + Keys.LONG_PRESS_MASK);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyUp(keyCode, event);
        }
        // The short-press code is sent on release only if no long press fired, so a held key
        // produces only the keyCode + LONG_PRESS_MASK code.
        if (longPressed) {
            longPressed = false;
        } else {
            handleButton(keyCode);
        }
        return true;
    }

    public void clickFlash(View v) {
        flashOn = !flashOn;
        // Saved in this activity's private preferences and read back in onResume.
        getPreferences(MODE_PRIVATE).edit().putBoolean("flash", flashOn).commit();
        flashButton.setImageResource(flashOn ? R.drawable.flash_on : R.drawable.flash_off);
        // The button is hidden whenever the controller reports that the new flash state is not
        // supported.
        flashButton.setVisibility(cameraController.supportsFlash(flashOn) ? View.VISIBLE : View.INVISIBLE);
    }

    public void clickSwitchCamera(View v) {
        switchCamera();
    }

    public void clickTakePicture(View v) {
        takePicture();
    }

    public void clickZoomIn(View v) {
        // Button zoom is ignored while a focus or capture is in progress.
        if (isBusy()) {
            return;
        }
        cameraController.zoomIn();
    }

    public void clickZoomOut(View v) {
        if (isBusy()) {
            return;
        }
        cameraController.zoomOut();
    }

    @Override
    public void onCameraSizeChanged(float previewWidth, float previewHeight) {
        flashButton.setVisibility(cameraController.supportsFlash(flashOn) ? View.VISIBLE : View.INVISIBLE);
        // Detaching the preview first matters because adding a view that still has a parent
        // throws.
        cameraContainer.removeAllViews();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float screenWidth = metrics.widthPixels;
        float screenHeight = metrics.heightPixels;
        float previewRatio = previewWidth / previewHeight;
        float screenRatio = screenWidth / screenHeight;
        int w, h;
        if (previewRatio < screenRatio) {
            w = (int) (screenHeight * previewRatio);
            h = (int) screenHeight;
        } else {
            w = (int) (screenWidth);
            h = (int) (screenWidth / previewRatio);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h, Gravity.CENTER);
        cameraContainer.addView(preview, layoutParams);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
            // Toggles the icon every 100 ms while busy. The first tick after busy clears hides the
            // icon and does not reschedule, which ends the loop.
            case 0:
                if (busyIcon.getVisibility() == View.VISIBLE) {
                    busyIcon.setVisibility(View.INVISIBLE);
                } else {
                    busyIcon.setVisibility(View.VISIBLE);
                }
                if (busy) {
                    handler.sendEmptyMessageDelayed(0, 100);
                } else {
                    busyIcon.setVisibility(View.INVISIBLE);
                }
                break;
            // Steps the zoom every 100 ms while a zoom button is held. A busy tick skips the step
            // but keeps the loop alive, and zoomMode 0 breaks without rescheduling.
            case 1:
                if (cameraController != null) {
                    if (zoomMode == 1) {
                        if (!isBusy()) {
                            cameraController.zoomIn();
                        }
                    } else if (zoomMode == 2) {
                        if (!isBusy()) {
                            cameraController.zoomOut();
                        }
                    } else {
                        break;
                    }
                    handler.sendEmptyMessageDelayed(1, 100);
                }
                break;
        }
        return true;
    }

    @Override
    public void onPreviewChanged(CameraPreview preview, int width, int height) {
        // Runs when the preview surface is ready: it binds the surface to the open camera and
        // starts the preview. A camera that is not open is turned into a toast through the catch.
        try {
            Camera camera = cameraController.camera;
            if (camera == null) {
                throw new Exception(getString(R.string.camera_not_opened));
            }
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
            cameraController.resumePreview();
            if (saveLocation) {
                // Pushes the last known location right away, so photos can be tagged before the
                // first update arrives; onLocationChanged ignores null.
                onLocationChanged(AppUtils.getLastLocation(locationManager));
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(e.getMessage());
        }
    }

    @Override
    public void onPreviewDestroyed(CameraPreview preview) {
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onResume() {
        super.onResume();
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        // Flash state is restored from the activity's private preferences, while the shutter sound
        // setting comes from the shared "env" preferences.
        flashOn = p.getBoolean("flash", false);
        flashButton.setImageResource(flashOn ? R.drawable.flash_on : R.drawable.flash_off);

        p = getSharedPreferences("env", MODE_PRIVATE);
        shutterSound = p.getBoolean("CAMERA_SOUND", false);

        try {
            // The camera is reopened on every resume because onPause releases it.
            cameraController.open(cameraIndex);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(e.getMessage());
        }
        try {
            if (saveLocation && !locationFailed && locationManager != null) {
                List<String> ps = locationManager.getAllProviders();
                if (ps != null) {
                    if (ps.contains(LocationManager.GPS_PROVIDER)) {
                        // Updates come at most every 300000 ms (5 minutes) or 200 m. Each provider
                        // that exists is requested separately, and both report to
                        // onLocationChanged.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                300000, 200, this);
                    }
                    if (ps.contains(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                300000, 200, this);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        filter.setPriority(1000);
        // Registered here and unregistered in onPause, so volume changes are handled only while
        // the screen is in front.
        registerReceiver(volumeReceiver, filter);
        // keys is first assigned here, and handleButton dereferences it.
        keys = Keys.load(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing the camera is paired with open in onResume. clearBusy lets the blink loop end
        // on its next tick.
        cameraController.release();
        if (saveLocation && locationManager != null) {
            locationManager.removeUpdates(this);
        }
        clearBusy();
        unregisterReceiver(volumeReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (focusPlayer != null) {
            focusPlayer.release();
        }
    }

    public final void startAutoFocus() {
        if (isBusy()) {
            showToast(getString(R.string.busy));
        } else {
            // Busy is set before the camera call. The catch clears it on failure, and
            // autoFocusCallback clears it on success.
            markBusy();
            try {
                Camera camera = cameraController.camera;
                if (camera == null) {
                    throw new Exception(getString(R.string.camera_not_opened));
                }
                // Cancels any focus still running before starting a new one.
                camera.cancelAutoFocus();
                camera.autoFocus(autoFocusCallback);
            } catch (Exception e) {
                e.printStackTrace();
                showToast(e.getMessage());
                clearBusy();
            }
        }
    }

    public final void switchCamera() {
        if (cameraCount == 0) {
            showToast(getString(R.string.no_camera));
        } else if (cameraCount == 1) {
            showToast(getString(R.string.no_more_camera));
        } else {
            // Cycles through cameras; with 2 cameras the index goes 0, 1, 0. The toast shows the
            // index 1-based.
            cameraIndex++;
            if (cameraIndex >= cameraCount) {
                cameraIndex = 0;
            }
            try {
                cameraController.open(cameraIndex);
            } catch (Exception e) {
                e.printStackTrace();
                showToast(e.getMessage());
            }
            showToast(getString(R.string.switch_to_camera, cameraIndex + 1));
        }
    }

    public final void takePicture() {
        if (isBusy()) {
            showToast(getString(R.string.busy));
        } else {
            markBusy();
            try {
                Camera camera = cameraController.camera;
                if (camera == null) {
                    throw new Exception(getString(R.string.camera_not_opened));
                }
                // Raw and postview callbacks are null, so only the JPEG callback receives data,
                // and busy stays set until it runs.
                camera.takePicture(shutterSound ? shutterCallback : null, null, pictureCallback);
            } catch (Exception e) {
                clearBusy();
                e.printStackTrace();
                showToast(e.getMessage());
            }
        }
    }

    /**
     * Runs off the main thread. UI feedback is posted back through runOnUiThread, because
     * showToast creates and shows a Toast.
     */
    public class SavePictureTask extends AsyncTask<byte[], Void, Object> {

        @Override
        public Object doInBackground(byte[]... datas) {
            File dest = null;
            if (folder != null) {
                File f = new File(folder + AppUtils.getTimestamp() + ".jpg");
                // An existing file with the same timestamp name is deleted first. If that delete
                // or createNewFile fails, dest stays null and only the error toast is shown.
                if (!f.exists() || f.delete()) {
                    try {
                        if (f.createNewFile()) {
                            dest = f;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (dest == null) {
                final String message = getString(R.string.can_not_create_file);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(message);
                    }
                });
            } else {
                BufferedOutputStream bos = null;
                try {
                    bos = new BufferedOutputStream(new FileOutputStream(dest));
                    bos.write(datas[0]);
                    // A short pulse confirms the write; the catch reuses the focus-fail pattern.
                    if (vibrator != null) {
                        vibrator.vibrate(saveVibration, -1);
                    }
                    notifyMediaScanner(dest);
                } catch (Exception e) {
                    e.printStackTrace();
                    final String message = getString(R.string.save_picture_failed);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(message);
                        }
                    });
                    if (vibrator != null) {
                        vibrator.vibrate(focusFailVibration, -1);
                    }
                } finally {
                    // The stream is closed whether or not the write succeeded.
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location or controller is ignored. On the first setLocation failure, updates are
        // stopped and a single toast is shown; later failures only log.
        if (cameraController != null && location != null) {
            try {
                cameraController.setLocation(location);
            } catch (Exception e) {
                e.printStackTrace();
                if (!locationFailed) {
                    locationFailed = true;

                    if (saveLocation && locationManager != null) {
                        locationManager.removeUpdates(this);
                    }
                    showToast(getString(R.string.can_not_add_location_tag));
                }
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * keys.action maps a raw code (keyCode, keyCode + LONG_PRESS_MASK, 500 or 501) to an action. A
     * code with no mapping shows a toast that includes the number.
     */
    public final void handleButton(int key) {
        int action = keys.action(key);
        switch (action) {
            case Keys.ACTION_FOCUS:
                startAutoFocus();
                break;
            case Keys.ACTION_SHUTTER:
                takePicture();
                break;
            case Keys.ACTION_SWITCH_CAMERA:
                switchCamera();
                break;
            case Keys.ACTION_ZOOM_IN:
                cameraController.zoomIn();
                break;
            case Keys.ACTION_ZOOM_OUT:
                cameraController.zoomOut();
                break;
            default:
                showToast(getString(R.string.unknown_button) + key);
        }
        Log.d("CameraActivity.java", "Button:" + key);
    }

    public final void notifyMediaScanner(File file) {
        // Asks the media scanner to index the new file so it appears in other apps' media lists.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        scanIntent.setData(contentUri);
        sendBroadcast(scanIntent);
    }

    public final void showToast(String text) {
        // Cancels the previous toast so that quick messages replace each other instead of
        // queueing.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
    }

    public final synchronized void markBusy() {
        busy = true;
        // Starts the blink loop only when no tick is pending, so repeated calls never run two
        // loops at once.
        if (!handler.hasMessages(0)) {
            handler.sendEmptyMessage(0);
        }
    }

    public final synchronized boolean isBusy() {
        return busy;
    }

    public final synchronized void clearBusy() {
        // Leaves the handler alone; the blink loop sees the flag on its next tick and hides the
        // icon.
        busy = false;
    }
}
