package com.ixnora.ttsnote.function;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads picture thumbnails off the main thread and keeps them in a memory cache. loadBitmap
 * returns a cached thumbnail at once; otherwise it returns null and later hands the thumbnail
 * (null if the file cannot be decoded) to the callback on the main thread.
 */
public class AsyncImageLoader {
    private final HashMap<String, SoftReference<Bitmap>> mImageCache = new HashMap<String, SoftReference<Bitmap>>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ExecutorService mExecutor;
    private volatile int mImageHeight = 80;

    public interface ImageCallback {
        void imageLoaded(Bitmap imageBitmap, String imageUrl);
    }

    public AsyncImageLoader() {
    }

    /** Height in pixels of the thumbnails decoded from now on. */
    public void SetImageHeight(int height) {
        mImageHeight = height;
    }

    /**
     * position is the caller's list row; rows are loaded in request order.
     */
    public Bitmap loadBitmap(final String path, final ImageCallback callback, int position) {
        synchronized (mImageCache) {
            SoftReference<Bitmap> ref = mImageCache.get(path);
            if (ref != null) {
                Bitmap bitmap = ref.get();
                if (bitmap != null && !bitmap.isRecycled()) {
                    return bitmap;
                }
                mImageCache.remove(path);
            }
        }
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadExecutor();
        }
        final ExecutorService executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeThumbnail(path, mImageHeight);
                if (bitmap != null) {
                    synchronized (mImageCache) {
                        mImageCache.put(path, new SoftReference<Bitmap>(bitmap));
                    }
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A released loader no longer calls back.
                        if (executor == mExecutor) {
                            callback.imageLoaded(bitmap, path);
                        }
                    }
                });
            }
        });
        return null;
    }

    private static Bitmap decodeThumbnail(String path, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(1, options.outHeight / Math.max(1, height));
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || bitmap.getHeight() <= height) {
            return bitmap;
        }
        int width = Math.max(1, bitmap.getWidth() * height / bitmap.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /** Stops loading, drops pending callbacks and empties the cache. */
    public void Release() {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        synchronized (mImageCache) {
            mImageCache.clear();
        }
    }
}
