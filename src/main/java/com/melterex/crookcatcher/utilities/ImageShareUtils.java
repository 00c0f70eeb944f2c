package com.melterex.crookcatcher.utilities;

import androidx.preference.PreferenceManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.melterex.crookcatcher.R;

import checks.DeviceChecks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * Helpers that orient, watermark, save as JPEG under the app's files directory, and share images
 * through a FileProvider content URI.
 */
public class ImageShareUtils {

    /**
     * Returns the path of a new watermarked JPEG, or the input path unchanged if decoding or
     * saving fails. Throwable is caught so that an OutOfMemoryError from decoding large images is
     * also logged instead of crashing.
     */
    public static String addWatermarkToFile(Context context, String fileName) {
        String errorMessage = decodeString(196, 246, 7931);
        Bitmap original = null, bmp = null, finalImage = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha. A 4000x3000 photo then
            // takes about 24 MB rather than 48 MB.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            original = BitmapFactory.decodeFile(fileName, options);

            // decodeFile returns null for a missing or undecodable file. In that case nothing is
            // written and the input path is returned.
            if (original != null) {

                // Ensure correct orientation
                bmp = rotateBitmapByExif(original, fileName);

                // Add watermark and return path to the watermarked image
                finalImage = addWatermark(context, bmp);
                String prefix = new File(fileName).getName();

                // Remove dot and suffix (names starting with a dot stay whole)
                int lastSeperator = prefix.lastIndexOf('.');
                // Only a dot after the first character counts as an extension, so "photo.jpg"
                // becomes "photo" but ".jpg" stays whole.
                if (lastSeperator > 0) {
                    prefix = prefix.substring(0, lastSeperator);
                }

                // nanoTime makes each output name distinct. saveBitmapAsJpeg deletes any existing
                // file of the same name, so a repeated name would overwrite an earlier output.
                String newFileName = saveBitmapAsJpeg(context, decodeString(246, 252, 3344) + System.nanoTime() + decodeString(252, 253, 9661) + prefix, finalImage);
                if (newFileName != null) {
                    fileName = newFileName;
                }

            }
        } catch (Throwable e) {
            Log.e(decodeString(253, 269, 4126), errorMessage, e);
            ErrorReporter.INSTANCE.logException(errorMessage, e);
        } finally {
            // rotateBitmapByExif may return the same object it was given. The identity checks keep
            // one bitmap from being recycled under two names.
            if (finalImage != null) finalImage.recycle();
            if (bmp != null && bmp != original) bmp.recycle();
            if (original != null && original != bmp) original.recycle();
        }

