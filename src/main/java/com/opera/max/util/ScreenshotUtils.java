/*
 * Captures the current activity window as a bitmap with the status bar strip cut off, and saves
 * bitmaps to the shared MediaStore image collection off the main thread. captureScreenshot runs on
 * the calling thread using the view drawing cache. ScreenshotSaveTask inserts an image row, writes
 * a JPEG into it, adds a 50×50 micro thumbnail, and hands the resulting URI, or null, to a
 * ScreenshotListener on the main thread.
 */
package com.opera.max.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore.Images;
import android.view.View;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class ScreenshotUtils {

    public interface ScreenshotListener {
        void onScreenshotSaved(Uri screenshotUri);
    }

    /**
     * The top edge of the window's visible display frame is taken as the status bar height.
     */
    private static int getStatusBarHeight(View view) {
        Rect rectangle = new Rect();
        view.getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    /**
     * Returns a copy that is amount pixels shorter: drawing at y = -amount pushes the top rows off
     * the canvas, e.g. 1080×1920 with amount 63 becomes 1080×1857. An amount equal to or above the
     * height makes createBitmap throw.
     */
    private static Bitmap cropTop(Bitmap bitmap, int amount) {
        Bitmap cropped = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() - amount, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(cropped);
        canvas.drawBitmap(bitmap, 0, -amount, new Paint());

        return cropped;
    }

    public static Bitmap captureScreenshot(Activity activity) {
        Bitmap result = null;
        View view = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        if (view != null) {
            view.setDrawingCacheEnabled(true);
            try {
                Bitmap bitmap = view.getDrawingCache();
                if (bitmap != null) {
                    // The cropped copy is made before the finally block disables the drawing
                    // cache, so the result does not depend on the cache bitmap; a null window, a
                    // null cache or any exception all give null.
                    result = cropTop(bitmap, getStatusBarHeight(view));
                }
            } catch (Exception e) {
                return result;
            } finally {
                view.setDrawingCacheEnabled(false);
            }
        }
        return result;
    }

    public static class ScreenshotSaveTask extends AsyncTask<Void, Void, Uri> {

        private final ScreenshotListener listener;
        private final ContentResolver resolver;
        private final Bitmap bitmap;

        public ScreenshotSaveTask(Context context, Bitmap bitmap, ScreenshotListener listener) {
            this.listener = listener;
            this.resolver = context.getContentResolver();
            this.bitmap = bitmap;
        }


        /**
         * Scales source to width × height, e.g. 512×384 to 50×50 uses factors of about 0.098 and
         * 0.130, registers a thumbnail row for the image id (narrowed to int) and writes it as
         * JPEG at quality 100. A failure opening or writing the stream returns null; a null source
         * throws, which saveToGallery catches.
         */
        private final Bitmap createThumbnail(Bitmap source, long id, float width, float height, int kind) {
            Matrix matrix = new Matrix();

            float scaleWidth = width / source.getWidth();
            float scaleHeight = height / source.getHeight();
            matrix.setScale(scaleWidth, scaleHeight);

            Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

            ContentValues values = new ContentValues(4);
            values.put(Images.Thumbnails.KIND, kind);
            values.put(Images.Thumbnails.IMAGE_ID, (int)id);
            values.put(Images.Thumbnails.HEIGHT, result.getHeight());
            values.put(Images.Thumbnails.WIDTH, result.getWidth());

            Uri url = resolver.insert(Images.Thumbnails.EXTERNAL_CONTENT_URI, values);

            try {
                OutputStream thumbOut = resolver.openOutputStream(url);
                result.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut);
                thumbOut.close();
            } catch (FileNotFoundException ex) {
                result = null;
            } catch (IOException ex) {
                result = null;
            }

            return result;
        }

        private Uri saveToGallery(Bitmap image, String title) {
            ContentValues values = new ContentValues();
            values.put(Images.Media.TITLE, title);
            values.put(Images.Media.DESCRIPTION, "");
            values.put(Images.Media.MIME_TYPE, "image/jpeg");

            Uri url = null;
            try {
                // The row is inserted first to get the URI to write into; a null image removes it
                // again at once.
                url = resolver.insert(Images.Media.getContentUri("external"), values);

                if (image == null) {
                    resolver.delete(url, null, null);
                    return null;
                }

                OutputStream imageOut = resolver.openOutputStream(url);
                try {
                    image.compress(Bitmap.CompressFormat.JPEG, 90, imageOut);
                } finally {
                    imageOut.close();
                }

                // The image id is parsed from the URI, and the MediaStore mini thumbnail is scaled
                // into the micro one; any exception in this block deletes the inserted row and
                // returns null, so no empty gallery entry is left.
                long id = ContentUris.parseId(url);
                Bitmap miniThumb = Images.Thumbnails.getThumbnail(resolver, id, Images.Thumbnails.MINI_KIND, null);
                createThumbnail(miniThumb, id, 50F, 50F, Images.Thumbnails.MICRO_KIND);

            } catch (Exception ex) {
                if (url != null) {
                    resolver.delete(url, null, null);
                    url = null;
                }
            }

            return url;
        }

        @Override
        protected Uri doInBackground(Void... params) {
            Uri uri = null;
            try {
                uri = saveToGallery(bitmap, "OperaMaxScreenshot");
            } catch (Exception e) {
            }

            return uri;
        }

        @Override
        protected void onPostExecute(Uri result) {
            deliverResult(result);
        }

        /**
         * Protected so subclasses can change delivery; the listener receives null when saving
         * failed, and a null listener drops the result.
         */
        protected void deliverResult(Uri result) {
            if (listener != null) {
                listener.onScreenshotSaved(result);
            }
        }

    }

}
