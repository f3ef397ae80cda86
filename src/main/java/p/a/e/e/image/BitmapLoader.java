/*
 * Contract for turning an image URL string into a Bitmap.
 */
package p.a.e.e.image;

import android.graphics.Bitmap;

/**
 * 图片加载器
 *
 */
public interface BitmapLoader {
    Bitmap load(String url);
}
