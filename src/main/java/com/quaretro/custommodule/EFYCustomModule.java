/*
 * Exposes device features to React Native JavaScript: it plays bundled sounds, schedules and
 * cancels local notifications through AlarmManager, reads the current location, measures a remote
 * image and registers a font file. The field mp holds the latest sound's player, so stopPlayer can
 * halt it before another starts. Notifications are keyed by their numeric id, which becomes the
 * PendingIntent request code, so removeLocalNotifications must be given the ids that
 * configureLocalNotifications scheduled. Results go back through a Promise or an error-first
 * Callback, and the location client is created on the first request and reused.
 */
package com.quaretro.custommodule;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.quaretro.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.assets.ReactFontManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class EFYCustomModule extends ReactContextBaseJavaModule {
  /**
   * Replaced on each play call; the completion listener releases the player but does not set this
   * field to null.
   */
  private MediaPlayer mp;
  private FusedLocationProviderClient fusedLocationClient;
  private final ReactApplicationContext reactContext;

  EFYCustomModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  @NonNull
  @Override
  public String getName() {
    return "EFYCustomModule";
  }

  @ReactMethod
  public void playLikeSound() {
    // Stopping first keeps sounds from overlapping: a still-playing earlier player is stopped and
    // released before the field is overwritten.
    stopPlayer();
    mp = MediaPlayer.create(getReactApplicationContext(), R.raw.like);
    // The listener's parameter shadows the field and is the finished player, whose native
    // resources are freed when the sound ends.
    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        mp.reset();
        mp.release();
      }
    });
    mp.start();
  }

  @ReactMethod
  public void playBonusSound() {
    stopPlayer();
    mp = MediaPlayer.create(getReactApplicationContext(), R.raw.bonus);
    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        mp.reset();
        mp.release();
      }
    });
    mp.start();
  }

  /**
   * Only a player that is still playing is stopped; a finished one was already released by its
   * listener. Any exception is swallowed so the new sound still starts.
   */
  private void stopPlayer() {
    try {
      if (mp != null && mp.isPlaying()) {
        mp.stop();
        mp.reset();
        mp.release();
      }
    } catch (Exception e) {
    }
  }

  @ReactMethod
  public void configureLocalNotifications(ReadableArray notificationData) {
    // Each entry needs "id", "title", "desc" and "startDate"; every value of the optional
    // "userInfo" map is read as a string and copied into the extras.
    for (int i = 0; i < notificationData.size(); ++i) {
      ReadableMap n = notificationData.getMap(i);
      Intent notificationIntent = new Intent(reactContext, LocalNotificationPublisher.class);
      notificationIntent.putExtra("title", n.getString("title"));
      notificationIntent.putExtra("message", n.getString("desc"));
      ReadableMap userInfo = n.getMap("userInfo");
      if (userInfo != null) {
        Bundle extras = new Bundle();
        ReadableMapKeySetIterator iterator = userInfo.keySetIterator();
        while (iterator.hasNextKey()) {
          String key = iterator.nextKey();
          String value = userInfo.getString(key);
          extras.putString(key, value);
        }
        notificationIntent.putExtras(extras);
      }
      // The id is the request code, so rescheduling an id with FLAG_UPDATE_CURRENT replaces the
      // extras of the existing PendingIntent.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(reactContext, n.getInt("id"), notificationIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      AlarmManager alarmManager = (AlarmManager) reactContext.getSystemService(Context.ALARM_SERVICE);
      if (alarmManager != null) {
        // startDate is seconds since the epoch, turned into milliseconds, e.g. 90.5 becomes 90500;
        // setting an alarm for a matching PendingIntent replaces the earlier alarm, so an id never
        // fires twice.
        alarmManager.set(AlarmManager.RTC_WAKEUP, (long)(n.getDouble("startDate") * 1000), pendingIntent);
      }
    }
  }

  @ReactMethod
  public void removeLocalNotifications(ReadableArray notificationIdList) {
    // A null list does nothing.
    if (notificationIdList != null) {
      AlarmManager alarmManager = (AlarmManager) reactContext.getSystemService(Context.ALARM_SERVICE);
      for (int i = 0; i < notificationIdList.size(); ++i) {
        int notificationId = notificationIdList.getInt(i);
        // No extras are needed, as PendingIntent matching ignores them; the component plus the id
        // as request code finds the scheduled intent.
        Intent notificationIntent = new Intent(reactContext, LocalNotificationPublisher.class);
        // FLAG_NO_CREATE returns null instead of creating one, so ids never scheduled or already
        // removed are skipped.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(reactContext, notificationId, notificationIntent,
          PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null && alarmManager != null) {
          alarmManager.cancel(pendingIntent);
          // Cancelling the PendingIntent as well means a later lookup with FLAG_NO_CREATE finds
          // nothing.
          pendingIntent.cancel();
        }
      }
    }
  }

  @ReactMethod
  public void getCurrentLocation(Promise promise) {
    if (fusedLocationClient == null) {
      fusedLocationClient = LocationServices.getFusedLocationProviderClient(getReactApplicationContext());
    }

    // Either permission suffices; the promise is rejected only when both are missing, and no
    // permission is requested here.
    if (ActivityCompat.checkSelfPermission(getReactApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(getReactApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      promise.reject("Location Manager", "Failed to get location");
      return;
    }

    // With a null cancellation token the request cannot be cancelled; the listener runs once with
    // a fix or a failure.
    fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
      .addOnCompleteListener(new OnCompleteListener<Location>() {
        @Override
        public void onComplete(@NonNull Task<Location> task) {
          // A successful task can still carry a null result when no fix is available, which is
          // rejected like a failure.
          if (task.isSuccessful() && task.getResult() != null) {
            Location location = task.getResult();
            WritableMap locationMap = Arguments.createMap();
            // The result has the shape {coords, timestamp}; heading is the bearing in degrees and
            // timestamp is epoch milliseconds as a double.
            WritableMap coordinatesMap = Arguments.createMap();
            coordinatesMap.putDouble("latitude", location.getLatitude());
            coordinatesMap.putDouble("longitude", location.getLongitude());
            coordinatesMap.putDouble("altitude", location.getAltitude());
            coordinatesMap.putDouble("accuracy", location.getAccuracy());
            coordinatesMap.putDouble("heading", location.getBearing());
            coordinatesMap.putDouble("speed", location.getSpeed());
            locationMap.putMap("coords", coordinatesMap);
            locationMap.putDouble("timestamp", location.getTime());
            promise.resolve(locationMap);
          } else {
            promise.reject("Location Manager", "Failed to get location");
          }
        }
      });
  }

  @ReactMethod
  public void getImageSizeFromUrl(String imageUrl, Promise promise) {
    HttpURLConnection connection = null;
    try {
      URL url = new URL(imageUrl);
      connection = (HttpURLConnection) url.openConnection();
      connection.setDoInput(true);
      connection.connect();
      InputStream inputStream = connection.getInputStream();

      BitmapFactory.Options options = new BitmapFactory.Options();
      // Only the header is decoded, so no pixel memory is allocated; an undecodable stream leaves
      // width and height at -1 in the result.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(inputStream, null, options);

      WritableMap result = Arguments.createMap();
      result.putInt("width", options.outWidth);
      result.putInt("height", options.outHeight);

      promise.resolve(result);
    } catch (IOException e) {
      // A malformed URL and HTTP errors raised by getInputStream are both IOExceptions and end
      // here.
      promise.reject("Error getting image size", e);
    } finally {
      // Runs on success and failure alike, so an opened connection is disconnected on every path.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * The callback gets one error string on failure, or null followed by the font name on success.
   */
  @ReactMethod
  public void loadFontFromFile(ReadableMap options, final Callback callback) {
    Activity currentActivity = getReactApplicationContext().getCurrentActivity();
    if (currentActivity == null) {
      callback.invoke("Invalid activity");
      return;
    }
    String filePath = null;
    String fontName = null;
    if (options.hasKey("filePath")) {
      filePath = options.getString("filePath");
    }
    // The name is optional; when absent, a null fontName is passed to setTypeface and the callback
    // as is.
    if (options.hasKey("name")) {
      fontName = options.getString("name");
    }
    if (filePath == null || filePath.isEmpty()) {
      callback.invoke("filePath property empty");
      return;
    }
    File fontFile = new File(filePath);
    if (!fontFile.exists() || !fontFile.canRead()) {
      callback.invoke("invalid file");
      return;
    }
    // Throwable is caught so any error while creating or registering the font reaches the callback
    // as a message.
    try {
      Typeface typeface = Typeface.createFromFile(fontFile);
      // The typeface is registered for the style the font file itself reports, e.g.
      // Typeface.NORMAL for a regular face.
      ReactFontManager.getInstance().setTypeface(fontName, typeface.getStyle(), typeface);
    } catch (Throwable ex) {
      callback.invoke(ex.getMessage());
      return;
    }
    callback.invoke(null, fontName);
  }
}
