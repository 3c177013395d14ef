/*
 * Displays a very large image in an ImageView by drawing a downsampled whole-image bitmap and
 * overlaying full-detail tiles decoded on demand. loadInto starts a TileLoadTask that builds a
 * BitmapRegionDecoder and a screen-fit preview off the main thread, then constructs the drawable
 * and installs it. Each draw pass maps the view into image coordinates, picks a power-of-two
 * sample level from the zoom and draws the cached tiles. Missing tiles go to the drawable's own
 * TileLoader thread, with the preview painted beneath them. Decoded tiles land in one LRU cache
 * shared by all instances and guarded by cacheLock.
 */
package app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.collection.LruCache;
import app.util.Helpers;

public class TileDrawable extends Drawable {
    /**
     * Source of drawId values, so cache keys from different drawables sharing the static cache do
     * not collide.
     */
    public static final AtomicInteger idSequence = new AtomicInteger(1);
    public final WeakReference<ImageView> imageRef;
    public final BitmapRegionDecoder decoder;
    public final TileLoader loader;
    public final int imageWidth;
    public final int imageHeight;
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Low-resolution copy of the whole image, drawn wherever a tile is not cached yet.
     */
    public final Bitmap bitmap;
    public final int tileSize;
    public final int drawId = idSequence.getAndIncrement();
    /**
     * Work queue shared with the loader thread. draw adds keys and the loader takes them; TileKey
     * equality keeps duplicates out.
     */
    public final BlockingQueue<TileKey> pendingTiles = new LinkedBlockingQueue<TileKey>();
    /**
     * Scratch arrays and rectangles reused by every draw pass instead of being allocated per
     * frame.
     */
    public final float[] matrixValues = new float[9];
    public final Rect tileRect = new Rect();
    public final Rect visibleRect = new Rect();
    public final Rect destRect = new Rect();
    /**
     * Matrix values from the previous draw, compared against the current ones to detect a pan or
     * zoom.
     */
    public float[] lastMatrixValues = new float[9];
    public Matrix imageMatrix;

