/*
 * Shows a bundled HTML help page, named by the "file" intent extra, in a WebView with JavaScript
 * enabled, or a toast when no name is given.
 */
package net.alrofen.remote_shutter_camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

public class HelpActivity extends Activity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        WebView webview = (WebView) findViewById(R.id.webview);
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        String file = getIntent().getStringExtra("file");
        if (file != null) {
            webview.loadUrl("file:///android_asset/" + file);
        } else {
            Toast.makeText(this, "No Help Content Found!", Toast.LENGTH_SHORT).show();
        }
    }
}
