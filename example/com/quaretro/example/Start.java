// The start: does the host's part for calls given on the command line, the way React Native's
// bridge would (see README). Run by Maven as a Robolectric test, kept out of the test suite.
//   mvn -B -q test -Dtest=Start -Dcalls='RNCustomTM.isRTL("שלום"); NoSuch.call()'
// Settings (system properties): grant=ACCESS_FINE_LOCATION,...  usb=vendorId:productName[:denied]
//   bt=mac:name  location=lat,lon,alt,accuracy,bearing,speed  wallet=true  wait=seconds
package com.quaretro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * RobolectricTestRunner runs run() inside a simulated Android application, which is why Maven
 * starts this class with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * Notifications already printed. shown.add returns false for one seen before, so each polling
   * pass in run prints only the notifications posted since the last pass.
   */
  private final Set<Notification> shown = new HashSet<>();
  /**
   * The USB device attached by the usb setting when it has a third part, which leaves it without
   * permission. call grants it through Host.permitUsb and then clears this field, so the grant
   * happens at most once per run.
   */
  private static android.hardware.usb.UsbDevice askingUsb;
  /**
   * getLastRequestedPermission keeps returning the same request after later calls. The request
   * already printed is kept here, so each request is reported only once.
   */
  private static ShadowActivity.PermissionsRequest lastAsked;

  @Test
  public void run() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    ReactApplicationContext context = Host.context();
    // Called for its side effect. The first lookup for a context creates all the package's modules
    // and caches them, so they exist before settings grants permissions, attaches a USB device or
    // simulates a location.
    Host.module(context, "");
    settings(app);
    // Runs whatever the setup posted to the main looper before the first call.
    shadowOf(Looper.getMainLooper()).idle();
    // The lookahead splits only at a semicolon followed by the start of a Module.method( call, so
    // semicolons inside arguments stay: 'A.f("x;y"); B.g()' gives 'A.f("x;y")' and 'B.g()'. With
    // no calls, the single empty piece is skipped as blank.
    for (String call : System.getProperty("calls", "").split(";\\s*(?=\\w+\\.\\w+\\()")) {
      if (!call.isBlank()) {
        call(context, call.trim());
      }
    }
    // wait is in whole seconds, default 0. The do-while polls at least once, so with wait=0 due
    // alarms still fire and notifications still print. With wait=3 it polls about every 100 ms for
    // three seconds.
    long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("wait", "0"));
    do {
      Host.fireDueAlarms();
      notifications(app);
      Thread.sleep(100);
    } while (System.currentTimeMillis() < end);
  }

  private void settings(Context app) throws Exception {
    // Each comma-separated name gets the android.permission. prefix:
    // grant=CAMERA,ACCESS_FINE_LOCATION grants android.permission.CAMERA and
    // android.permission.ACCESS_FINE_LOCATION. Blank pieces, including the empty default, grant
    // nothing.
    for (String permission : System.getProperty("grant", "").split(",")) {
      if (!permission.isBlank()) {
        Host.grant("android.permission." + permission.trim());
      }
    }
    // Registered before any call, so a module that plays one of these raw sounds finds its length.
    Host.soundLengths();
    String usb = System.getProperty("usb");
    if (usb != null) {
      String[] parts = usb.split(":");
      // Integer.decode takes decimal or 0x hex, so usb=0x04F9:QL-820NWB attaches vendor 1273 with
      // product id 1 and permission. usb=0x04F9:QL-820NWB:denied attaches it without permission.
      // Any third part counts, whatever its text.
      android.hardware.usb.UsbDevice device = Host.attachUsb(Integer.decode(parts[0]), 1, parts[1], parts.length < 3);
      askingUsb = parts.length < 3 ? null : device;
    }
    String bt = System.getProperty("bt");
    if (bt != null) {
      // Split at the last colon because the MAC address has colons of its own:
      // bt=00:11:22:33:44:55:Printer pairs 00:11:22:33:44:55 named Printer. A name therefore
      // cannot contain a colon.
      Host.pairBluetooth(bt.substring(0, bt.lastIndexOf(':')), bt.substring(bt.lastIndexOf(':') + 1));
    }
    String fix = System.getProperty("location");
    if (fix != null) {
      // Six values in the order latitude, longitude, altitude, accuracy, bearing, speed. Fewer
      // throws ArrayIndexOutOfBoundsException before anything is simulated, and extra values are
      // ignored.
      String[] v = fix.split(",");
      Location location = new Location(LocationManager.GPS_PROVIDER);
      location.setLatitude(Double.parseDouble(v[0]));
      location.setLongitude(Double.parseDouble(v[1]));
      location.setAltitude(Double.parseDouble(v[2]));
      location.setAccuracy(Float.parseFloat(v[3]));
      location.setBearing(Float.parseFloat(v[4]));
      location.setSpeed(Float.parseFloat(v[5]));
      location.setTime(System.currentTimeMillis());
      shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }
    // like Android, starting an activity that no installed app takes throws ActivityNotFoundException
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    ShadowPackageManager packages = shadowOf(app.getPackageManager());
    // the system's permission controller takes the app's permission requests
    ComponentName controller = new ComponentName(app.getPackageManager().getPermissionControllerPackageName(),
        "GrantPermissionsActivity");
    // With checkActivities on, an activity start that nothing resolves throws. This activity and
    // its REQUEST_PERMISSIONS filter give the permission-request intent a target.
    packages.addActivityIfNotPresent(controller);
    IntentFilter request = new IntentFilter("android.content.pm.action.REQUEST_PERMISSIONS");
    request.addCategory(Intent.CATEGORY_DEFAULT);
    packages.addIntentFilterForActivity(controller, request);
    // Boolean.getBoolean is true only when the property equals "true", ignoring case; wallet=yes
    // leaves Wallet uninstalled.
    if (Boolean.getBoolean("wallet")) {
      // Google Wallet: takes the save link, opens pass files, and has a launcher activity
      ComponentName wallet = new ComponentName("com.google.android.apps.walletnfcrel", "Wallet");
      IntentFilter link = new IntentFilter(Intent.ACTION_VIEW);
      link.addCategory(Intent.CATEGORY_DEFAULT);
      link.addDataScheme("https");
      link.addDataAuthority("pay.google.com", null);
      IntentFilter pass = new IntentFilter(Intent.ACTION_VIEW, "application/vnd.apple.pkpass");
      pass.addCategory(Intent.CATEGORY_DEFAULT);
      pass.addDataScheme("content");
      IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
      launcher.addCategory(Intent.CATEGORY_LAUNCHER);
      packages.addActivityIfNotPresent(wallet);
      // The link and pass filters make the save link and a pkpass content view resolve to this
      // activity. The launcher filter lets getLaunchIntentForPackage find the package.
      for (IntentFilter filter : new IntentFilter[] {link, pass, launcher}) {
        packages.addIntentFilterForActivity(wallet, filter);
      }
    }
  }

  private void notifications(Context app) {
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification n : shadowOf(manager).getAllNotifications()) {
      if (shown.add(n)) {
        System.out.println("notification [" + n.getChannelId() + "] "
            + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
            + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.extras);
      }
    }
  }

  /**
   * Runs one call written as Module.method(args). The text between the first '(' and the last ')'
   * is wrapped in brackets and parsed as a JSON array, so 'RNCustomTM.isRTL("שלום")' gives module
   * RNCustomTM, method isRTL and the arguments ["שלום"]. An unknown module or method is printed
   * rather than thrown.
   */
  private static void call(ReactApplicationContext context, String call) throws Exception {
    int open = call.indexOf('(');
    String[] name = call.substring(0, open).split("\\.");
    JSONArray json = new JSONArray("[" + call.substring(open + 1, call.lastIndexOf(')')) + "]");
    NativeModule module = Host.module(context, name[0]);
    if (module == null) {
      System.out.println(call + " -> no such module: " + name[0]);
      return;
    }
    Method method = null;
    // as the bridge does, a TurboModule's @ReactMethods may be declared by its spec
    for (Class<?> c = module.getClass(); method == null && c != ReactContextBaseJavaModule.class; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name[1]) && m.isAnnotationPresent(ReactMethod.class)) {
          method = m;
        }
      }
    }
    if (method == null) {
      System.out.println(call + " -> no such method: " + name[0] + "." + name[1]);
      return;
    }
    // One Answer serves every Promise and Callback parameter, and it keeps only the first
    // settlement.
    Host.Answer answer = new Host.Answer();
    Class<?>[] types = method.getParameterTypes();
    List<Object> args = new ArrayList<>();
    boolean waits = false;
    // i walks the Java parameters and j the JSON arguments, and a Promise or Callback consumes no
    // JSON argument. For (String, Promise) with ["x"], the arguments are "x" and answer.promise. A
    // missing JSON argument comes back from opt as null, and convert gives it a default.
    for (int i = 0, j = 0; i < types.length; i++) {
      if (types[i] == Promise.class || types[i] == Callback.class) {
        args.add(types[i] == Promise.class ? answer.promise : answer.callback);
        waits = true;
      } else {
        args.add(convert(json.opt(j++), types[i]));
      }
    }
    // An exception thrown by the module method arrives wrapped in InvocationTargetException and
    // ends the run.
    Object result = method.invoke(module, args.toArray());
    // The current activity is the one Host.context resumed, and its shadow records the permission
    // requests the module made.
    ShadowActivity.PermissionsRequest asked = shadowOf(context.getCurrentActivity()).getLastRequestedPermission();
    if (asked != null && asked != lastAsked) {
      lastAsked = asked;
      System.out.println("(the app asks the user for " + String.join(", ", asked.requestedPermissions) + ")");
    }
    // A method with a return value prints it at once. A void method with a Promise or Callback
    // waits for the answer. Any other void method only gets the main looper idled.
    if (method.getReturnType() != void.class) {
      System.out.println(call + " -> " + result);
    } else if (waits) {
      // A first wait of one second. If nothing has answered and a USB device still lacks
      // permission, the module is taken to be waiting on the user, so the grant is sent and the
      // full ten-second wait follows.
      if (askingUsb != null && answer.await(1000).kind == null) {
        System.out.println("(the user grants USB permission)");
        Host.permitUsb(askingUsb);
        askingUsb = null;
      }
      answer.await();
      System.out.println(call + " -> " + (answer.kind == null ? "no answer" : answer.kind + " " + show(answer.args)));
    } else {
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println(call + " -> done");
    }
    // Drains the queue of started activities, so each call prints only the intents it started.
    for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      System.out.println("(started " + started.toUri(0) + ")");
    }
  }

  /** JSON to the types the bridge hands in. */
  private static Object convert(Object value, Class<?> type) throws Exception {
    // Null or JSON null becomes false for boolean, 0 for other primitives and null for object
    // types, so a missing primitive argument still gets a value.
    if (value == null || value == JSONObject.NULL) {
      return type == boolean.class ? false : type.isPrimitive() ? 0 : null;
    } else if (type == int.class) {
      // Numbers are narrowed as the parameter needs, so 2.7 passed for an int gives 2.
      return ((Number) value).intValue();
    } else if (type == double.class) {
      return ((Number) value).doubleValue();
    } else if (type == float.class) {
      return ((Number) value).floatValue();
    } else if (type == ReadableMap.class) {
      return toMap((JSONObject) value);
    } else if (type == ReadableArray.class) {
      return toArray((JSONArray) value);
    }
    // Strings and Booleans pass through as parsed.
    return value;
  }

  /**
   * Builds a JavaOnlyMap recursively. Every number is stored as a double, so {"n":3} holds 3.0,
   * and any value not matched by the earlier branches is cast to a string.
   */
  private static JavaOnlyMap toMap(JSONObject object) throws Exception {
    JavaOnlyMap map = new JavaOnlyMap();
    for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = object.get(key);
      if (value instanceof JSONObject) {
        map.putMap(key, toMap((JSONObject) value));
      } else if (value instanceof JSONArray) {
        map.putArray(key, toArray((JSONArray) value));
      } else if (value instanceof Number) {
        map.putDouble(key, ((Number) value).doubleValue());
      } else if (value instanceof Boolean) {
        map.putBoolean(key, (Boolean) value);
      } else if (value == JSONObject.NULL) {
        map.putNull(key);
      } else {
        map.putString(key, (String) value);
      }
    }
    return map;
  }

  /**
   * The same conversion as toMap, applied element by element in order.
   */
  private static JavaOnlyArray toArray(JSONArray array) throws Exception {
    JavaOnlyArray list = new JavaOnlyArray();
    for (int i = 0; i < array.length(); i++) {
      Object value = array.get(i);
      if (value instanceof JSONObject) {
        list.pushMap(toMap((JSONObject) value));
      } else if (value instanceof JSONArray) {
        list.pushArray(toArray((JSONArray) value));
      } else if (value instanceof Number) {
        list.pushDouble(((Number) value).doubleValue());
      } else if (value instanceof Boolean) {
        list.pushBoolean((Boolean) value);
      } else if (value == JSONObject.NULL) {
        list.pushNull();
      } else {
        list.pushString((String) value);
      }
    }
    return list;
  }

  /**
   * Turns ReadableMap and ReadableArray arguments into a HashMap and an ArrayList, so the printed
   * answer shows their contents; other values print through their own toString.
   */
  private static String show(Object[] args) {
    List<Object> shown = new ArrayList<>();
    for (Object arg : args) {
      shown.add(arg instanceof ReadableMap ? ((ReadableMap) arg).toHashMap()
          : arg instanceof ReadableArray ? ((ReadableArray) arg).toArrayList() : arg);
    }
    return shown.toString();
  }
}
