package com.melterex.crookcatcher.utilities;

import androidx.preference.PreferenceManager;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

import standin.google.GoogleSignIn;
import standin.google.GoogleSignInClient;

/**
 * Runs Google sign-in from a fragment, saves the account email, then prepares the uploader's
 * folders before it reports success through SignInCallback.
 */
public class GoogleSignInHelper {

    private GoogleSignInClient signInClient;
    private ActivityResultLauncher<Intent> signInLauncher;

    public GoogleSignInHelper(AppCompatActivity activity, Fragment fragment, SignInCallback callback) {

        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestScopes(new Scope(encodedString(0, 42, 8865))).build();

        this.signInClient = GoogleSignIn.getClient(activity, options);

        // AndroidX only allows registerForActivityResult before the fragment reaches STARTED, so
        // build this helper while the fragment is being created, not in response to a click.
        this.signInLauncher = fragment.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {

                    // A non-OK result code or a result with no Intent is reported as a cancel, not
                    // an error.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {

                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());

                        try {

                            // Successfully signed in
                            GoogleSignInAccount account = task.getResult(ApiException.class);
                            // commit() writes synchronously, so the email is saved before the
                            // background work below starts.
                            PreferenceManager.getDefaultSharedPreferences(activity)
                                    .edit()
                                    .putString(encodedString(320, 344, 3255), account.getEmail())
                                    .commit();

                            // Uploader setup and folder creation can block, so they run off the
                            // main thread. Sign-in success is reported only after the folders
                            // exist.
                            new Thread(() -> {
                                String TAG = encodedString(42, 59, 5678);

                                if (activity == null) return;

                                try {

                                    Log.i(TAG, encodedString(59, 94, 8612));
                                    DriveUploader uploader = new DriveUploader(activity);

                                    // If the uploader did not initialize, this is reported and
                                    // handed back as a cancel, and no folder work is tried.
                                    if (!uploader.isInitialized()) {
                                        ErrorReporter.INSTANCE.logException(new Exception(encodedString(94, 133, 7977)));
                                        Log.i(TAG, encodedString(133, 159, 2200));
                                        // Posted to the UI thread because this lambda runs on the
                                        // worker thread.
                                        activity.runOnUiThread(callback::onCancelled);
                                        return;
                                    }

                                    // The boolean from ensureFolders alone decides between
                                    // onSignedIn and onException.
                                    boolean didInitFolders = uploader.ensureFolders();
                                    Log.i(TAG, encodedString(159, 196, 7032) + didInitFolders);

                                    if (didInitFolders) activity.runOnUiThread(() -> callback.onSignedIn(account));
                                    else {
                                        ErrorReporter.INSTANCE.logException(new Exception(encodedString(196, 252, 8952)));
                                        callback.onException(new Exception(encodedString(252, 285, 4588)));
                                    }

                                } catch (IOException e) {
                                    // An IOException from the uploader goes straight to
                                    // onException from the worker thread.
                                    callback.onException(e);
                                }
                            }).start();


                        } catch (ApiException e) {
                            // getResult throws ApiException when the returned sign-in task failed,
                            // so nothing is stored in that case.
                            callback.onException(e);
                        }
                    } else {
                        callback.onCancelled();
                    }
                });
    }

    /**
     * Needs a constructed helper. The result arrives in the callback registered in the
     * constructor, not as a return value.
     */
    public void startSignIn() {
        Intent signInIntent = signInClient.getSignInIntent();
        signInLauncher.launch(signInIntent);
    }

    private static short[] encodedChars = {8905, 8917, 8917, 8913, 8914, 8859, 8846, 8846, 8918, 8918, 8918, 8847, 8902, 8910, 8910, 8902, 8909, 8900, 8896, 8913, 8904, 8914, 8847, 8898, 8910, 8908, 8846, 8896, 8916, 8917, 8905, 8846, 8901, 8915, 8904, 8919, 8900, 8847, 8903, 8904, 8909, 8900, 5738, 5724, 5703, 5720, 5707, 5757, 5703, 5705, 5696, 5735, 5696, 5734, 5707, 5698, 5726, 5707, 5724, 8672, 8662, 8653, 8658, 8641, 8695, 8653, 8643, 8650, 8685, 8650, 8684, 8641, 8648, 8660, 8641, 8662, 8606, 8580, 8679, 8662, 8641, 8645, 8656, 8653, 8650, 8643, 8580, 8642, 8651, 8648, 8640, 8641, 8662, 8663, 8045, 8027, 8000, 8031, 8012, 7945, 8026, 8012, 8029, 8028, 8025, 7945, 8015, 8008, 8000, 8005, 8012, 8013, 7945, 8000, 8007, 7945, 8045, 8027, 8000, 8031, 8012, 8058, 8000, 8014, 8007, 8032, 8007, 8033, 8012, 8005, 8025, 8012, 8027, 2270, 2297, 2289, 2292, 2301, 2300, 2232, 2284, 2295, 2232, 2299, 2295, 2294, 2294, 2301, 2299, 2284, 2232, 2284, 2295, 2232, 2300, 2282, 2289, 2286, 2301, 6972, 6922, 6929, 6926, 6941, 6955, 6929, 6943, 6934, 6961, 6934, 6960, 6941, 6932, 6920, 6941, 6922, 6978, 7000, 6974, 6935, 6932, 6940, 6941, 6922, 6923, 7000, 6939, 6922, 6941, 6937, 6924, 6941, 6940, 7000, 6981, 7000, 8892, 8842, 8849, 8846, 8861, 8920, 8862, 8855, 8852, 8860, 8861, 8842, 8920, 8843, 8844, 8842, 8845, 8859, 8844, 8845, 8842, 8861, 8920, 8843, 8861, 8844, 8845, 8840, 8920, 8862, 8857, 8849, 8852, 8861, 8860, 8920, 8849, 8854, 8920, 8892, 8842, 8849, 8846, 8861, 8875, 8849, 8863, 8854, 8881, 8854, 8880, 8861, 8852, 8840, 8861, 8842, 4522, 4493, 4485, 4480, 4489, 4488, 4556, 4504, 4483, 4556, 4495, 4510, 4489, 4493, 4504, 4489, 4556, 4490, 4483, 4480, 4488, 4489, 4510, 4556, 4511, 4504, 4510, 4505, 4495, 4504, 4505, 4510, 4489, 163, 175, 173, 238, 168, 161, 178, 180, 165, 167, 238, 163, 178, 175, 175, 171, 163, 161, 180, 163, 168, 165, 178, 159, 176, 178, 165, 166, 165, 178, 165, 174, 163, 165, 179, 3292, 3282, 3278, 3304, 3283, 3269, 3294, 3265, 3282, 3304, 3266, 3271, 3291, 3288, 3286, 3283, 3304, 3286, 3284, 3284, 3288, 3266, 3289, 3267};

    // XOR-decodes the slice [start, end) of encodedChars with the given key
    private static String encodedString(int start, int end, int offset) {
        // The result length is end - start, so (0, 42, key) yields 42 chars. Needs 0 <= start <=
        // end <= encodedChars.length, or the array access or allocation throws.
        char[] decodedChars = new char[end - start];
        for (int i = 0; i < end - start; i++)
            decodedChars[i] = (char) (encodedChars[start + i] ^ offset);
        return new String(decodedChars);
    }

    /**
     * onSignedIn and onCancelled are posted to the UI thread from the worker. The other calls run
     * on whichever thread reached them.
     */
    public interface SignInCallback {
        void onSignedIn(GoogleSignInAccount account);

        void onCancelled();

        void onException(Exception e);
    }
}
