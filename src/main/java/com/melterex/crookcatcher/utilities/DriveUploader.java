package com.melterex.crookcatcher.utilities;

import androidx.preference.PreferenceManager;

import android.accounts.Account;
import android.accounts.AccountsException;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.melterex.crookcatcher.alert.Alert;

import standin.google.GoogleAccountCredential;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Collections;

public class DriveUploader {

    // XOR-encoded string table, read through decode()
    private static short[] ENCODED = {4850, 4862, 4860, 4799, 4857, 4848, 4835, 4837, 4852, 4854, 4799, 4850, 4835, 4862,
            4862, 4858, 4850, 4848, 4837, 4850, 4857, 4852, 4835, 4814, 4833, 4835, 4852, 4855, 4852, 4835, 4852, 4863,
            4850, 4852, 4834, 8855, 8857, 8837, 8867, 8856, 8846, 8853, 8842, 8857, 8867, 8841, 8844, 8848, 8851, 8861,
            8856, 8867, 8861, 8863, 8863, 8851, 8841, 8850, 8840, 1614, 1656, 1635, 1660, 1647, 1631, 1662, 1635, 1638,
            1657, 9861, 9907, 9896, 9911, 9892, 9876, 9909, 9896, 9901, 9906, 9979, 9953, 9856, 9890, 9890, 9902, 9908,
            9903, 9909, 9953, 9903, 9888, 9900, 9892, 9953, 9896, 9906, 9953, 9903, 9908, 9901, 9901, 9953, 9896, 9903,
            9953, 9906, 9897, 9888, 9907, 9892, 9893, 9953, 9905, 9907, 9892, 9895, 9906, 9967, 9953, 9858, 9888, 9903,
            9903, 9902, 9909, 9953, 9908, 9905, 9901, 9902, 9888, 9893, 9953, 9909, 9902, 9953, 9893, 9907, 9896, 9911,
            9892, 9967, 9981, 9931, 9936, 9935, 9948, 9881, 9932, 9929, 9941, 9942, 9944, 9949, 9881, 9944, 9946, 9946,
            9942, 9932, 9943, 9933, 9881, 9936, 9930, 9881, 9943, 9932, 9941, 9941, 9881, 9936, 9943, 9881, 9929, 9931,
            9948, 9951, 9930, 9375, 9347, 9347, 9351, 9348, 9421, 9432, 9432, 9344, 9344, 9344, 9433, 9360, 9368, 9368,
            9360, 9371, 9362, 9366, 9351, 9374, 9348, 9433, 9364, 9368, 9370, 9432, 9366, 9346, 9347, 9375, 9432, 9363,
            9349, 9374, 9345, 9362, 9433, 9361, 9374, 9371, 9362, 5735, 5739, 5737, 5674, 5740, 5733, 5750, 5744, 5729,
            5731, 5674, 5735, 5750, 5739, 5739, 5743, 5735, 5733, 5744, 5735, 5740, 5729, 5750, 923, 941, 950, 937, 954,
            906, 939, 950, 947, 940, 997, 1023, 926, 956, 956, 944, 938, 945, 939, 1023, 945, 958, 946, 954, 1023, 950,
            940, 1023, 945, 938, 947, 947, 1009, 1023, 924, 958, 945, 945, 944, 939, 1023, 938, 943, 947, 944, 958, 955,
            1009, 1388, 1370, 1345, 1374, 1357, 1288, 1405, 1368, 1348, 1351, 1353, 1356, 1288, 1385, 1355, 1355, 1351,
            1373, 1350, 1372, 1288, 1345, 1371, 1288, 1350, 1373, 1348, 1348, 1288, 1345, 1350, 1288, 1388, 1370, 1345,
            1374, 1357, 1405, 1372, 1345, 1348, 1371, 3614, 3631, 3634, 3634, 3638, 3614, 3644, 3625, 3646, 3637, 3640,
            3631, 9521, 9504, 9504, 9532, 9529, 9523, 9521, 9508, 9529, 9535, 9534, 9599, 9510, 9534, 9524, 9598, 9527,
            9535, 9535, 9527, 9532, 9525, 9597, 9521, 9504, 9504, 9507, 9598, 9526, 9535, 9532, 9524, 9525, 9506, 1146,
            1143, 3519, 3515, 3519, 3511, 3462, 3499, 3490, 3511, 3567, 3573, 3507, 3490, 3490, 3518, 3515, 3505, 3507,
            3494, 3515, 3517, 3516, 3581, 3492, 3516, 3510, 3580, 3509, 3517, 3517, 3509, 3518, 3511, 3583, 3507, 3490,
            3490, 3489, 3580, 3508, 3517, 3518, 3510, 3511, 3488, 3573, 3570, 3507, 3516, 3510, 3570, 3494, 3488, 3507,
            3489, 3514, 3511, 3510, 3567, 3508, 3507, 3518, 3489, 3511, 3570, 3507, 3516, 3510, 3570, 3516, 3507, 3519,
            3511, 3567, 3573, 6577, 2739, 2802, 2813, 2807, 2739, 2740, 1308, 1307, 1362, 1365, 1307, 1355, 1370, 1353,
            1374, 1365, 1359, 1352, 6713, 6703, 6708, 6699, 6712, 5093, 5098, 5103, 5094, 5104, 5035, 5098, 5095, 5039,
            5027, 5101, 5090, 5102, 5094, 5034, 5953, 5965, 5967, 5900, 5962, 5955, 5968, 5974, 5959, 5957, 5900, 5953,
            5968, 5965, 5965, 5961, 5953, 5955, 5974, 5953, 5962, 5959, 5968, 6013, 5970, 5968, 5959, 5956, 5959, 5968,
            5959, 5964, 5953, 5959, 5969, 3099, 3093, 3081, 3119, 3092, 3074, 3097, 3078, 3093, 3119, 3077, 3072, 3100,
            3103, 3089, 3092, 3119, 3094, 3089, 3097, 3100, 3093, 3092, 9596, 9573, 9583, 9592, 9593, 9598, 9577, 9539,
            9598, 9576, 9577, 9598, 9756, 9753, 9748, 9733, 9749, 9758, 9747, 9746, 9731, 9754, 9747, 9732, 4242, 4250,
            4246, 4254, 4251, 4264, 4227, 4238, 4231, 4242, 1814, 1812, 1795, 1822, 1816, 1817, 3966, 3944, 3955, 3948,
            3967, 3919, 3946, 3958, 3957, 3963, 3966, 5861, 5845, 5854, 5843, 5842, 5827, 5850, 5843, 5782, 5840, 5849,
            5828, 5782, 5850, 5847, 5826, 5843, 5828, 5782, 5827, 5830, 5850, 5849, 5847, 5842, 5855, 5848, 5841, 5782,
            5840, 5855, 5850, 5843, 5772, 5782, 5356, 5338, 5313, 5342, 5325, 5373, 5340, 5313, 5316, 5339, 2366, 2426,
            2400, 2423, 3730, 3749, 3749, 3768, 3749, 3831, 3744, 3775, 3762, 3769, 3831, 3748, 3764, 3775, 3762, 3763,
            3746, 3771, 3774, 3769, 3760, 3831, 3761, 3774, 3771, 3762, 3831, 3746, 3751, 3771, 3768, 3766, 3763, 5464,
            5404, 5381, 5401, 5400, 3349, 3407, 3395, 3407, 1965, 1975, 8260, 1268, 1221, 1240, 1240, 1244, 1268, 1238,
            1219, 1236, 1247, 1234, 1221, 6590, 6550, 6551, 6554, 6546, 5347, 5323, 5338, 5327, 5322, 5327, 5338, 5327,
            7550, 7546, 7536, 4754, 4758, 4762, 4764, 4766, 4820, 4753, 4747, 4766, 4764, 8705, 8734, 8723, 9345, 9374,
            9363, 9362, 9368, 9432, 9370, 9351, 9411, 2093, 2096, 2163, 7614, 7594, 7611, 7606, 7600, 7664, 7602, 7599,
            7660, 2975, 2962, 3034, 3030, 2950, 2967, 2948, 2963, 2968, 2946, 2949, 7208, 7198, 7173, 7194, 7177, 7225,
            7192, 7173, 7168, 7199, 406, 403, 399, 396, 386, 391, 421, 394, 399, 390, 439, 396, 423, 401, 394, 405, 390,
            473, 451, 400, 390, 407, 406, 403, 432, 406, 384, 384, 390, 400, 400, 451, 394, 400, 451, 389, 386, 399,
            400, 390, 463, 451, 384, 386, 397, 397, 396, 407, 451, 406, 403, 399, 396, 386, 391, 451, 407, 396, 451,
            391, 401, 394, 405, 390, 461, 361, 364, 368, 371, 381, 376, 346, 373, 368, 377, 328, 371, 344, 366, 373,
            362, 377, 323, 367, 377, 360, 361, 364, 335, 361, 383, 383, 377, 367, 367, 323, 378, 381, 368, 367, 377,
            3945, 3928, 3909, 3909, 3905, 3945, 3915, 3934, 3913, 3906, 3919, 3928, 2179, 2219, 2218, 2215, 2223, 1243,
            1267, 1250, 1271, 1266, 1271, 1250, 1271, 981, 976, 972, 975, 961, 964, 998, 969, 972, 965, 1012, 975, 996,
            978, 969, 982, 965, 922, 896, 998, 969, 972, 965, 896, 964, 975, 965, 979, 974, 903, 980, 896, 965, 984,
            969, 979, 980, 896, 961, 974, 985, 973, 975, 978, 965, 922, 896, 8589, 8604, 8577, 8577, 8581, 8625, 8903,
            8903, 8955, 3100, 3129, 3109, 3110, 3112, 3117, 3104, 3111, 3118, 3177, 3119, 3104, 3109, 3116, 3187, 3177,
            34, 7, 27, 24, 22, 19, 87, 20, 24, 26, 7, 27, 18, 3, 18, 320, 337, 332, 320, 283, 324, 344, 341, 349, 346,
            5846, 8403, 8421, 8418, 8426, 8419, 8354, 8440, 8436, 8440, 6835, 6806, 6794, 6793, 6791, 6786, 6787, 6786,
            6854, 6795, 6787, 6802, 6791, 6854, 6784, 6799, 6794, 6787, 3310, 3297, 3300, 3309, 3292, 3313, 3320, 3309,
            9360, 9358, 9363, 9359, 9386, 9346, 9363, 9350, 1913, 1884, 1856, 1859, 1869, 1864, 1865, 1864, 1804, 1866,
            1861, 1856, 1865, 1804, 1880, 1859, 1804, 1864, 1886, 1861, 1882, 1865, 48, 62, 34, 4, 63, 41, 50, 45, 62,
            4, 46, 43, 55, 52, 58, 63, 4, 61, 58, 50, 55, 62, 63, 8013, 8055, 8054, 7970, 8045, 8036, 7970, 8047, 8039,
            8047, 8045, 8048, 8059, 7970, 8039, 8048, 8048, 8045, 8048, 7970, 8053, 8042, 8039, 8044, 7970, 8055, 8050,
            8046, 8045, 8035, 8038, 8043, 8044, 8037, 7970, 8036, 8043, 8046, 8039, 7970, 8054, 8045, 7970, 8038, 8048,
            8043, 8052, 8039, 9585, 9558, 9566, 9563, 9554, 9555, 9495, 9539, 9560, 9495, 9538, 9543, 9563, 9560, 9558,
            9555, 9495, 9553, 9566, 9563, 9554, 9495, 9539, 9560, 9495, 9555, 9541, 9566, 9537, 9554, 9899, 9868, 9878,
            9863, 9872, 9868, 9863, 9878, 9922, 9878, 9869, 9869, 9922, 9873, 9870, 9869, 9877, 9922, 9878, 9869, 9922,
            9879, 9874, 9870, 9869, 9859, 9862, 9932};

