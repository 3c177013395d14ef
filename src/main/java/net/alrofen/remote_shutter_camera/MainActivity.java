/*
 * Start screen that gates the app on camera, storage and location permissions, prepares the
 * picture folder and a banner ad, and launches the other screens. onCreate either calls
 * initStorageAndAds() at once or shows a non-cancelable dialog. The permission result (request
 * 101) and the return from the system app-settings screen (request 102) both re-check the
 * permissions and either initialise or ask again, so the user keeps being asked until every
 * permission is granted. The ad view is paused, resumed and destroyed with the activity, and the
 * logo animation runs only while the screen is in the foreground.
 */
package net.alrofen.remote_shutter_camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.common.dialog.PermissionCancelListener;
import app.common.dialog.PermissionGrantListener;
import app.util.AdRequests;
import app.util.AppUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * Every entry must be granted before initStorageAndAds() runs.
     */
    public static final String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public ImageView logoView;
    public Animation logoAnimation;
    public AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this);

        logoView = findViewById(R.id.logo);
        logoAnimation = AnimationUtils.loadAnimation(this, R.anim.logo_running);

        adView = findViewById(R.id.adView);
        // The banner stays laid out when loading fails; INVISIBLE hides it but keeps its space.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.INVISIBLE);
            }
        });

        if (hasPermissions(permissions)) {
            initStorageAndAds();
        } else {
            showPermissionDialog();
        }
    }

    /**
     * Below Android M, permissions are granted at install time, so the check passes without
     * asking. Otherwise it returns false at the first permission that is not granted, and an empty
     * array passes.
     */
    public final boolean hasPermissions(String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 102 is the request code used when opening the app-settings screen below, so returning
        // from there re-runs the same check as onCreate.
        if (requestCode == 102) {
            if (hasPermissions(permissions)) {
                initStorageAndAds();
            } else {
                showPermissionDialog();
            }
        }
    }

    public final void showPermissionDialog() {
        // Non-cancelable, so the dialog closes only through one of its two buttons.
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(getString(R.string.permission_required))
                .setMessage(getString(R.string.permission_desc))
                .setPositiveButton(R.string.ok, new PermissionGrantListener(this))
                .setNegativeButton(R.string.cancel, new PermissionCancelListener(this))
                .setCancelable(false)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101) {

            // This checks the permissions array handed to the callback, which shadows the static
            // field of the same name.
            if (hasPermissions(permissions)) {
                initStorageAndAds();
            } else {
                Toast.makeText(this, R.string.permission_required, Toast.LENGTH_SHORT).show();
                // Any denial sends the user to this app's system settings page; the check runs
                // again in onActivityResult when they come back.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", this.getPackageName(), null));
                startActivityForResult(intent, 102);
            }
        }
    }

    public final void initStorageAndAds() {
        File folder = Environment.getExternalStorageDirectory();
        // If external storage is not writable, the folder step is skipped entirely, but the ad and
        // direct-camera steps below still run.
        if (folder.canWrite()) {
            SharedPreferences sp = getSharedPreferences("env", MODE_PRIVATE);
            String picPath = folder.getAbsolutePath() + "/RemoteShutterCamera/" + "Picture/";
            // True only if the picture directory exists or could be created.
            boolean folderReady = AppUtils.ensureDirectory(picPath);

            // The path is saved even when the directory could not be created; the toast is the
            // only sign of failure.
            sp.edit().putString("folder_picture", picPath).apply();
            if (!folderReady) {
                Toast.makeText(this, getString(R.string.init_error), Toast.LENGTH_LONG).show();
            }
        }

        adView.loadAd(AdRequests.createRequest());

        SharedPreferences sp = getSharedPreferences("env", MODE_PRIVATE);
        // When the DIRECT_CAMERA preference is set, the camera screen opens right after setup.
        // Passing null is fine because clickCamera ignores its view.
        final boolean direct = sp.getBoolean("DIRECT_CAMERA", false);
        if (direct) {
            clickCamera(null);
        }
    }

    /**
     * The View parameter matches the signature needed by layout onClick attributes; it is unused
     * here and in the other click handlers.
     */
    public void clickCamera(View v) {
        Intent intent = new Intent(this, CameraActivity.class);
        startActivity(intent);
    }

    public void clickGallery(View v) {
        Intent intent = new Intent(this, GalleryActivity.class);
        startActivity(intent);
    }

    public void clickSettings(View v) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public void clickSharing(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharing_title));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharing));
        startActivity(Intent.createChooser(intent, getString(R.string.sharing_title)));
    }

    public void clickHelp(View v) {
        Intent intent = new Intent(this, HelpActivity.class);

        // check the language
        String htmlPath = "help.html";
        // Language "zh" with country "TW" selects help_cn_tw.html. "zh" with any other country
        // selects help_cn.html, and every other language keeps help.html.
        String lang = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(lang) && lang.contains("zh")) {
            // support zh_CN and zh_TW
            htmlPath = "help_cn.html";
            String region = Locale.getDefault().getCountry();
            if (!TextUtils.isEmpty(region) && region.contains("TW")) {
                htmlPath = "help_cn_tw.html";
            }
        }

        intent.putExtra("file", htmlPath);
        startActivity(intent);
    }

    /**
     * Opens a fixed web address in whatever app handles ACTION_VIEW for it.
     */
    public void clickMore(View v) {
        String url = "https://play.google.com/store/apps/developer?id=Example+Developer";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            // Child views are removed before destroy() so the banner is released from the layout
            // first.
            adView.removeAllViews();
            adView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
        // Stops the logo animation while hidden; onResume restarts it from the start.
        logoView.clearAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
        logoView.startAnimation(logoAnimation);
    }

}
