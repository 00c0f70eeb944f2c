package com.melterex.crookcatcher.alert;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.melterex.crookcatcher.preferences.AlarmPreference;
import com.melterex.crookcatcher.utilities.AppUtils;
import com.melterex.crookcatcher.utilities.ErrorReporter;

import java.io.IOException;



/**
 * Foreground (media playback) service that the capture service starts when the alarm is on: plays
 * the alarm sound over and over on the alarm stream until it is stopped, which AdminReceiver does
 * when the phone is unlocked.
 */
public class SoundService extends Service {

    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUtils.startAsForeground(this);
        // A second start while the alarm plays leaves the one sound playing.
        if (player != null) {
            return START_NOT_STICKY;
        }
        player = new MediaPlayer();
        try {
            // Attributes must be set before the data source is prepared. The alarm usage plays on
            // the alarm stream, not the media one.
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(this, Uri.parse(AlarmPreference.getSelectedSound(this)));
            player.setLooping(true);
            // Prepared synchronously, on the main thread.
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            Log.e("SoundService", "The alarm could not be played", e);
            ErrorReporter.INSTANCE.logException(e);
            // The player that failed is released in onDestroy.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
