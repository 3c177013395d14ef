/*
 * Lists the photos in the configured folder with thumbnails, names and sizes; a tap opens a viewer
 * and a long press offers deletion. The folder comes from the same "env" preferences the camera
 * screen uses. loadPhotos scans, sorts and refills the adapter, and it runs again when the viewer
 * returns RESULT_OK for request code 0. A banner ad becomes visible only once it loads and is
 * hidden on failure, and its pause, resume and destroy follow the activity lifecycle.
 */
package net.alrofen.remote_shutter_camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import app.common.core.PhotoItem;
import app.common.core.PhotoScanner;

import app.util.AdRequests;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class GalleryActivity extends Activity implements AdapterView.OnItemClickListener {

    public ListView listView;
    public String folder;
    public PhotoAdapter adapter;
    public AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        listView = (ListView) findViewById(R.id.pic_list);
        adapter = new PhotoAdapter(this, R.layout.list_item);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The context menu hook is used only to open a confirmation dialog; no menu items are
        // added.
        listView.setOnCreateContextMenuListener(this);
        // The empty view is shown whenever the adapter has no rows, including when no folder is
        // configured.
        listView.setEmptyView(findViewById(R.id.empty_view));
        SharedPreferences pref = getSharedPreferences("env", MODE_PRIVATE);
        folder = pref.getString("folder_picture", null);
        if (folder != null) {
            loadPhotos();
        }
        adView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = AdRequests.createRequest();
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
            }
        });
        adView.loadAd(adRequest);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, View v, final ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The pressed row is looked up by position and captured for the dialog. On yes, the row is
        // removed from the adapter only if the file was actually deleted, so the list matches what
        // is on disk.
        final PhotoItem item = adapter.getItem(info.position);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                int msg;
                File f = new File(item.path);
                if (f.delete()) {
                    msg = R.string.delete_done;
                    adapter.remove(item);
                } else {
                    msg = R.string.delete_failed;
                }
                Toast.makeText(GalleryActivity.this, getString(msg), Toast.LENGTH_SHORT).show();
            }
        };
        AlertDialog.Builder b = new AlertDialog.Builder(this).setMessage(getString(R.string.delete_note))
                .setPositiveButton(getString(R.string.yes), listener)
                .setNegativeButton(getString(R.string.no), null);
        b.create().show();
    }

    /**
     * Returning true lets the menu show even though it has no items; onMenuItemSelected consumes
     * any selection.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the startActivityForResult call in onItemClick.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                if (folder != null) {
                    loadPhotos();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Sends every path in the current list order plus the tapped index, so the viewer can page
        // through the whole list starting at that photo.
        ArrayList<String> photos = new ArrayList<String>();
        for (int i = 0, s = adapter.getCount(); i < s; i++) {
            PhotoItem item = adapter.getItem(i);
            photos.add(item.path);
        }
        Intent intent = new Intent(this, PhotoViewerActivity.class);
        intent.putExtra("photos", photos);
        intent.putExtra("pos", pos);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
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
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    public class PhotoAdapter extends ArrayAdapter<PhotoItem> {

        public LayoutInflater inflater;
        public int layoutRes;

        public PhotoAdapter(Context context, int itemLayout) {
            // Passes resource 0 to the superclass because getView inflates layoutRes itself.
            super(context, 0);
            inflater = LayoutInflater.from(context);
            layoutRes = itemLayout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = null;

            // The views of a freshly inflated row are looked up once and kept in a ViewHolder tag,
            // and recycled rows reuse that tag.
            if (convertView == null) {
                v = inflater.inflate(layoutRes, null);
                ViewHolder vh = new ViewHolder((ImageView) v.findViewById(R.id.file_icon),
                        (TextView) v.findViewById(R.id.file_name), (TextView) v.findViewById(R.id.file_size));
                v.setTag(vh);
            } else {
                v = convertView;
            }
            ViewHolder vh = (ViewHolder) v.getTag();
            PhotoItem item = getItem(position);
            // Picasso decodes the file off the main thread, scaled into a 256x256 box without
            // cropping, and shows the placeholder until the image is ready.
            Picasso.get().load(new File(item.path)).resize(256, 256).placeholder(R.drawable.viewer_loading)
                    .centerInside().into(vh.icon, null);
            vh.nameView.setText(item.name);
            // Shows the raw size number with no unit formatting.
            vh.sizeView.setText(String.valueOf(item.size));
            return v;
        }

        public class ViewHolder {
            public ImageView icon;
            public TextView nameView;
            public TextView sizeView;

            public ViewHolder(ImageView icon, TextView name, TextView size) {
                this.icon = icon;
                this.nameView = name;
                this.sizeView = size;
            }
        }
    }

    public final void loadPhotos() {
        if (folder != null) {
            ArrayList<PhotoItem> photos = PhotoScanner.listPhotos(folder);
            // Sorts with PhotoItem's natural ordering; clear followed by addAll replaces the list
            // contents rather than adding to them.
            Collections.sort(photos);
            adapter.clear();
            adapter.addAll(photos);
        }
    }
}
