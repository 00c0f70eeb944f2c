package com.melterex.crookcatcher;

import android.location.Location;

/**
 * EXIF values read from a photo. The location may be null when the photo has no geotag.
 * captureTime is stored but has no accessor.
 */
public class Object_ImageExifData {

    private String captureTime;

    private Location location;



    public Object_ImageExifData(Location location, String captureTime) {
        this.location = location;
        this.captureTime = captureTime;
    }

    public Location getLocation() {
        return location;
    }
}
