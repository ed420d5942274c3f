/*
 * Stand-in for the UrlImageViewHelper library (the build takes no UrlImageViewHelper package):
 * fetches the image at IImage.getImageID() (an address) off the main thread, scales it to the
 * given size in dp and shows it in the ImageView.
 */
package com.koushikdutta.urlimageviewhelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageDownload {

    public static void setImageViewDrawable(final ImageView imageView, final IImage image, final int widthDp,
                                            final int heightDp, int defaultResource) {
        if (defaultResource != 0) {
            imageView.setImageResource(defaultResource);
        }
        if (image == null || image.getImageID() == null) {
            return;
        }
        final float density = imageView.getResources().getDisplayMetrics().density;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (InputStream in = new URL(image.getImageID()).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null && widthDp > 0 && heightDp > 0) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (widthDp * density), (int) (heightDp * density), true);
                }
                final Bitmap shown = bitmap;
                main.post(() -> imageView.setImageBitmap(shown));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
