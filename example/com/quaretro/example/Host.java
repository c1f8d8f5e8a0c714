// The host's part, played under Robolectric: React Native's context and package, the promises and
// callbacks the bridge hands in, and the Android system and its user (permissions, a USB printer
// attached, a Bluetooth printer paired). The start (Start) and the tests share it.
package com.quaretro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.quaretro.R;
import com.quaretro.custommodule.CustomModulePackage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class Host {
  private static final Map<ReactApplicationContext, Map<String, NativeModule>> MODULES = new WeakHashMap<>();

  private Host() {
  }

  /** A real BridgeReactContext around the application, with a resumed Activity as current activity. */
  public static ReactApplicationContext context() {
    BridgeReactContext context = new BridgeReactContext(RuntimeEnvironment.getApplication());
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    context.onHostResume(activity);
    return context;
  }

  /** The module of the project's package that answers to this name, or null. */
  @SuppressWarnings("unchecked")
  public static synchronized <T> T module(ReactApplicationContext context, String name) {
    Map<String, NativeModule> modules = MODULES.get(context);
    if (modules == null) {
      modules = new java.util.LinkedHashMap<>();
      for (NativeModule module : new CustomModulePackage().createNativeModules(context)) {
        modules.put(module.getName(), module);
      }
      MODULES.put(context, modules);
    }
    return (T) modules.get(name);
  }

  /** Tells Robolectric's media player how long each raw sound plays. */
  public static void soundLengths() {
    int[][] sounds = {{R.raw.like, 200}, {R.raw.bonus, 350}};
    for (int[] sound : sounds) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.quaretro/" + sound[0]),
          new ShadowMediaPlayer.MediaInfo(sound[1], 0));
    }
  }

  /** Android's alarm service: fires each alarm whose wall-clock time has come. */
  public static void fireDueAlarms() {
    ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
        alarms.fireAlarm(alarm);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static void grant(String... permissions) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
  }

  /** Attaches a USB printer (one interface, bulk out 0x01 and in 0x81) and tells the app, as Android does. */
  public static UsbDevice attachUsb(int vendorId, int productId, String productName, boolean permitted) {
    UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
    usbInterface.setEndpoints(new UsbEndpoint[] {
        new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
    UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
    configuration.setInterfaces(new UsbInterface[] {usbInterface});
    UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + productId, vendorId, productId,
        0, 0, 0, "maker", productName, "1.0", new UsbConfiguration[] {configuration}, "SN" + productId,
        false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
    Application application = RuntimeEnvironment.getApplication();
    shadowOf((UsbManager) application.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    application.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    shadowOf(Looper.getMainLooper()).idle();
    // the printer is plugged in before the user acts: the app's answer (discovery on its own threads) settles first
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (!before.contains(thread)) {
        try {
          thread.join(10_000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
    return device;
  }

  /** The user grants the app's USB permission request for this device, and Android answers the app. */
  public static void permitUsb(UsbDevice device) {
    Application application = RuntimeEnvironment.getApplication();
    shadowOf((UsbManager) application.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    application.sendBroadcast(new Intent("com.quaretro.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
  }

  /** Pairs a Bluetooth printer with the default adapter. */
  public static BluetoothDevice pairBluetooth(String mac, String name) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice device = adapter.getRemoteDevice(mac);
    shadowOf(device).setName(name);
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
    bonded.add(device);
    shadowOf(adapter).setBondedDevices(bonded);
    return device;
  }

  /** What a Promise or Callback handed to a module received. */
  public static final class Answer {
    public volatile String kind;
    public volatile Object[] args;
    public final Promise promise = new PromiseImpl(args -> settle("resolve", args), args -> settle("reject", args));
    public final Callback callback = args -> settle("callback", args);

    private synchronized void settle(String kind, Object[] args) {
      if (this.kind == null) {
        this.args = args;
        this.kind = kind;
      }
    }

    /** Runs the main looper until the answer comes, for ten seconds at most. */
    public Answer await() {
      return await(10_000);
    }

    public Answer await(long millis) {
      long end = System.currentTimeMillis() + millis;
      while (kind == null && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
      }
      return this;
    }

    public Object value() {
      return args == null || args.length == 0 ? null : args[0];
    }

    public String code() {
      return ((ReadableMap) value()).getString("code");
    }

    public String message() {
      return ((ReadableMap) value()).getString("message");
    }
  }
}
