/*
 * Full-screen pager that shows a list of photo files passed in the intent and lets the user share
 * or delete the current one. onCreate builds one LabeledView per path up front, and the adapter
 * only attaches them and decodes each image the first time it is shown. Tapping a photo toggles
 * the action bar, and page changes keep the field position current so that share and delete act on
 * the visible photo. A successful deletion shrinks the adapter's list and sets the result to
 * RESULT_OK on exit, which tells the calling activity that files changed.
 */
package net.alrofen.remote_shutter_camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.AdRequests;
import app.util.Helpers;
import app.util.LabeledView;
import app.widget.NestedViewPager;
import app.widget.TileDrawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class PhotoViewerActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    public View actionView;
    public NestedViewPager viewPager;

    public AdView adView;
    public PhotoPagerAdapter adapter;

    public Activity activity;

    public List<String> photoPaths;
    public int position;
    /**
     * Whether the user has toggled the action bar on; scroll handling reads it to decide whether
     * to re-show the bar.
     */
    public boolean controlsVisible = false;
    /**
     * Set after the first successful delete and turned into the activity result in onBackPressed.
     */
    public boolean photoDeleted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        // requestWindowFeature has to run before setContentView, which is why the window is
        // configured before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final Intent intent = getIntent();
        photoPaths = intent.getStringArrayListExtra("photos");

        // With no paths, the activity finishes before any layout is set, so adView and viewPager
        // stay null.
        if (photoPaths == null || photoPaths.size() == 0) {
            finish();
            Helpers.showToast(PhotoViewerActivity.this, getString(R.string.no_photo));
            return;
        }
        position = intent.getIntExtra("pos", 0);

        setContentView(R.layout.activity_photo_viewer);
        actionView = findViewById(R.id.action_view);

        FrameLayout container = findViewById(R.id.container);
        viewPager = new NestedViewPager(this);
        // Index 0 places the pager behind the container's other children.
        container.addView(viewPager, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        List<LabeledView> photos = new ArrayList<>();
        for (String photo : photoPaths) {
            LabeledView photoView = new LabeledView(this, photo);
            photoView.setOnClickListener(this);
            photos.add(photoView);
        }

        adapter = new PhotoPagerAdapter(photos);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);
        viewPager.setOnPageChangeListener(this);

        adView = findViewById(R.id.adView);
        AdRequest adRequest = AdRequests.createRequest();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // GONE removes the banner from the layout so the photo area can use its space.
                adView.setVisibility(View.GONE);
            }
        });
        adView.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK means at least one file was deleted; otherwise the result is RESULT_CANCELED.
        int result = photoDeleted ? RESULT_OK : RESULT_CANCELED;
        setResult(result);
        finish();
    }

    @Override
    public void onClick(View v) {
        controlsVisible = !controlsVisible;
        actionView.setVisibility(controlsVisible ? View.VISIBLE : View.INVISIBLE);
    }


    @Override
    public void onPageScrollStateChanged(int state) {
        // While the bar is toggled on, it hides during a drag or settle and reappears once the
        // pager is idle. When it is toggled off, scrolling leaves it hidden.
        if (controlsVisible) {
            actionView.setVisibility(state == ViewPager.SCROLL_STATE_IDLE ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Share and delete both read this index to find the photo on screen.
        this.position = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    public class PhotoPagerAdapter extends PagerAdapter {
        public List<LabeledView> photos;

        public PhotoPagerAdapter(List<LabeledView> photos) {
            if (photos == null) {
                this.photos = new ArrayList<>();
            } else {
                this.photos = photos;
            }
        }

        /**
         * Detaching and reattaching the adapter makes the pager rebuild its pages from the
         * shortened list. The default getItemPosition would otherwise keep stale pages.
         * clickDelete sets the current item afterwards.
         */
        public int removeItem(ViewPager viewPager, int position) {
            viewPager.setAdapter(null);
            photos.remove(position);
            viewPager.setAdapter(this);
            return position;
        }

        @Override
        public int getCount() {
            return photos != null ? photos.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LabeledView photoView = photos.get(position);
            // Views are reused across instantiations; destroyItem must have detached this one, or
            // adding it again would fail because it already has a parent.
            container.addView(photoView);
            // A page that comes back keeps the photo it already decoded.
            if (!(photoView.getDrawable() instanceof TileDrawable)) {
                try {
                    TileDrawable.loadInto(photoView, new FileInputStream(photoView.label),
                            getResources().getDrawable(R.drawable.viewer_loading), null);
                } catch (FileNotFoundException e) {
                    // A missing file leaves the page without an image but still attached.
                    e.printStackTrace();
                }
            }
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only detached and stays in the list, so its decoded image survives for
            // the next time the page is shown.
            container.removeView((View) object);
        }
    }

    public void clickShare(View v) {
        final LabeledView photoView = adapter.photos.get(position);
        if (photoView != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + photoView.label));
            shareIntent.setType("image/*");
            startActivity(Intent.createChooser(shareIntent, getText(R.string.share)));
        }
    }


    public void clickDelete(View v) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // position is read when the user confirms, so it is the page visible at that
                // moment.
                final LabeledView photoView = adapter.photos.get(position);
                final File file = new File(photoView.label);
                if (file.delete()) {
                    photoDeleted = true;
                    adapter.removeItem(viewPager, position);
                    Helpers.showToast(activity, getString(R.string.delete_done));

                    int total = adapter.getCount();
                    if (total == 0) {
                        Helpers.showToast(activity, getString(R.string.no_photo));
                        // After the last photo is removed, this finishes with RESULT_OK because
                        // photoDeleted is already set.
                        onBackPressed();
                    } else {
                        // Removing the last page moves back one, otherwise the same index now
                        // shows the next photo. With three photos, deleting index 2 leaves two
                        // photos, and position becomes 1. Deleting index 0 keeps position 0, which
                        // now shows the former second photo.
                        position = position >= total ? position - 1 : position;
                        viewPager.setCurrentItem(position);
                    }
                } else {
                    // When the file cannot be deleted, the list and the pager stay unchanged.
                    Helpers.showToast(activity, getString(R.string.delete_failed));
                }
            }
        };

        new AlertDialog.Builder(this).setMessage(getString(R.string.delete_note))
                .setPositiveButton(getString(R.string.yes), listener)
                .setNegativeButton(getString(R.string.no), null)
                .create().show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adView is still null when onCreate ended early because no photos were passed.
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
}
