// Stand-in for Android-Image-Cropper 2.8 (com.theartofdev.edmodo:android-image-cropper), which is not served by Maven Central here; it crops and scales for real, without a crop UI.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the source image at once: the largest centred rectangle of the requested aspect ratio,
 * scaled to the requested size, written as JPEG to the output uri (or a new file in the cache dir).
 * Finishes with RESULT_OK, or CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        Bundle options = getIntent().getBundleExtra(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
        if (options == null) options = new Bundle();
        Uri output = null;
        Exception error = null;
        try {
            output = crop(source, options);
        } catch (Exception e) {
            error = e;
        }
        Intent result = new Intent();
        result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(source, output, error));
        setResult(error == null ? RESULT_OK : CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        finish();
    }

    private Uri crop(Uri source, Bundle options) throws IOException {
        if (source == null) throw new IOException("No source image");
        Bitmap bitmap;
        try (InputStream in = isFile(source) ? new FileInputStream(source.getPath()) : getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) throw new IOException("Failed to decode image: " + source);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int aspectX = options.getInt(CropImage.OPT_ASPECT_X, 1);
        int aspectY = options.getInt(CropImage.OPT_ASPECT_Y, 1);
        if (options.getBoolean(CropImage.OPT_FIX_ASPECT_RATIO) && aspectX > 0 && aspectY > 0) {
            // largest centred rectangle of aspectX:aspectY
            if ((long) width * aspectY > (long) height * aspectX) width = Math.max(1, (int) ((long) height * aspectX / aspectY));
            else height = Math.max(1, (int) ((long) width * aspectY / aspectX));
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);

        int reqWidth = options.getInt(CropImage.OPT_REQ_WIDTH);
        int reqHeight = options.getInt(CropImage.OPT_REQ_HEIGHT);
        if (reqWidth > 0 && reqHeight > 0) {
            // fit inside the requested size, keeping the aspect ratio
            double scale = Math.min((double) reqWidth / width, (double) reqHeight / height);
            int w = Math.max(1, (int) Math.round(width * scale));
            int h = Math.max(1, (int) Math.round(height * scale));
            if (w != width || h != height) cropped = Bitmap.createScaledBitmap(cropped, w, h, true);
        }

        Uri output = options.getParcelable(CropImage.OPT_OUTPUT_URI);
        if (output == null || Uri.EMPTY.equals(output)) {
            output = Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
        }
        try (OutputStream out = isFile(output) ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
            if (out == null || !cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException("Failed to write " + output);
        }
        return output;
    }

    /** file: uris are opened directly (Robolectric's ContentResolver streams need --add-opens to close). */
    private static boolean isFile(Uri uri) {
        return "file".equals(uri.getScheme());
    }
}
