package com.melterex.crookcatcher;

import android.location.Location;

/**
 * Pairs a photo's location with its capture time. Only the location is exposed.
 */
public class ImageExifDataObject {

    private Location location;
    private String captureTime;

    public ImageExifDataObject(Location location, String captureTime) {
        this.location = location;
        this.captureTime = captureTime;
    }

    public Location getLocation()
    {
        return this.location;
    }

}
