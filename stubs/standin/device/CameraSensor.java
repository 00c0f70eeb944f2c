// Stand-in for the front camera's image sensor, which these machines lack: Robolectric's camera
// hands the picture callback an empty picture. Where the platform's camera gives none, the capture
// gets the JPEG frame that the run or the test put before the sensor; a picture that the camera
// does deliver (on a device) passes through unchanged.
package standin.device;

public final class CameraSensor {

    private static volatile byte[] frame;

    private CameraSensor() {
    }

    /** What the sensor sees from now on (a JPEG); null takes it away. */
    public static void setFrame(byte[] jpeg) {
        frame = jpeg;
    }

    /** The picture of a capture: the camera's own, or the frame before the sensor when it gave none. */
    public static byte[] picture(byte[] fromCamera) {
        byte[] current = frame;
        if ((fromCamera == null || fromCamera.length == 0) && current != null) {
            // Cloned so a caller's edits leave the frame as set.
            return current.clone();
        }
        return fromCamera;
    }
}
