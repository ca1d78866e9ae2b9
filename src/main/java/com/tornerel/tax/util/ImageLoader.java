/*
 * Loads bitmaps by URL for an optional ImageView and callback. A hit in the shared memory cache is
 * served at once; otherwise the image is downloaded on a single background thread. Either way,
 * display goes to the main thread through ThreadUtils.post as an ImageDisplayTask that carries the
 * bitmap, view, URL and callback.
 */
package com.tornerel.tax.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.tornerel.tax.crypto.Decryptor;
import com.tornerel.tax.log.LogUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    static {
        new HashMap<>();
    }

    /**
     * The budget is one eighth of the maximum heap in bytes; for example, a 256 MiB maxMemory
     * gives 32 MiB, measured in the same units as sizeOf.
     */
    public static int cacheSize = ((int) (Runtime.getRuntime().maxMemory() / 8));
    public static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        public int sizeOf(String key, Bitmap bitmap) {
            // If getByteCount fails, the entry counts as zero bytes and uses none of the budget.
            try {
                return bitmap.getByteCount();
            } catch (Exception e) {
                return 0;
            }
        }
    };
    /**
     * With a single worker thread, downloads run one at a time in the order they are submitted.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface ImageCallback {
        void onImageLoaded(Bitmap bitmap);
    }

    public static void loadImage(ImageView imageView, String url) {
        try {
            loadImageWithCallback(imageView, url, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadImageWithCallback(ImageView imageView, String url, ImageCallback callback) {
        // A null or empty url does nothing, and no callback fires.
        if (!TextUtils.isEmpty(url)) {
            if (imageView != null) {
                // The tag is set before the cache check, so the view always carries the most
                // recent URL requested for it.
                imageView.setTag(url);
            }
            Bitmap cache = bitmapCache.get(url);
            if (cache != null) {
                ThreadUtils.post(new ImageDisplayTask(cache, imageView, url, callback));
                LogUtil.iv(Decryptor.decrypt(new byte[]{}, new byte[]{}), Decryptor.decrypt(new byte[]{}, new byte[]{}));
                return;
            }
            // Two requests for the same uncached URL each download separately, because the cache
            // is filled only after a download finishes.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    LogUtil.iv(Decryptor.decrypt(new byte[]{}, new byte[]{-18, 101}), Decryptor.decrypt(new byte[]{}, new byte[]{-35, 119}));
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        // Connect and read each time out after 6000 ms; a timeout lands in the
                        // catch and leaves bitmap null.
                        connection.setConnectTimeout(6000);
                        connection.setReadTimeout(6000);
                        connection.setDoInput(true);
                        connection.setUseCaches(false);
                        connection.connect();
                        InputStream is = connection.getInputStream();
                        // decodeStream returns null for data it cannot decode, which is then
                        // treated the same as a failed download.
                        bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    LogUtil.iv(Decryptor.decrypt(new byte[]{}, new byte[]{-122, -41}), Decryptor.decrypt(new byte[]{}, new byte[]{}));
                    // On failure nothing is cached and nothing is posted, so the callback is never
                    // called.
                    if (bitmap != null) {
                        ImageLoader.bitmapCache.put(url, bitmap);
                    }
                    if (bitmap != null) {
                        ThreadUtils.post(new ImageDisplayTask(bitmap, imageView, url, callback));
                    }
                }
            });
        }
    }
}
