package com.melterex.crookcatcher;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Watermarks one image file in the background, saves a copy, then opens the share chooser. Each
 * instance shares at most one image.
 */
public class ImageShareHelper {

    private Context context;
    private String mImagePath;
    private ProgressDialog progressDialog;
    private boolean alreadyShared = false;

    public ImageShareHelper(Context context, String imagePath) {
        this.context = context;
        this.mImagePath = imagePath;
    }

    public void share() {

        // Requirements
        if (context == null) {
            Log.e("ImageShareHelper", "Context is null, share cancelled");
            return;
        }
        if (mImagePath == null) {
            Log.e("ImageShareHelper", "ImagePath is null, share cancelled");
            return;
        }
        // The guard stops a second share() from starting another task on the same helper.
        if (alreadyShared) {
            Log.v("ImageShareHelper", "ImageShareHelper can only handle one image per instance");
            return;
        }

        // Watermark and share
        new WatermarkImageTask().execute();
        // The flag is set right after starting the task, so repeated taps during processing are
        // ignored.
        alreadyShared = true;
    }

    private void showProgressDialog(String msg) {
        // The dialog is indeterminate and can be dismissed with back but not by touching outside
        // it.
        progressDialog = ProgressDialog.show(context, null, msg, true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public void closeDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private Bitmap watermark(Bitmap src) {

        int w = src.getWidth();
        int h = src.getHeight();

        // The output copies the source config, which is RGB_565 from the decode options, so it has
        // no alpha channel.
        Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());

        Bitmap watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_photo_white_48dp);

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);

        Paint waterMarkPaint = new Paint();
        // An alpha of 25 out of 255 makes the icon about 10% opaque.
        waterMarkPaint.setAlpha(25);

        int margin = 15;
        // This places the icon 15 px from the bottom-right corner. For a 1080 px wide image and a
        // 96 px icon, x = 1080 − 96 − 15 = 969.
        int paddingX = w - watermark.getWidth() - margin;
        int paddingY = h - watermark.getHeight() - margin;

        canvas.drawBitmap(watermark, paddingX, paddingY, waterMarkPaint);

        return result;
    }

    private String storeImage(Bitmap image) {
        File pictureFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/CrookCatcher/temp/shared");
        if (!pictureFile.exists()) {
            pictureFile.mkdirs();
        }
        try {
            // The name comes from the source file's modification time, so sharing the same photo
            // again overwrites the same temp file.
            Date date = new Date(new File(mImagePath).lastModified());
            pictureFile = new File(pictureFile, date.toString() + ".png");

            FileOutputStream fOut = new FileOutputStream(pictureFile);
            // PNG is lossless, so the quality value 100 is ignored. The file keeps full detail of
            // the watermarked bitmap.
            image.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            return pictureFile.getCanonicalPath();
        } catch (FileNotFoundException e) {
            Log.v("ImageShareHelper", "FileNotFoundException when saving watermarked image");
            return null;
        } catch (IOException e) {
            Log.v("ImageShareHelper", "iOException when saving watermarked image");
            return null;
        }
    }

    // AsyncTask to decode image file in background
    private class WatermarkImageTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (context != null)
                showProgressDialog(context.getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... params) {

            // Decode image file for new Bitmap
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeFile(mImagePath, opts);
            // A missing or undecodable image has nothing to share.
            if (bitmap == null)
                return null;
            Bitmap bitmapWatermarked = watermark(bitmap);

            // Save new Bitmap to temp directory
            String filePath = storeImage(bitmapWatermarked);
            // If saving fails, the original image path is shared without a watermark.
            if (filePath == null)
                filePath = mImagePath;

            return filePath;
        }

        @Override
        protected void onPostExecute(String filePath) {
            super.onPostExecute(filePath);

            if (context != null) {
                if (filePath == null) {
                    Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                    closeDialog();
                    return;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType(filePath.endsWith(".png") ? "image/png" : "image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + new File(filePath)));

                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_image_intent_title)));

                // The dialog is closed when a context exists.
                closeDialog();
            }
        }
    }

}
