/*
 * An in-memory Bitmap cache for Volley's ImageLoader, keyed by URL. Entries are sized by
 * Bitmap.getByteCount, so the budget taken from maxMemory counts bytes, and least recently used
 * URLs are evicted when a put goes over it.
 */
package jp.co.dalrizo.openrec.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley の画像キャッシュ (使えるメモリの 1/8 まで)
 */
public class LruCacheSample implements ImageLoader.ImageCache {

    private final LruCache<String, Bitmap> mCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    @Override
    public Bitmap getBitmap(String url) {
        return mCache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        mCache.put(url, bitmap);
    }
}