        return fileName;
    }

    /**
     * Formats the file's last-modified time. java.io.File reports 0 for a missing file, so that
     * gives the epoch date.
     */
    public static String getFileDateString(String filePath) {
        File file = new File(filePath);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(decodeString(269, 283, 6950));
        return simpleDateFormat.format(file.lastModified());
    }

    /**
     * Returns the input unchanged if the EXIF data can't be read, if the orientation is normal or
     * unknown, or if creating the copy runs out of memory. When a rotated copy is made, the input
     * is recycled, so callers must keep only the returned bitmap.
     */
    public static Bitmap rotateBitmapByExif(Bitmap bitmap, String fileName) {
        ExifInterface ei;

        try {
            ei = new ExifInterface(fileName);
        } catch (Exception e) {
            Log.e(decodeString(294, 310, 5699), decodeString(310, 332, 1347), e);
            return bitmap;
        }

        int orientation = ei.getAttributeInt(decodeString(283, 294, 8798), ExifInterface.ORIENTATION_NORMAL);

        Bitmap rotatedBitmap;

        // Rotate according to EXIF tag
        Matrix matrix = new Matrix();

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // -90 degrees is the same as a 270-degree clockwise turn.
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_NORMAL:
                return bitmap;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A vertical flip is done as a 180-degree turn followed by a horizontal mirror.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Transpose is a 90-degree turn plus a mirror. Transverse below uses -90 degrees
                // plus a mirror.
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            default:
                return bitmap;
        }

        try {
            // createBitmap applies the matrix to the whole bitmap, so width and height swap for
            // quarter turns. filter=true smooths the resampling.
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return bitmap;
        }

        return rotatedBitmap;

    }

    /**
     * Decoding, watermarking and saving run on a new thread. Building and starting the share
     * intent is posted back to the main looper.
     */
    public static void shareImageInBackground(Context context, String image) {
        // Do heavy stuff in background
        new Thread(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap img = BitmapFactory.decodeFile(image, options);

            // decodeFile returns null for a missing or undecodable file, which is then shared as
            // it is (as in addWatermarkToFile).
            if (img != null) {
                img = rotateBitmapByExif(img, image);

                // Add watermark only when required
                if (DeviceChecks.shouldAddWatermark(context))
                    img = addWatermark(context, img);
            }

            String finalName = new File(image).getName();
            finalName = finalName.replace(decodeString(186, 195, 1465), "");
            int lastSeperator = finalName.lastIndexOf('.');
            if (lastSeperator >= 0) finalName = finalName.substring(0, lastSeperator);

            // The saved name is the source file's date string, a separator, and the trimmed base
            // name.
            String newName = img == null ? null : saveBitmapAsJpeg(context, ImageShareUtils.getFileDateString(image) + decodeString(195, 196, 2959) + finalName, img);
            // If saving fails, the original file is shared instead.
            if (newName == null) newName = image;

            String finalNewName = newName;
            new Handler(context.getMainLooper()).post(() -> {
                Intent shareIntent = new Intent(decodeString(0, 26, 456));
                // Lets the receiving app read the content URI without holding storage permission.
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Generate URI of image
                File imagePath = new File(finalNewName);
                // The authority must match a FileProvider declared for this app, and the file must
                // lie under a path that provider exposes. Otherwise getUriForFile throws.
                Uri imageURI = FileProvider.getUriForFile(context,
                        decodeString(26, 49, 3948),
                        imagePath);

                // Set type and attach image
                shareIntent.setType(decodeString(49, 59, 4639));
                shareIntent.putExtra(decodeString(59, 86, 8881), imageURI);
                context.startActivity(shareIntent);

                ErrorReporter.INSTANCE.logEvent(context, decodeString(86, 100, 2699));
            });

        }).start();

    }

    /**
     * Shares a captured photo. On the free plan a watermarked copy is shared (made on a worker
     * thread); the share intent is started on the main thread.
     */
    public static void shareImage(Activity activity, String image) {
        new Thread(() -> {
            String path = DeviceChecks.shouldAddWatermark(activity) ? addWatermarkToFile(activity, image) : image;
            new Handler(activity.getMainLooper()).post(() -> shareFile(activity, path, "image/jpeg"));
        }).start();
    }

    public static void shareVideo(Activity activity, String video) {
        shareFile(activity, video, "video/*");
    }

    public static void shareAudio(Activity activity, String audio) {
        shareFile(activity, audio, "audio/*");
    }

    /**
     * Hands the file to the share intent as a content URI of the app's FileProvider (declared in
     * the manifest under the package name + ".fileprovider").
     */
    private static void shareFile(Context context, String path, String type) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType(type);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(shareIntent);
    }

    /**
     * Runs on the caller's thread. The context must be able to start an activity.
     */
    public static void shareFileWithDefaultApp(Context context, String fileName) {
        Intent shareIntent = new Intent(decodeString(332, 358, 1355));
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Generate URI of image
        File filePath = new File(fileName);
        Uri fileURI = FileProvider.getUriForFile(context,
                decodeString(358, 381, 1800),
                filePath);

        // Set type and attach file
        shareIntent.setType(decodeString(381, 390, 6876));
        shareIntent.putExtra(decodeString(390, 417, 420), fileURI);
        context.startActivity(shareIntent);

        ErrorReporter.INSTANCE.logEvent(context, decodeString(417, 433, 4515));
    }

    /**
     * Same as shareFileWithDefaultApp, but logs a different event.
     */
    public static void shareFileWithDefaultApp2(Context context, String fileName) {
        Intent shareIntent = new Intent(decodeString(433, 459, 2372));
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Generate URI of image
        File filePath = new File(fileName);
        Uri fileURI = FileProvider.getUriForFile(context,
                decodeString(459, 482, 4618),
                filePath);

        // Set type and attach file
        shareIntent.setType(decodeString(482, 491, 6771));
        shareIntent.putExtra(decodeString(491, 518, 9054), fileURI);
        context.startActivity(shareIntent);

        ErrorReporter.INSTANCE.logEvent(context, decodeString(518, 530, 1612));
    }

    /**
     * The bitmap passed in is never recycled here. When a watermark is added, a separate copy is
     * saved.
     */
    public void saveAndShareBitmap(Context context, final Bitmap bitmap, final String title) {
        new Thread(() -> {
            Bitmap img;

            // Add watermark only when required
            if (DeviceChecks.shouldAddWatermark(context))
                img = addWatermark(context, bitmap);
            else
                img = bitmap;

            // Perform heavy stuff on background thread - and return to UI thread
            String newName = saveBitmapAsJpeg(context, title, img);

            new Handler(context.getMainLooper()).post(() -> {
                // A null path means the save failed, so the user sees a toast and nothing is
                // shared.
                if (newName == null) {
                    Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent shareIntent = new Intent(decodeString(100, 126, 3289));
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                File image = new File(newName);
                // The app's FileProvider (see shareFile)
                Uri imageURI = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", image);

                shareIntent.setType(decodeString(149, 159, 549));
                shareIntent.putExtra(decodeString(159, 186, 1955), imageURI);

                context.startActivity(shareIntent);

            });

        }).start();

    }

    /**
     * Writes the bitmap under a subfolder of the app-private files directory and returns its
     * canonical path, or null on an I/O failure. The title becomes part of the file name, so it
     * must not contain path separators.
     */
    private static String saveBitmapAsJpeg(Context context, String title, Bitmap bitmap) {
        String message = decodeString(530, 542, 6427) + title;
        String tag = decodeString(542, 558, 9031);
        Log.i(tag, message);
        File dir = new File(context.getFilesDir(), decodeString(558, 564, 6565));
        // The result of mkdirs is ignored. If the folder is still missing, FileOutputStream throws
        // FileNotFoundException, which is handled below.
        dir.mkdirs();

        try {
            String filename = decodeString(564, 567, 8528) + title + decodeString(567, 572, 7073);
            File file = new File(dir, filename);

            if (file.exists()) //noinspection ResultOfMethodCallIgnored
                file.delete();

            try (FileOutputStream out = new FileOutputStream(file)) {
                // Quality 80 on the 0-100 JPEG scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // This preference flag is set only after the file was written and closed without
            // error.
            prefs.edit().putBoolean(decodeString(607, 636, 4626), true).apply();

            return file.getCanonicalPath();
        } catch (FileNotFoundException e) {
            Log.e(tag, decodeString(677, 728, 9528));
        } catch (IOException e) {
            Log.e(tag, decodeString(636, 677, 5968));
        }

        return null;
    }

    /**
     * Returns a new bitmap of the same size and config: the original, with the watermark band
     * drawn across it. The caller owns both bitmaps.
     */
    public static Bitmap addWatermark(Context context, Bitmap original) {
        int width = original.getWidth();
        int height = original.getHeight();

        Bitmap result = Bitmap.createBitmap(width, height, original.getConfig());

        Bitmap watermark = BitmapFactory.decodeResource(context.getResources(), R.raw.watermark_xl);
        // The band spans the full width and is width/6 tall, e.g. 1200 wide gives 200 tall.
        // filter=false scales with nearest-neighbour sampling.
        watermark = Bitmap.createScaledBitmap(watermark, width, width / 6, false);

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(original, 0, 0, null);

        Paint paint = new Paint();

        // Centres the band vertically, e.g. height 1600 and band 200 puts its top at 700.
        canvas.drawBitmap(watermark, 0, (height - watermark.getHeight()) / 2, paint);

        return result;
    }

    private static short[] encodedStrings = {
            425, 422, 428, 442, 423, 417, 428, 486, 417, 422, 444, 429, 422, 444, 486, 425, 427,
            444, 417, 423, 422, 486, 411, 397, 390, 396, 3855, 3843, 3841, 3906, 3844, 3853, 3870, 3864, 3849, 3851,
            3906, 3850, 3845, 3840, 3849, 3868, 3870, 3843, 3866, 3845, 3848, 3849, 3870, 4726, 4722, 4734, 4728, 4730,
            4656, 4725, 4719, 4730, 4728, 8912, 8927, 8917, 8899, 8926, 8920, 8917, 8863, 8920, 8927, 8901, 8916, 8927,
            8901, 8863, 8916, 8905, 8901, 8899, 8912, 8863, 8930, 8933, 8931, 8948, 8944, 8956, 2779, 2786, 2792, 2815,
            2814, 2809, 2798, 2731, 2808, 2787, 2794, 2809, 2798, 2799, 3256, 3255, 3261, 3243, 3254, 3248, 3261, 3319,
            3248, 3255, 3245, 3260, 3255, 3245, 3319, 3256, 3258, 3245, 3248, 3254, 3255, 3319, 3210, 3228, 3223, 3229,
            4189, 4177, 4179, 4112, 4182, 4191, 4172, 4170, 4187, 4185, 4112, 4184, 4183, 4178, 4187, 4174, 4172, 4177,
            4168, 4183, 4186, 4187, 4172, 588, 584, 580, 578, 576, 522, 591, 597, 576, 578, 1986, 1997, 1991, 2001,
            1996, 1994, 1991, 1933, 1994, 1997, 2007, 1990, 1997, 2007, 1933, 1990, 2011, 2007, 2001, 1986, 1933, 2032,
            2039, 2033, 2022, 2018, 2030, 1498, 1483, 1494, 1494, 1490, 1510, 1488, 1492, 1502, 3024, 7869, 7834, 7826,
            7831, 7838, 7839, 7899, 7823, 7828, 7899, 7832, 7817, 7838, 7834, 7823, 7838, 7899, 7820, 7834, 7823, 7838,
            7817, 7830, 7834, 7817, 7824, 7838, 7839, 7899, 7826, 7830, 7834, 7836, 7838, 7895, 7899, 7822, 7816, 7826,
            7829, 7836, 7899, 7828, 7817, 7826, 7836, 7826, 7829, 7834, 7831, 3445, 3453, 3441, 3449, 3452, 3407, 9698,
            4183, 4211, 4223, 4217, 4219, 4173, 4214, 4223, 4204, 4219, 4182, 4219, 4210, 4206, 4219, 4204, 6978, 6978,
            7019, 7019, 7007, 7007, 7007, 7007, 7033, 7022, 7022, 6940, 6987, 6987, 8721, 8748, 8759, 8763, 8752, 8746,
            8767, 8746, 8759, 8753, 8752, 5642, 5678, 5666, 5668, 5670, 5648, 5675, 5666, 5681, 5670, 5643, 5670, 5679,
            5683, 5670, 5681, 1324, 1329, 1322, 1318, 1325, 1335, 1290, 1326, 1314, 1316, 1318, 1401, 1379, 1318, 1339,
            1312, 1318, 1331, 1335, 1322, 1324, 1325, 1322, 1317, 1327, 1337, 1316, 1314, 1327, 1381, 1314, 1317, 1343,
            1326, 1317, 1343, 1381, 1322, 1320, 1343, 1314, 1316, 1317, 1381, 1304, 1294, 1285, 1295, 1899, 1895, 1893,
            1830, 1888, 1897, 1914, 1916, 1901, 1903, 1830, 1902, 1889, 1892, 1901, 1912, 1914, 1895, 1918, 1889, 1900,
            1901, 1914, 6845, 6825, 6840, 6837, 6835, 6899, 6833, 6828, 6895, 453, 458, 448, 470, 459, 461, 448, 394,
            461, 458, 464, 449, 458, 464, 394, 449, 476, 464, 470, 453, 394, 503, 496, 502, 481, 485, 489, 4593, 4550,
            4544, 4556, 4561, 4551, 4554, 4557, 4548, 4483, 4560, 4555, 4546, 4561, 4550, 4551, 2341, 2346, 2336, 2358,
            2347, 2349, 2336, 2410, 2349, 2346, 2352, 2337, 2346, 2352, 2410, 2341, 2343, 2352, 2349, 2347, 2346, 2410,
            2327, 2305, 2314, 2304, 4713, 4709, 4711, 4644, 4706, 4715, 4728, 4734, 4719, 4717, 4644, 4716, 4707, 4710,
            4719, 4730, 4728, 4709, 4732, 4707, 4718, 4719, 4728, 6661, 6682, 6679, 6678, 6684, 6748, 6686, 6659, 6727,
            9023, 9008, 9018, 9004, 9009, 9015, 9018, 9072, 9015, 9008, 9002, 9019, 9008, 9002, 9072, 9019, 8998, 9002,
            9004, 9023, 9072, 8973, 8970, 8972, 8987, 8991, 8979, 1562, 1573, 1576, 1577, 1571, 1644, 1599, 1572, 1581,
            1598, 1577, 1576, 6504, 6511, 6516, 6505, 6526, 6482, 6518, 6522, 6524, 6526, 6433, 6459, 8974, 9002, 8998,
            8992, 8994, 8980, 9007, 8998, 9013, 8994, 8975, 8994, 9003, 9015, 8994, 9013, 6614, 6605, 6596, 6615, 6592,
            6593, 8499, 8499, 8463, 7055, 7115, 7121, 7108, 7110, 6845, 6833, 6835, 6896, 6838, 6847, 6828, 6826, 6843,
            6841, 6896, 6845, 6828, 6833, 6833, 6837, 6845, 6847, 6826, 6845, 6838, 6843, 6828, 6785, 6830, 6828, 6843,
            6840, 6843, 6828, 6843, 6832, 6845, 6843, 6829, 4729, 4727, 4715, 4685, 4705, 4730, 4723, 4704, 4727, 4726,
            4685, 4724, 4733, 4734, 4726, 4727, 4704, 4685, 4730, 4723, 4705, 4685, 4721, 4733, 4732, 4710, 4727, 4732,
            4710, 5945, 5919, 5909, 5928, 5939, 5941, 5920, 5924, 5945, 5951, 5950, 6000, 5927, 5944, 5941, 5950, 6000,
            5923, 5937, 5926, 5945, 5950, 5943, 6000, 5927, 5937, 5924, 5941, 5922, 5949, 5937, 5922, 5947, 5941, 5940,
            6000, 5945, 5949, 5937, 5943, 5941, 9598, 9553, 9556, 9565, 9590, 9559, 9548, 9598, 9559, 9549, 9558, 9564,
            9597, 9536, 9563, 9565, 9544, 9548, 9553, 9559, 9558, 9496, 9551, 9552, 9565, 9558, 9496, 9547, 9561, 9550,
            9553, 9558, 9567, 9496, 9551, 9561, 9548, 9565, 9546, 9557, 9561, 9546, 9555, 9565, 9564, 9496, 9553, 9557,
            9561, 9567, 9565,
    };

    /**
     * Builds a string from table entries aIdx (inclusive) to bIdx (exclusive), each XORed with
     * cIdx. bIdx must be at least aIdx and no larger than the table length.
     */
    private static String decodeString(int aIdx, int bIdx, int cIdx) {
        char[] chars2 = new char[bIdx - aIdx];
        for(int i2=0; i2 < bIdx - aIdx; i2++) chars2[i2] = ((char) (encodedStrings[aIdx + i2] ^ cIdx));
        return new String(chars2);
    }
}
