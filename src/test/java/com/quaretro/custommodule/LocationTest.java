/*
 * Checks getCurrentLocation against Robolectric's location manager. With ACCESS_FINE_LOCATION
 * granted and a simulated GPS fix, the promise resolves with a coords map and a timestamp. Without
 * the permission, or without a fix, it rejects, and each case gives its own code or message.
 */
package com.quaretro.custommodule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.quaretro.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
  @Test
  public void getCurrentLocationResolvesTheDevicesFix() {
    ReactApplicationContext context = Host.context();
    Host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(52.52);
    fix.setLongitude(13.405);
    fix.setAltitude(34);
    fix.setAccuracy(5);
    fix.setBearing(90);
    fix.setSpeed(1.5f);
    fix.setTime(1700000000000L);
    // The simulated fix gives the module a GPS location to report.
    shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(fix);
    Host.Answer answer = new Host.Answer();
    ((EFYCustomModule) Host.module(context, "EFYCustomModule")).getCurrentLocation(answer.promise);
    // Bearing comes back as heading, and every number comes back as a double: altitude 34 becomes
    // 34.0, and time 1700000000000 ms becomes 1.7e12.
    assertEquals(JavaOnlyMap.of("coords", JavaOnlyMap.of("latitude", 52.52, "longitude", 13.405, "altitude", 34.0,
        "accuracy", 5.0, "heading", 90.0, "speed", 1.5), "timestamp", 1.7e12), answer.await().value());
  }

  @Test
  public void getCurrentLocationRejectsWithoutPermissionOrFix() {
    ReactApplicationContext context = Host.context();
    Host.Answer answer = new Host.Answer();
    ((EFYCustomModule) Host.module(context, "EFYCustomModule")).getCurrentLocation(answer.promise);
    // No permission has been granted yet, so the call rejects with the code Location Manager.
    assertEquals("Location Manager", answer.await().code());
    Host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
    Host.Answer noFix = new Host.Answer();
    ((EFYCustomModule) Host.module(context, "EFYCustomModule")).getCurrentLocation(noFix.promise);
    // Permission is granted but no fix was simulated, so the call rejects with the message Failed
    // to get location.
    assertEquals("Failed to get location", noFix.await().message());
  }
}
