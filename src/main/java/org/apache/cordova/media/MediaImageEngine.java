/*
 * Decodes local image files for PictureSelector at a reduced size. A bounds-only pass reads the
 * image size, a sample size is chosen from it, and a second pass decodes the bitmap. Every loading
 * variant delegates to the same method, into the plain ImageView.
 */
package org.apache.cordova.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * Image engine that PictureSelector needs before forResult: decodes local files with
 * BitmapFactory, sampled down to about the view's size (200 px when the view is not laid out).
 */
public class MediaImageEngine implements ImageEngine {

    public static final MediaImageEngine INSTANCE = new MediaImageEngine();

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        BitmapFactory.decodeFile(url, options);
        int target = Math.max(imageView.getWidth(), 200);
        // Sampling is driven by the shorter side. For example, 4000x3000 with a 300 px view gives
        // 3000/300 = 10, and BitmapFactory rounds that down to a power of two, 8. An unreadable
        // file leaves the sizes at -1, which gives 0 and so 1.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / target);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(url, options);
        // When decoding fails the view keeps whatever it showed before.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView,
                          SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
        loadImage(context, url, imageView);
    }

    @Override
    public void loadFolderImage(Context context, String url, ImageView imageView) {
        loadImage(context, url, imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        loadImage(context, url, imageView);
    }
}
