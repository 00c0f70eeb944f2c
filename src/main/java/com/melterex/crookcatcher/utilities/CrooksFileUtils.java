package com.melterex.crookcatcher.utilities;

import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.melterex.crookcatcher.alert.Alert;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Utility class for dealing with files
 */
public abstract class CrooksFileUtils {

    /**
     * Sidecar record stored as JSON next to a captured file. The -1 defaults on latitude and
     * longitude mark "no location".
     */
    public static class Meta {

        public double latitude = -1;
        public double longitude = -1;
        public float accuracy;
        public Alert.AlertType alertType;
        public String fileRef;
        public String captureTime;
        public String locationComment;
        public long eventID;
        public String modelManufacturer;
        public String modelName;

        /**
         * A null location leaves latitude and longitude at -1 and accuracy at 0. Only the last
         * path segment of fileName is kept, so a full path such as a directory plus "x.jpg" is
         * stored as "x.jpg".
         */
        public Meta(Location location, Alert.AlertType type, String fileName, String captureTime, String locationComment, long eventID) {

            if (location != null) {
                this.latitude = location.getLatitude();
                this.longitude = location.getLongitude();
                this.accuracy = location.getAccuracy();
            }

            this.alertType = type;
            this.fileRef = new File(fileName).getName();
            this.captureTime = captureTime;
            this.locationComment = locationComment;
            this.eventID = eventID;
            // Device manufacturer and model are taken from the device that writes the record, not
            // from the one that later reads it.
            this.modelManufacturer = android.os.Build.MANUFACTURER;
            this.modelName = android.os.Build.MODEL;
        }

        public Location getLocation() {

            // A real fix at exactly -1 latitude or longitude is treated as "no location" and
            // yields null. The check tests each coordinate separately, so one of them at -1 is
            // enough.
            if(latitude != -1&&longitude!=-1) {
                // The location is rebuilt with an empty provider name. Only the coordinates and
                // accuracy survive the JSON round trip.
                Location l = new Location("");
                l.setLatitude(latitude);
                l.setLongitude(longitude);
                l.setAccuracy(accuracy);
                return l;
            } else {
                return null;
            }
        }
    }

    // File functions
    //////////////////////////////////////////

    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        // The sidecar is deleted first, so it is removed even when the main file is already gone
        // and the method returns false.
        boolean deletedMeta = deleteMetaFile(filePath);

        String TAG = decode(0, 15, 9120);

        if (!file.exists()) {
            Log.i(TAG,  decode(15, 60, 4312) + filePath);
            return false;
        }

        boolean deleted = file.delete();
        Log.i(TAG, (deleted ? decode(60, 68, 2733) : decode(68, 85, 7021)) + file.getName());
        Log.i(TAG, decode(85, 104, 2956) + deletedMeta);
        return deleted;
    }

    /**
     * Returns false both when no sidecar exists and when deleting it fails.
     */
    public static boolean deleteMetaFile(String filePath) {
        String metaPath = metaPath(filePath);
        File file = new File(metaPath);
        if(file.exists()) {
            return file.delete();
        } else {
            return false;
        }

    }

    // Meta functions
    //////////////////////////////////////////

    public static String metaPath(String outputFilePath) {

        String original = decode(104, 110, 9738);
        String replacement = decode(110, 117, 5652);
        // The sidecar path comes from a chain of plain substring replacements on the output path
        // plus a fixed suffix. Every occurrence is replaced, not just the first, so changing this
        // mapping orphans sidecars written under the old mapping.
        return outputFilePath.replace (original, replacement).replace(decode(117, 123, 9086), replacement).replace(decode(123, 127, 1844), decode(127, 135, 5250)) + decode(135, 140, 1025);
    }

    public static Meta readMeta(String path) {

        Gson gson = new Gson();
        String metaFilePath = metaPath(path);

        final String TAG = decode(140, 155, 2058);

        File metaFile = new File(metaFilePath);
        // A missing sidecar is normal and returns null without reporting an error.
        if (!metaFile.exists()) {
            Log.i(TAG,  decode(155, 197, 3761) + AppUtils.getBaseName(metaFilePath));
            return null;
        }

        try (Reader reader = new FileReader(metaFilePath)) {
            return gson.fromJson(reader, Meta.class);

        } catch(Exception e) {
            ErrorReporter.INSTANCE.logException(decode(197, 221, 3747), e);
            Log.e(TAG, decode(221, 257, 6078), e);
            return null;
        }
    }

    public static void writeMeta(Meta meta, String photoPath) {

        Gson gson = new Gson();
        String json = gson.toJson(meta);
        String metaFilePath = metaPath(photoPath);

        final String TAG = decode(267, 272, 819);

        Log.i(TAG, decode(257, 267, 979) + metaFilePath);

        File metaFile = new File(metaFilePath);
        File dir = metaFile.getParentFile();

        // Parent directories are created first so that the FileWriter below can open the file.
        if(dir != null && !dir.exists())
            dir.mkdirs();

        // Any existing sidecar is replaced. A failed write is only printed, so the old record may
        // be gone with no new one written.
        if(metaFile.exists())
            metaFile.delete();

        try (Writer writer = new FileWriter(metaFilePath)) {
            writer.write(json);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private static short[]crooksFileUtilsCodes={9187,9170,9167,9167,9163,9171,9190,9161,9164,9157,9205,9172,9161,9164,9171,4249,4268,4268,4285,4277,4264,4268,4344,4268,4279,4344,4284,4285,4276,4285,4268,4285,4344,4286,4273,4276,4285,4344,4282,4269,4268,4344,4273,4268,4344,4284,4279,4285,4267,4278,4351,4268,4344,4285,4256,4273,4267,4268,4322,4344,2793,2760,2753,2760,2777,2760,2761,2701,6955,6924,6916,6913,6920,6921,6989,6937,6914,6989,6921,6920,6913,6920,6937,6920,6989,3016,3049,3040,3049,3064,3049,3048,2988,3041,3049,3064,3053,2988,3050,3045,3040,3049,2998,2988,9827,9831,9835,9837,9839,9849,5751,5751,5707,5753,5745,5728,5749,8968,8983,8986,8987,8977,8973,1819,1862,1873,1879,5293,5345,5345,5341,5359,5351,5366,5347,1071,1131,1138,1134,1135,2121,2168,2149,2149,2145,2169,2124,2147,2150,2159,2143,2174,2147,2150,2169,3805,3806,3792,3797,3836,3796,3781,3792,3831,3806,3779,3831,3800,3805,3796,3723,3729,3797,3806,3796,3778,3729,3807,3806,3781,3729,3796,3785,3800,3778,3781,3729,3799,3806,3779,3729,3799,3800,3805,3796,3723,3729,3813,3778,3786,3791,3782,3783,3715,3799,3788,3715,3795,3778,3793,3792,3782,3715,3822,3782,3799,3778,3813,3786,3791,3782,6098,6097,6111,6106,6131,6107,6090,6111,6136,6097,6092,6136,6103,6098,6107,6020,6046,6136,6111,6103,6098,6107,6106,6046,6090,6097,6046,6098,6097,6111,6106,6046,6099,6107,6090,6111,928,946,933,950,926,950,935,946,1001,1011,870,839,858,863,832};private static String decode(int start,int end,int key){char[]result=new char[end-start];for(int i=0;i<end-start;i++){result[i]=(char)(crooksFileUtilsCodes[(int)(start+i)]^key);}return new String(result);}}
