package com.melterex.crookcatcher.alert;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /** Without a location permission it looks up nothing, and still ends cleanly. */
    @Test
    public void withoutPermissionItStartsAndStops() {
        // No location permission is granted here; flags 0 and start id 1 are those of a first
        // start.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1).destroy();

        // The flag must be cleared by destroy even when no lookup ever ran.
        assertFalse(LocationService.running);
    }
}
