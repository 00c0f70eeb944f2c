package com.melterex.crookcatcher.alert;

// SHELL: placeholder so that the build compiles; the capture issue writes the real service.
public class CameraServiceWithMic extends CameraService {
}
