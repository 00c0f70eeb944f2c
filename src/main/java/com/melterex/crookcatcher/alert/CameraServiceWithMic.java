package com.melterex.crookcatcher.alert;

/**
 * The capture service when the microphone may be used (AppUtils.getCameraServiceClass picks it):
 * the video has sound, and without a video the sound is recorded on its own.
 */
public class CameraServiceWithMic extends CameraService {

    /**
     * The only change from CameraService: the capture may use the microphone.
     */
    @Override
    protected boolean usesMic() {
        return true;
    }
}
