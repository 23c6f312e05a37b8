package com.tapcrowd.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.tapcrowd.app.TCApplication;
import com.tapcrowd.app.utils.network.HttpClient;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches images from their URLs (absolute, or relative to the server) off the main thread and
 * hands them over on the main thread.
 */
public final class ImageLoader {

    /** Receives a loaded bitmap, or null when the image could not be loaded. */
    public interface Callback {
        void onImageLoaded(Bitmap bitmap);
    }

    /** Told whether an image was loaded into its view. */
    public interface LoadCallback {
        void onLoadSuccess();

        void onLoadFailed();
    }

    /**
     * At most two downloads run at once; further loads wait in the queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    /**
     * Callbacks are posted to the main looper so they may touch views.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ImageLoader() {
    }

    public static void loadBitmap(String url, Callback callback) {
        load(url, 0, 0, callback);
    }

    /**
     * Loads the image scaled down by a power of two while it stays at least width x height; 0 keeps
     * the full size.
     */
    public static void load(String url, int width, int height, Callback callback) {
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try {
                byte[] bytes = HttpClient.download(TCApplication.getContext(), url);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // This first decode reads only the size, not the pixels, so the sample size can be
                // chosen before the full decode.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Example: 2000x1500 with a target of 400x300 stops at 4 (2000/8 = 250 < 400) and
                // decodes 500x375.
                while (width > 0 && height > 0 && bounds.outWidth / (options.inSampleSize * 2) >= width
                        && bounds.outHeight / (options.inSampleSize * 2) >= height) {
                    options.inSampleSize *= 2;
                }
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            } catch (IOException | RuntimeException e) {
                AppLog.logger.error("ImageLoader", "Could not load " + url + ": " + e);
            }
            Bitmap result = bitmap;
            // The copy is needed because the lambda can only capture an effectively final
            // variable.
            MAIN.post(() -> callback.onImageLoaded(result));
        });
    }

    public static void load(ImageView view, String url) {
        load(url, view, null);
    }

    public static void load(String url, ImageView view, LoadCallback callback) {
        loadBitmap(url, bitmap -> {
            // A failed load leaves the view's current image in place.
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
            if (callback != null) {
                if (bitmap != null) {
                    callback.onLoadSuccess();
                } else {
                    callback.onLoadFailed();
                }
            }
        });
    }
}