    public TileDrawable(ImageView imageView, BitmapRegionDecoder decoder, Bitmap bitmap) {
        this.imageRef = new WeakReference<ImageView>(imageView);
        // Reads the dimensions under the decoder's monitor, the same lock the loader thread holds
        // around decodeRegion.
        synchronized (decoder) {
            this.decoder = decoder;
            imageWidth = this.decoder.getWidth();
            imageHeight = this.decoder.getHeight();
        }
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) imageView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // getRealMetrics gives the full display size. Older releases fall back to
        // getRawWidth/getRawHeight through reflection and keep the getMetrics values if that
        // fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	display.getRealMetrics(metrics);
        } else {
        	display.getMetrics(metrics);
        	
        	try {
        		metrics.widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
        		metrics.heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        // Tile edge in decoded pixels: 256 on high-density screens and above, 128 otherwise.
        this.tileSize = metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH ? 256 : 128;
        this.bitmap = bitmap;
        
        synchronized (cacheLock) {
            // Only the first drawable constructed sizes the shared cache; later ones reuse it
            // whatever their screen metrics. For a 1080x1920 screen with 256-pixel tiles:
            // ceil(2160/256)=9, times 4 is 36, and ceil(3840/256)=15, so 36*15*256*256 =
            // 35,389,440 bytes.
            if (sharedCache == null) {
                // room for the tiles covering twice the screen size in each direction, 4 bytes per pixel
                int maxSize = (int) Math.ceil((float) (metrics.widthPixels * 2) / tileSize) * 4
                        * (int) Math.ceil((float) (metrics.heightPixels * 2) / tileSize) * tileSize * tileSize;
                sharedCache = new TileCache(maxSize);
            }
        }
        
        // The background decode thread starts right away. It runs until the drawable is collected,
        // or until finalize interrupts it with cancelled set.
        loader = new TileLoader(this, this.decoder, pendingTiles);
        loader.start();
    }


    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // cancelled is set before the interrupt so the loader returns, instead of treating the
        // interrupt as spurious and waiting again.
        loader.cancelled = true;
        loader.interrupt();
    }
    
	/**
	 * Asynchronous entry point: the placeholder shows at once, and the listener hears of success
	 * or failure later on the main thread.
	 */
	public static void loadInto(ImageView imageView, InputStream inputStream, Drawable placeholderDrawable, TileListener tileListener)
	{
		new TileLoadTask(imageView, placeholderDrawable, tileListener).execute(inputStream);
	}
	

    @Override
    public void draw(Canvas canvas) {
        final ImageView imageView = imageRef.get();
        // The view is held weakly; once it is gone there is nothing to size the drawing against.
        if (imageView == null) {
            return;
        }
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        imageMatrix = imageView.getImageMatrix();
        imageMatrix.getValues(matrixValues);
        final float offsetX = matrixValues[Matrix.MTRANS_X];
        final float offsetY = matrixValues[Matrix.MTRANS_Y];
        final float scaleX = matrixValues[Matrix.MSCALE_X];
        // A moved or rescaled matrix makes queued tiles stale, so the queue is emptied before the
        // new visible set is queued.
        if (offsetX != lastMatrixValues[Matrix.MTRANS_X]
                || offsetY != lastMatrixValues[Matrix.MTRANS_Y]
                || scaleX != lastMatrixValues[Matrix.MSCALE_X]) {
            pendingTiles.clear();
        }
        lastMatrixValues = Arrays.copyOf(matrixValues, matrixValues.length);
        float fitScale = Math.min((float)viewWidth / imageWidth, (float)viewHeight / imageHeight); // actual scale of fit image
        // Upper bound on the sample exponent, computed by Helpers.bitLength from 1/fitScale and
        // never below 1. bitmapSize - 1 is the highest level the clamp below allows.
        int bitmapSize = Math.max(1, Helpers.bitLength(imageWidth / (imageWidth * fitScale)));
        float region = 1.0f / scaleX; // descaled region
        int requiredSize = 0; // exponent of the required sample size, a power of two
        // Finds the smallest n with 2^n above the descaled region, then steps back one. Example:
        // scaleX 0.3 gives a region of 3.33, the loop stops at n=2 (4 > 3.33), and requiredSize
        // becomes 1, a sample factor of 2. When zoomed in past 1:1 the region is below 1, which
        // yields -1, clamped to 0.
        while (requiredSize < 31 && !(1 << requiredSize > region)) {
            requiredSize++;
        }
        requiredSize--;
        if (requiredSize > bitmapSize - 1) {
            requiredSize = bitmapSize - 1;
        }
        if (requiredSize < 0) {
            requiredSize = 0;
        }

        final int sampleSize = requiredSize;
        // Image pixels covered by one tile at this level. For example 256 << 1 covers 512, so a
        // 4000-pixel-wide image needs ceil(4000/512) = 8 columns.
        final int sampleTileSize = tileSize << sampleSize;
        final int tilesW = (int) Math.ceil((float)imageWidth / sampleTileSize);
        final int tilesH = (int) Math.ceil((float)imageHeight / sampleTileSize);
        
        // Maps the view bounds back into image coordinates by undoing the translation and scale,
        // clipped to the image; scaleX is applied to both axes. Example: offsetX -200 at scale 0.5
        // puts the left edge at image x 400.
        visibleRect.set(
        		Math.max(0, (int)(-offsetX / scaleX)),
        		Math.max(0, (int)(-offsetY / scaleX)),
        		Math.min(imageWidth, Math.round((-offsetX + viewWidth) / scaleX)),
        		Math.min(imageHeight, Math.round((-offsetY + viewHeight) / scaleX)));
        
        boolean missing = false;
        for(int ncol = 0; ncol < tilesW; ncol++) {
            for(int nrow = 0; nrow < tilesH; nrow++) {
                int x1 = ncol * sampleTileSize;
                int y1 = nrow * sampleTileSize;
                int x2 = (ncol + 1) * sampleTileSize;
                // Edge tiles are clipped to the image bounds, so the last column and row can be
                // narrower.
                if (x2 > imageWidth) {
                    x2 = imageWidth;
                }
                int y2 = (nrow + 1) * sampleTileSize;
                if (y2 > imageHeight) {
                    y2 = imageHeight;
                }
                tileRect.set(x1, y1, x2, y2);
                if (!Rect.intersects(visibleRect, tileRect)) {
                    continue;
                } 
                // The key copies tileRect, because tileRect is overwritten for the next tile.
                TileKey tileKey = new TileKey(drawId, tileRect, ncol, nrow, sampleSize);
                Bitmap tileBitmap;
                synchronized (cacheLock) {
                	tileBitmap = (Bitmap) sharedCache.get(tileKey.toKey());
                }
                if (tileBitmap != null) {
                    // tileRect is in full-image pixels, so a sampled tile, which has fewer pixels,
                    // is stretched to fill it.
                    canvas.drawBitmap(tileBitmap, null, tileRect, paint);
                } else {
                    // Load missing tile
                    synchronized (pendingTiles) {
                        // The lock pairs this contains check with the add across draw passes; the
                        // loader's take does not use this monitor.
                        if (!pendingTiles.contains(tileKey)) {
                            pendingTiles.add(tileKey);
                        }
                    }
                    
                    // Draw scaled image under missing tile
                    x1 = Math.round((float)(bitmap.getWidth() * x1) / imageWidth);
                    y1 = Math.round((float)(bitmap.getHeight() * y1) / imageHeight);
                    x2 = Math.round((float)(bitmap.getWidth() * x2) / imageWidth);
                    y2 = Math.round((float)(bitmap.getHeight() * y2) / imageHeight);
                    // Scales the tile bounds from image pixels into preview pixels. For example, a
                    // 500-wide preview of a 4000-wide image maps x 512 to 64.
                    destRect.set(x1, y1, x2, y2);
                    canvas.drawBitmap(bitmap, destRect, tileRect, paint);
                    missing = true;
                }
            }
        }
        if (missing) {
            // Asks for another pass so that tiles the loader finishes get drawn; passes repeat
            // while any visible tile is still missing.
            invalidateSelf();
        }
    }

    @Override
    public void setAlpha(final int alpha) {
        // Invalidates only on a real change, so a repeated value causes no redraw.
        if (alpha != paint.getAlpha()) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent when there is no preview, when the preview has alpha, or when the paint
        // fades it.
        if (bitmap == null || bitmap.hasAlpha() || paint.getAlpha() < 255) {
            return PixelFormat.TRANSLUCENT;
        } else {
            return PixelFormat.OPAQUE;
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return imageWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return imageHeight;
    }

    @Override
    public int getAlpha() {
        return paint.getAlpha();
    }
    
    /**
     * Guards every access to sharedCache, from draw passes and from every loader thread alike.
     */
    public static final Object cacheLock = new Object();
    /**
     * Created lazily by the first constructor and then shared by all drawables.
     */
    public static TileCache sharedCache;

    public static final class TileCache extends LruCache<Object, Object> {
        public TileCache(final int maxSize) {
            super(maxSize);
        }

        @SuppressLint("NewApi")
        @Override
        public int sizeOf(final Object key, final Object value) {
            Bitmap bitmap = (Bitmap) value;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return bitmap.getAllocationByteCount();
            } else {
                return bitmap.getByteCount();
            }
        }
    }
    
    public static final class TileLoader extends Thread {
        public final WeakReference<TileDrawable> drawableRef;
        public final BlockingQueue<TileKey> tileQueue;
        public final BitmapRegionDecoder decoder;
        public boolean cancelled;

        public TileLoader(TileDrawable drawable, BitmapRegionDecoder decoder, BlockingQueue<TileKey> tileQueue) {
            this.drawableRef = new WeakReference<TileDrawable>(drawable);
            this.decoder = decoder;
            this.tileQueue = tileQueue;
        }

        @Override
        public void run() {
            // Runs while the drawable is still reachable. The check happens only between takes, so
            // an idle thread stays blocked in take until it is interrupted.
            loop: while (drawableRef.get() != null) {
                TileKey tileKey;
                try {
                    tileKey = tileQueue.take();
                } catch (InterruptedException e) {
                    if (cancelled) {
                        return;
                    }
                    continue;
                }
                // A tile being decoded is no longer in the queue, so a draw pass can queue it
                // again meanwhile. Tiles already cached are therefore skipped here.
                synchronized(cacheLock) {
                    Bitmap cachedTile = (Bitmap) sharedCache.get(tileKey.toKey());
                    if (cachedTile != null) {
                        continue loop;
                    }
                }
                
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inPreferQualityOverSpeed = true;
                // The key's exponent becomes the decoder's power-of-two factor, so a level-1 tile
                // of 512 image pixels decodes to 256.
                options.inSampleSize = 1 << tileKey.sampleSize;
                
                Bitmap image = null;
                
                // Decoder calls are serialized on the decoder object, the same monitor the
                // constructor uses.
                synchronized (decoder) {
					try {
						image = decoder.decodeRegion(tileKey.rect, options);
					} catch (OutOfMemoryError e) {
						// the tile is skipped
					}
				}
                
                // A failed or out-of-memory decode leaves the tile uncached. The next draw pass
                // that still sees the tile as visible queues it again.
                if (image == null) {
                    continue loop;
                }
                synchronized (cacheLock) {
                    sharedCache.put(tileKey.toKey(), image);
                }
            }
        }
    }
    
	/**
	 * Callbacks from TileLoadTask.onPostExecute on the main thread: onLoadComplete first, then
	 * exactly one of onLoaded or onError.
	 */
	public static interface TileListener {
	    public void onLoadComplete();
	    public void onError(final Exception ex);
	    public void onLoaded(final TileDrawable drawable);
	}
	
	public static final class TileLoadTask extends AsyncTask<Object, Void, Object> {
        public final ImageView imageView;
        public final DisplayMetrics metrics;
        public final TileListener listener;

        /**
         * Runs on the calling thread. It installs the placeholder and records the getMetrics
         * display size that the preview is fitted to.
         */
        public TileLoadTask(ImageView imageView, Drawable placeholderDrawable, TileListener listener) {
            this.imageView = imageView;
            this.listener = listener;
            if (placeholderDrawable != null) {
                imageView.setImageDrawable(placeholderDrawable);
            }
            this.metrics = new DisplayMetrics();

            WindowManager windowManager = (WindowManager) imageView.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);
        }

        @Override
        public Object doInBackground(Object... params) {
            BitmapRegionDecoder decoder;
            try {
                // The first parameter picks the factory: a path string, a file descriptor, or
                // otherwise an InputStream. A failure is returned as the result rather than
                // thrown.
                if (params[0] instanceof String) {
                    decoder = BitmapRegionDecoder.newInstance((String)params[0], false);
                } else if (params[0] instanceof FileDescriptor) {
                    decoder = BitmapRegionDecoder.newInstance((FileDescriptor)params[0], false);
                } else {
                    decoder = BitmapRegionDecoder.newInstance((InputStream)params[0], false);
                }
            } catch (Exception e) {
                return e;
            }
            float fitScale = Math.min(
            		(float)metrics.widthPixels / decoder.getWidth(),
                    (float)metrics.heightPixels / decoder.getHeight());
            // Uses the same exponent formula as draw's bitmapSize, from 1/fitScale via
            // Helpers.bitLength, with a minimum of 1.
            final int sampleSize = Math.max(1, Helpers.bitLength(decoder.getWidth() / (decoder.getWidth() * fitScale)));
            Bitmap image;
      
            final Rect regionToDecode = new Rect(0, 0, decoder.getWidth(), decoder.getHeight());
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPreferQualityOverSpeed = true;
            // Subtraction binds before the shift, so this is 1 << (sampleSize - 1): exponent 1
            // gives 1, and exponent 3 gives 4.
            options.inSampleSize = 1 << sampleSize - 1;

            try {
                image = decoder.decodeRegion(regionToDecode, options);
                // The sampled decode is resized to exactly the fit-to-screen size.
                // createScaledBitmap can return the same object, so the source is recycled only
                // when a new bitmap was made.
                final Bitmap scaledImage = Bitmap.createScaledBitmap(image, Math.round(decoder.getWidth() * fitScale),
                        Math.round(decoder.getHeight() * fitScale), true);
                if (!image.equals(scaledImage)) {
                    image.recycle();
                }
                image = scaledImage;
            } catch (OutOfMemoryError ex) {
                // When memory runs out, the image is decoded again at twice the sample factor and
                // that result is kept unscaled.
                options.inSampleSize <<= 1;
                image = decoder.decodeRegion(regionToDecode, options);
            }

            TileDrawable drawable;
            try {
                // The drawable is built here on the background thread, and its constructor starts
                // the tile loader thread.
                drawable = new TileDrawable(imageView, decoder, image);
            } catch (Exception ex) {
                return ex;
            }
            return drawable;
        }

        @Override
		public void onPostExecute(Object result) {
			// Runs on the main thread, so the drawable can be installed on the view directly.
			// onLoadComplete comes first, once decoding has ended either way.
			if (listener != null) {
				listener.onLoadComplete();
			}
			if (result instanceof TileDrawable) {
				imageView.setImageDrawable((TileDrawable) result);
				if (listener != null) {
					listener.onLoaded((TileDrawable) result);
				}
			} else if (result instanceof Exception) {
				if (listener != null) {
					listener.onError((Exception) result);
				}
			} else {
				if (listener != null) {
					listener.onError(new Exception(
							"Did not receive an exception or TileDrawable from doInBackground"));
				}
			}
        }
    }
    	
    /**
     * Identifies a tile by its owning drawable, column, row and sample exponent. rect is carried
     * for decoding but is left out of the key string, equals and hashCode.
     */
    public static final class TileKey {
        public final int drawId;
        public final Rect rect;
        public final int column;
        public final int row;
        public final int sampleSize;

        public TileKey(int drawId, Rect rect, int column, int row, int sampleSize) {
            this.drawId = drawId;
            this.rect = new Rect();
            this.rect.set(rect);
            this.column = column;
            this.row = row;
            this.sampleSize = sampleSize;
        }

        public String toKey() {
        	StringBuilder sb = new StringBuilder();
        	// Example: drawable 3, column 2, row 5, exponent 1 gives "#3#2#5#1".
        	sb.append("#").append(drawId).append("#").append(column).append("#").append(row).append("#").append(sampleSize);
            return sb.toString();
        }

        public boolean equals(final Object object) {
            // String equality lets pendingTiles.contains reject a tile that is already queued,
            // even when it is a different TileKey object.
            return this == object || object instanceof TileKey && toKey().equals(((TileKey)object).toKey());
        }

        public int hashCode() {
            return toKey().hashCode();
        }
    }
}