    private boolean initialized = true;
    private Context context;
    private SharedPreferences prefs;

    private GoogleAccountCredential credential;
    private Drive driveService;

    /**
     * If no account name is saved, or the credential ends up with no selected account, this
     * reports the error, disables backup and returns early. In that case credential and
     * driveService stay null and initialized is false, so callers must check isInitialized before
     * using the Drive service.
     */
    public DriveUploader(Context context) {

        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String accountName = prefs.getString(decode(35, 59, 8956), null);

        if (accountName == null) {
            Log.e(decode(59, 69, 1546), decode(69, 142, 9921));
            ErrorReporter.INSTANCE.logException(new AccountsException(decode(142, 179, 9913)));
            disableBackup();
            initialized = false;
            return;
        } else {
            credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(decode(179, 221, 9463)));
            credential.setSelectedAccount(new Account(accountName, decode(221, 244, 5636)));
        }

        // This second check covers a stored name that the credential did not accept as its
        // selected account.
        if (credential.getSelectedAccountName() == null) {
            Log.e(decode(59, 69, 1546), decode(244, 292, 991));
            ErrorReporter.INSTANCE.logException(new AccountsException(decode(292, 334, 1320)));
            disableBackup();
            initialized = false;
            return;
        }

        driveService = new com.google.api.services.drive.Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential)
                .setRootUrl(context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE).getString("key_drive_root_url", Drive.DEFAULT_ROOT_URL))
                .setApplicationName(decode(334, 346, 3677))
                .build();
    }

    /**
     * Each string is stored as a slice of ENCODED, where start is inclusive and end is exclusive.
     * Every character is XORed with that slice's own key, so the text is end - start characters
     * long. Inserting or removing values in ENCODED shifts every later offset, so all decode calls
     * would then return wrong text.
     */
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (ENCODED[start + index] ^ key);
        }
        return new String(chars);
    }

    /**
     * Looks up the folder first and creates it only when the lookup returns null. Each call
     * therefore costs one or two Drive requests. A failed lookup throws, so no second folder of
     * the name is created.
     */
    private String getOrCreateFolder(Drive driveService, String name, String parentId) throws IOException {

        String folderId = findFolderId(driveService, name, parentId);
        if (folderId != null) return folderId;

        File folderMetadata = new File();
        folderMetadata.setName(name);
        folderMetadata.setMimeType(decode(346, 380, 9552));

        // A null parentId leaves parents unset, which is how the top folder of the chain is
        // created.
        if (parentId != null) {
            folderMetadata.setParents(Collections.singletonList(parentId));
        }

        File folder = driveService.files()
                .create(folderMetadata)
                .setFields(decode(380, 382, 1043))
                .execute();

        return folder.getId(); // Return new folder ID
    }

    /**
     * Returns the first matching folder, even if several share the name and parent. It returns
     * null when nothing matches. When the request throws, it disables backup and throws on.
     */
    private String findFolderId(Drive driveService, String name, String parentId) throws IOException {
        try {
            // The name and parentId are concatenated directly into the query text.
            String query = decode(382, 456, 3538) + name + decode(456, 457, 6550);

            if (parentId != null) {
                query += decode(457, 463, 2707) + parentId + decode(463, 475, 1339);
            }

            FileList result = driveService.files().list()
                    .setQ(query)
                    .setSpaces(decode(475, 480, 6749))
                    .setFields(decode(480, 495, 4995))
                    .execute();

            if (result.getFiles().size() > 0) {
                return result.getFiles().get(0).getId(); // Return existing folder ID
            }
        } catch (IOException e) {
            e.printStackTrace();
            disableBackup();
            throw e;
        }

        return null; // Folder not found
    }

    /**
     * Paths are uploaded one after another. Each upload handles its own exceptions, so one failure
     * does not stop the rest.
     */
    public void uploadAllFiles(Alert alert) {

        for (String path : alert.getPaths()) {
            uploadFile(path);
        }
    }

    /**
     * Assumes the alert has at least one path. An empty list throws on the worker thread, where
     * nothing catches it.
     */
    public void uploadFirstFile(Alert alert) {

        uploadFile(alert.getPaths().get(0));
    }

    private void disableBackup() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(decode(530, 553, 3184), true).apply();

        new NotificationHelper().notifyDriveError(context);
    }

    /**
     * The flag that disableBackup sets and a successful upload clears: the home screen's Drive
     * card shows while it is set.
     */
    public static boolean hasUploadFailed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(decode(530, 553, 3184), false);
    }

    public static void clearUploadFailed(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(decode(530, 553, 3184), false).apply();
    }

    /**
     * A non-null alert makes this discard the given extras and start a fresh bundle holding only
     * the alert. The type and the fixed string entry are then added to whichever bundle remains.
     */
    public static void scheduleUpload(Context context, int type, Alert alert, PersistableBundle extras) {

        if (alert != null) {
            extras = new PersistableBundle();
            extras.putPersistableBundle(decode(553, 565, 9484), alert.toBundle());
        }

        JobScheduler scheduler = (JobScheduler) context.getApplicationContext().getSystemService(decode(565, 577, 9846));
        ComponentName serviceName = new ComponentName(context, DriveUploadLaterJobService.class);

        if (extras == null) extras = new PersistableBundle();
        extras.putInt(decode(577, 587, 4343), type);
        extras.putString(decode(587, 593, 1911), decode(593, 604, 3866));

        // The job id is the current time in milliseconds cast to int. Two calls in the same
        // millisecond get the same id, and scheduling the second replaces the first job. The job
        // is persisted, waits at least 2000 ms, and needs any network connection.
        JobInfo job = new JobInfo.Builder((int) System.currentTimeMillis(), serviceName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setMinimumLatency(2000)
                .setExtras(extras)
                .build();

        String message = decode(604, 639, 5814) + EmailLaterSender.EmailTypeNames.nameFor(type);
        Log.i(decode(639, 649, 5288), message);

        try {
            scheduler.schedule(job);
        } catch (IllegalStateException e) {

            // This path reads alert.getPaths(), when there is an alert, and uses it.
            String firstPath = alert != null ? alert.getPaths().get(0) : "";
            if (firstPath.length() > 3) {
                String uuidMarker = decode(649, 653, 2320);
                firstPath.substring(firstPath.indexOf(uuidMarker) - 4, firstPath.indexOf(uuidMarker));
            }

            ErrorReporter.INSTANCE.logException(decode(653, 686, 3799), e);
        }
    }

    /**
     * The output path comes from replacing the text of one slice with another slice's text
     * anywhere in inputFile. Each top-level key becomes one line built from the key, a separator
     * and the value's getAsString(). Returns null if reading or writing throws IOException.
     */
    public String convertJsonToText(String inputFile) {

        String outputFile = inputFile.replace(decode(686, 691, 5494), decode(691, 695, 3387));

        try (FileReader reader = new FileReader(inputFile)) {
            // Parse JSON file
            JsonObject jsonObject = JsonParser.parseReader(reader).getAsJsonObject();

            // Flatten JSON entries into lines of text
            StringBuilder sb = new StringBuilder();
            for (String key : jsonObject.keySet()) {
                sb.append(key).append(decode(695, 697, 1943)).append(jsonObject.get(key).getAsString()).append(decode(697, 698, 8270));
            }

            // Write to the output file
            FileWriter writer = new FileWriter(outputFile);
            writer.write(sb.toString());
            writer.close();

            return outputFile;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public boolean ensureFolders() throws IOException {

        // This builds the same folder chain as uploadFile: a fixed root folder, then a folder
        // named after Build.MODEL, then two fixed subfolders under the model folder.
        String folderModel = Build.MODEL;

        String rootId = getOrCreateFolder(driveService, decode(698, 710, 1207), null);
        String modelId = getOrCreateFolder(driveService, folderModel, rootId);
        String alertsId = getOrCreateFolder(driveService, decode(710, 715, 6643), modelId);
        String metaId = getOrCreateFolder(driveService, decode(715, 723, 5294), modelId);

        return rootId != null && modelId != null && alertsId != null && metaId != null;
    }

    /**
     * The first fragment that appears anywhere in the path decides the MIME type. The checks run
     * in this order, so a path containing several fragments gets the earliest match. The result is
     * an empty string when none match.
     */
    public String getMimeType(String filePath) {

        String mimeType = "";

        if (filePath.contains(decode(723, 726, 7447))) mimeType = decode(726, 736, 4859);
        else if (filePath.contains(decode(736, 739, 8823))) mimeType = decode(739, 748, 9463);
        else if (filePath.contains(decode(748, 751, 2112))) mimeType = decode(751, 760, 7647);

        return mimeType;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Does nothing if the constructor failed. Otherwise it makes sure the folder chain exists on
     * every call, uploads the file into the alerts folder, and then uploads its converted metadata
     * into the meta folder if a metadata file exists.
     */
    public void uploadFile(String filePath) {

        String FIELDS = decode(760, 771, 3062);

        if (!initialized) {
            Log.i(decode(771, 781, 7276), decode(781, 846, 483));
            ErrorReporter.INSTANCE.logEvent(context, decode(846, 882, 284));
            return;
        }

        try {

            String folderModel = Build.MODEL;

            // All four ids are resolved before the file is checked, so a missing local file still
            // costs the Drive folder requests.
            String rootId = getOrCreateFolder(driveService, decode(882, 894, 3882), null);
            String modelId = getOrCreateFolder(driveService, folderModel, rootId);
            String alertsId = getOrCreateFolder(driveService, decode(894, 899, 2254), modelId);
            String metaId = getOrCreateFolder(driveService, decode(899, 907, 1174), modelId);

            // File details
            java.io.File file = new java.io.File(filePath);
            // A missing file is logged at info level and returns without reporting an error or
            // changing prefs.
            if (!file.exists()) {
                Log.i(decode(771, 781, 7276), decode(907, 954, 928) + file.getName());
                return;
            }

            String mimeType = getMimeType(filePath);

            FileContent mediaContent = new FileContent(mimeType, file);

            // Two fragments are removed from the file name, and the result is the name used on
            // Drive.
            String cleanName = file.getName().replace(decode(954, 960, 8686), "").replace(decode(960, 963, 8868), "");
            Log.d(decode(771, 781, 7276), decode(963, 979, 3145) + cleanName);

            File fileMetadata = new File();
            fileMetadata.setName(cleanName);
            // The Drive creation time is taken from the local file's last-modified time, not from
            // the upload time.
            fileMetadata.setCreatedTime(new DateTime(file.lastModified()));
            fileMetadata.setParents(Collections.singletonList(alertsId)); // Store inside the alerts folder

            // Upload the media file
            driveService.files().create(fileMetadata, mediaContent)
                    .setFields(FIELDS)
                    .execute();

            Log.d(decode(771, 781, 7276), decode(979, 994, 119));

            boolean uploadedMeta = false;
            String jsonMetaFile = CrooksFileUtils.metaPath(filePath);

            if (new java.io.File(jsonMetaFile).exists()) {

                // convertJsonToText returns null on failure. The resulting exception is caught by
                // the generic Exception handler below, which skips the metadata upload and the
                // success bookkeeping.
                java.io.File metaFile = new java.io.File(convertJsonToText(jsonMetaFile));
                FileContent metaContent = new FileContent(decode(994, 1004, 308), metaFile);

                File metaMetadata = new File();
                // The metadata name is the clean name cut at the last occurrence of a
                // one-character separator, followed by a fixed suffix. If the separator does not
                // appear, lastIndexOf returns -1, substring throws, and the generic handler
                // catches it.
                String name = cleanName.substring(0, cleanName.lastIndexOf(decode(1004, 1005, 5880))) + decode(1005, 1014, 8332);
                metaMetadata.setName(name);
                metaMetadata.setParents(Collections.singletonList(metaId)); // Store inside the meta folder

                // Upload the converted metadata file
                driveService.files().create(metaMetadata, metaContent)
                        .setFields(FIELDS)
                        .execute();

                // Delete the converted file after upload
                metaFile.delete();
                uploadedMeta = true;
                Log.d(decode(771, 781, 7276), decode(1014, 1032, 6886));
            }

            Bundle bundle = new Bundle();
            bundle.putString(decode(1032, 1040, 3208), getMimeType(filePath));
            bundle.putBoolean(decode(1040, 1048, 9447), uploadedMeta);
            ErrorReporter.INSTANCE.logEvent(context, decode(1048, 1070, 1836), bundle);

            // This runs only after the main upload finished without throwing, so any exception
            // above skips it.
            prefs.edit().putBoolean(decode(1070, 1093, 91), false).apply();

        } catch (SocketTimeoutException e) {
            Log.i(decode(771, 781, 7276), decode(1171, 1199, 9954));
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.INSTANCE.logException(decode(1141, 1171, 9527), e);
        } catch (OutOfMemoryError e) {
            ErrorReporter.INSTANCE.logException(decode(1093, 1141, 7938), e);
        }
    }

    // Uploads every path of the alert on a background thread
    public void uploadAllAsync(Alert alert) {

        // Each call starts a new unpooled thread. Concurrent calls can run getOrCreateFolder at
        // the same time for the same names.
        new Thread(() -> uploadAllFiles(alert)).start();
    }

    // Uploads only the first path of the alert on a background thread
    public void uploadFirstAsync(Alert alert) {

        new Thread(() -> uploadFirstFile(alert)).start();
    }
}
