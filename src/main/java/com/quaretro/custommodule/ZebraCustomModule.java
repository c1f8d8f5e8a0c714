/*
 * Drives Zebra label printers from React Native over USB, TCP and Bluetooth. For USB,
 * discoverAndConnect picks the first USB printer and keeps it in module fields. printWithUSB and
 * checkPrinterStatus reuse those fields, and a receiver registered in the constructor settles
 * pendingPrintPromise once the user answers a USB permission request. Network and Bluetooth
 * printing, and calibration, open a short-lived connection per call, while discoverPrinters
 * resolves with "name|address" strings. convertBitmapToZplGFA turns an image file into ZPL ^GFA
 * text on up to four worker threads, and writeLog appends timestamped lines to an app-private
 * file.
 */
package com.quaretro.custommodule;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.printer.PrinterStatus;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterUsb;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.zebra.sdk.printer.discovery.NetworkDiscoverer;
import com.zebra.sdk.printer.discovery.UsbDiscoverer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * State is shared between the JS-facing methods, their worker threads and the two receivers:
 * discovery sets discoveredPrinterUsb, openConnection and checkPrinterStatus set printerConnection
 * and zebraprinterUSB, and pendingPrintPromise hands a promise to the permission receiver.
 */
public class ZebraCustomModule extends ReactContextBaseJavaModule {
  /**
   * The USB connection reused across calls; resetPrinterState drops it before each discovery so
   * the next open targets the newly found printer.
   */
  private Connection printerConnection;
  private ZebraPrinter zebraprinterUSB;

  private final UsbManager usbManager;
  private final PendingIntent permissionIntent;
  /**
   * First printer from the latest USB discovery; a reset leaves it set, so print and status calls
   * can still reopen it.
   */
  private DiscoveredPrinterUsb discoveredPrinterUsb;
  /**
   * Promise waiting on a USB permission answer; the receiver takes and clears it, so it settles a
   * given promise at most once.
   */
  private Promise pendingPrintPromise;
  /**
   * Used both as the receiver's filter and as the action of permissionIntent, which is what ties a
   * permission request to its answer.
   */
  private static final String ACTION_USB_PERMISSION = "com.quaretro.USB_PERMISSION";
  private static final int REQUEST_CODE_BLUETOOTH = 101;

  /**
   * Tri-state cache of printer readiness: -1 unknown, 0 not ready, 1 ready; sendImageToPrinter
   * queries the printer only while it is -1.
   */
  private int isReadyToPrint = -1;

  /**
   * Gets the UsbManager, registers the permission receiver, builds the shared PendingIntent and
   * registers a receiver that rediscovers on USB attach.
   */
  ZebraCustomModule(ReactApplicationContext context) {
    super(context);

    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

    BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        // Taking and clearing the promise first means a second broadcast finds null and returns
        // without touching any promise.
        Promise promise = pendingPrintPromise;
        pendingPrintPromise = null;
        if (promise == null) return;
        try {
          // The immutable PendingIntent gets no extras filled in, so the grant is read from UsbManager.
          if (discoveredPrinterUsb != null && usbManager.hasPermission(discoveredPrinterUsb.device)) {
            openConnection();
            promise.resolve(discoveredPrinterUsb.device.getProductName());
          } else {
            promise.reject("PERMISSION_DENIED", "USB permission denied.");
          }
        } catch (Exception connectEx) {
          promise.reject("CONNECTION_ERROR", "Error - Unable to open connection.");
        }
      }
    };

    // From API 33 a registered receiver must declare whether it is exported; it is not exported
    // because only the app's own PendingIntent sends this action.
    IntentFilter usbPermissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(usbPermissionReceiver, usbPermissionFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(usbPermissionReceiver, usbPermissionFilter);
    }

    // Request code 0 with FLAG_UPDATE_CURRENT yields one shared PendingIntent that every
    // requestPermission call reuses.
    permissionIntent = PendingIntent.getBroadcast(
      context,
      0,
      new Intent(ACTION_USB_PERMISSION),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );

    // Each attach starts a fresh discovery with a no-op promise, so the result is discarded but
    // the module fields are refreshed and permission is requested if missing.
    BroadcastReceiver usbAttachReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
          discoverAndConnect(new PromiseImpl((result) -> {}, (error) -> {}));
        }
      }
    };
    IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    context.registerReceiver(usbAttachReceiver, filter);
  }

  @Override
  public String getName() {
    return "ZebraCustomModule";
  }

  /**
   * Precondition: discoveredPrinterUsb must be set. Open and printer-language errors propagate so
   * each caller can map them to its own rejection.
   */
  private void openConnection() throws ConnectionException, ZebraPrinterLanguageUnknownException {
    // The connection is reopened only when none is live, and the printer instance is rebuilt on it.
    if (printerConnection == null || !printerConnection.isConnected()) {
      printerConnection = discoveredPrinterUsb.getConnection();
      printerConnection.open();
      zebraprinterUSB = ZebraPrinterFactory.getInstance(printerConnection);
    }
  }

  /**
   * Clears the connection, then on a new thread runs USB discovery, polls every 100 ms until it
   * ends, and resolves with the product name of the first printer once connected.
   */
  @ReactMethod
  public void discoverAndConnect(Promise promise) {
    resetPrinterState();

    new Thread(() -> {
      UsbDiscoveryHandler handler = new UsbDiscoveryHandler();
      UsbDiscoverer.findPrinters(getReactApplicationContext(), handler);
      try {
        // discoveryComplete is volatile so this loop sees the callback thread's write; an error
        // also ends the loop, and an empty list then leads to NO_PRINTER.
        while (!handler.discoveryComplete) {
          Thread.sleep(100);
        }

        if (!handler.printers.isEmpty()) {
          // Only the first reported printer is used; any others are ignored.
          discoveredPrinterUsb = handler.printers.get(0);
          if (!usbManager.hasPermission(discoveredPrinterUsb.device)) {
            // The promise is kept as pending under the module lock, and the permission receiver
            // settles it.
            synchronized (ZebraCustomModule.this) {
              pendingPrintPromise = promise;
              usbManager.requestPermission(discoveredPrinterUsb.device, permissionIntent);
            }
          } else {
            try {
              openConnection();
              promise.resolve(discoveredPrinterUsb.device.getProductName());
            } catch (Exception connectEx) {
              promise.reject("CONNECTION_ERROR", "Error - Unable to open connection.");
            }
          }
        } else {
          promise.reject("NO_PRINTER", "No Zebra USB printer found.");
        }
      } catch (final Exception e) {
        // An InterruptedException from the polling sleep also ends up here as DISCOVERY_ERROR.
        promise.reject("DISCOVERY_ERROR", e.getMessage());
      }
    }).start();
  }

  /**
   * On a worker thread, reopens the connection if needed and resolves "YES" or "NO" from the live
   * status. The ZebraPrinter is rebuilt on every call, and isReadyToPrint is updated on every
   * outcome.
   */
  @ReactMethod
  public void checkPrinterStatus(Promise promise) {
    new Thread(() -> {
      // With no discovered printer the cache goes back to unknown and the call rejects with
      // NO_PRINTER.
      if (discoveredPrinterUsb != null) {
        if (printerConnection == null || !printerConnection.isConnected()) {
          try {
            printerConnection = discoveredPrinterUsb.getConnection();
            printerConnection.open();
          } catch (Exception connectEx) {
            isReadyToPrint = -1;
            promise.reject("CONNECTION_ERROR", "Error - Unable to open connection.");
            return;
          }
        }
        try {
          this.zebraprinterUSB = ZebraPrinterFactory.getInstance(this.printerConnection);
          if (this.zebraprinterUSB.getCurrentStatus().isReadyToPrint) {
            isReadyToPrint = 1;
            promise.resolve("YES");
          } else {
            isReadyToPrint = 0;
            promise.resolve("NO");
          }
        } catch (Exception statusEx) {
          isReadyToPrint = -1;
          promise.reject("CONNECTION_ERROR", "Error - Unable to fetch printer status.");
        }
      } else {
        isReadyToPrint = -1;
        promise.reject("NO_PRINTER", "No Zebra USB printer found.");
      }
    }).start();
  }

  /**
   * Only the two references are dropped; discoveredPrinterUsb and isReadyToPrint keep their
   * values.
   */
  private void resetPrinterState() {
    this.printerConnection = null;
    this.zebraprinterUSB = null;
  }

  /**
   * Collects discovery callbacks, and the poll loop waits on discoveryComplete; the cast assumes
   * the USB discoverer reports only DiscoveredPrinterUsb instances.
   */
  private static class UsbDiscoveryHandler implements DiscoveryHandler {
    public final List<DiscoveredPrinterUsb> printers = new LinkedList<>();
    public volatile boolean discoveryComplete = false;

    @Override
    public void foundPrinter(DiscoveredPrinter printer) {
      printers.add((DiscoveredPrinterUsb) printer);
    }

    @Override
    public void discoveryFinished() {
      discoveryComplete = true;
    }

    @Override
    public void discoveryError(String message) {
      // An error ends discovery the same way as success: the message is dropped and the caller
      // sees whatever printers were found.
      discoveryComplete = true;
    }
  }

  /**
   * On a worker thread, prints the image through the cached ZebraPrinter, or builds one on the
   * given connection when none is cached. Status is fetched only while the readiness cache is
   * unknown.
   */
  private void sendImageToPrinter(Connection printerConnection, String imageUri, int imageWidth, int imageHeight, boolean doubleHeight,  int rotation, Promise promise) {
    new Thread(() -> {
      try {
        ZebraPrinter printer = this.zebraprinterUSB;
        if (printer == null) {
          printer = ZebraPrinterFactory.getInstance(printerConnection);
        }

        if (isReadyToPrint < 0) {
          isReadyToPrint = printer.getCurrentStatus().isReadyToPrint ? 1 : 0;
        }

        // doubleHeight doubles the height and ignores rotation; otherwise ±90 swaps the sides.
        // Example: 400x200 with doubleHeight gives 400x400, and with rotation 90 gives width 200,
        // height 400; 0 or 180 keeps 400x200.
        if (isReadyToPrint >= 1) {
          int correctHeight = imageHeight;
          int correctWidth = imageWidth;

          if (doubleHeight) correctHeight *= 2;
          else if (rotation == -90 || rotation == 90) {
            correctHeight = imageWidth;
            correctWidth = imageHeight;
          }

          try {
            printer.printImage(imageUri, 0, 0, correctWidth, correctHeight, false);
            promise.resolve("YES");
          } catch (Exception printEx) {
            promise.reject("PRINT_ERROR", "Error during printing: " + printEx.getMessage());
          }
        } else {
          promise.reject("PRINTER_NOT_READY", "Error - Printer is not ready");
        }
      } catch (ConnectionException | ZebraPrinterLanguageUnknownException e) {
        promise.reject("PRINT_ERROR", e.getMessage());
      }
    }).start();
  }


  /**
   * Picks a route: a live connection prints at once; a permitted but closed printer is reopened on
   * a worker thread and then printed to; a printer lacking permission only triggers the request;
   * otherwise the call rejects with NO_CONNECTION.
   */
  @ReactMethod
  public void printWithUSB(String imageUri, int imageWidth, int imageHeight, boolean doubleHeight, int rotation, Promise promise) throws ConnectionException {
    // The promise is stored for every route, so a permission broadcast arriving later can settle
    // it.
    pendingPrintPromise = promise;

    if (this.printerConnection != null && this.printerConnection.isConnected()) {
      sendImageToPrinter(this.printerConnection, imageUri, imageWidth, imageHeight, doubleHeight, rotation, promise);
    } else if (discoveredPrinterUsb != null && usbManager.hasPermission(discoveredPrinterUsb.device)) {
      new Thread(() -> {
        try {
          openConnection();
          sendImageToPrinter(this.printerConnection, imageUri, imageWidth, imageHeight, doubleHeight, rotation, promise);
        } catch (ConnectionException | ZebraPrinterLanguageUnknownException connectEx) {
          promise.reject("RECONNECT_FAILED", connectEx.getMessage());
        }
      }).start();
    } else if (this.discoveredPrinterUsb != null) {
      // Here permission is only requested, and the permission receiver settles the promise.
      usbManager.requestPermission(this.discoveredPrinterUsb.device, permissionIntent);
    } else {
      promise.reject("NO_CONNECTION", "No printer connected or permission denied.");
    }
  }

  /**
   * Opens a new connection per call and closes it in the finally block. A dotted IPv4 address goes
   * over TCP to port 9100, and any other string is treated as a Bluetooth address.
   */
  @ReactMethod
  public void printWithIP(String printerAddress, int port, String imageUri, int imageWidth, int imageHeight, boolean doubleHeight, int rotation, Promise promise) {
    new Thread(new Runnable() {
      public void run() {
        Connection printerConnection = null;
        if (isValidIPv4Address(printerAddress)) {
          printerConnection = new TcpConnection(printerAddress, 9100);
        } else {
          printerConnection = new BluetoothConnectionInsecure(printerAddress);
        }

        try {
          printerConnection.open();
          ZebraPrinter printer = ZebraPrinterFactory.getInstance(printerConnection);
          PrinterStatus printerStatus = printer.getCurrentStatus();

          if (printerStatus.isReadyToPrint) {
            int correctHeight = imageHeight;
            int correctWidth = imageWidth;

            // The same size rules as sendImageToPrinter apply here.
            if (doubleHeight) correctHeight *= 2;
            else if (rotation == -90 || rotation == 90) {
              correctHeight = imageWidth;
              correctWidth = imageHeight;
            }

            printer.printImage(imageUri, 0, 0, correctWidth, correctHeight, false);
          } else{
            promise.reject("Error", "Error - Printer is not ready");
          }

        } catch (ConnectionException e) {
          e.printStackTrace();
          promise.reject("Error", e.getMessage());
        } catch (ZebraPrinterLanguageUnknownException e) {
          e.printStackTrace();
          promise.reject("Error", e.getMessage());
        } catch (IOException e) {
          e.printStackTrace();
          promise.reject("Error", e.getMessage());
        } finally {
          try {
            printerConnection.close();
          } catch (Exception e) {
          }
          // Resolves when nothing rejected above; after a reject the settled promise ignores it.
          promise.resolve("YES");
        }
      }
    }).start();
  }

  @ReactMethod
  public void calibrate(String printerAddress, int port, Promise promise) {
    // This runs on the calling thread and always uses port 9100. Calibration happens only when the
    // printer reports ready; otherwise, or on an error, the promise rejects.
    Connection printerConnection = new TcpConnection(printerAddress, 9100);

    try {
      printerConnection.open();
      ZebraPrinter zebraPrinter = ZebraPrinterFactory.getInstance(printerConnection);
      PrinterStatus printerStatus = zebraPrinter.getCurrentStatus();

      if (printerStatus.isReadyToPrint) {
        zebraPrinter.calibrate();
      } else {
        promise.reject("Error", "Error - Printer is not ready");
      }

    } catch (Exception e) {
      e.printStackTrace();
      promise.reject("Error", e.getMessage());
    } finally {
      try {
        printerConnection.close();
      } catch (Exception e) {
      }
      // Resolves when nothing rejected above; after a reject the settled promise ignores it.
      promise.resolve("YES");
    }
  }

  @ReactMethod
  public void findBLEPrinters(Promise promise) {
    discoverPrinters("bluetooth", promise);
  }

  @ReactMethod
  public void findPrinters(Promise promise) {
    discoverPrinters("network", promise);
  }

  /**
   * On a worker thread, starts SDK discovery for the mode. When discovery finishes, the handler
   * opens each found printer and reads its device.friendly_name over SGD to build the result list.
   */
  public void discoverPrinters(String mode, Promise promise) {
    new Thread(() -> {
      final Context context = getReactApplicationContext();

      DiscoveryHandler handler = new DiscoveryHandler() {
        List<DiscoveredPrinter> printers = new ArrayList<>();

        @Override
        public void foundPrinter(DiscoveredPrinter printer) {
          this.printers.add(printer);
        }

        @Override
        public void discoveryFinished() {
          // Printers are probed one after another on the discovery callback; any that fail to open
          // or answer are logged and left out, so the list holds only printers that replied.
          List<String> printersList = new ArrayList<>();
          for (DiscoveredPrinter printer : printers) {
            Connection connection = null;
            try {
              if ("bluetooth".equalsIgnoreCase(mode)) {
                connection = new BluetoothConnectionInsecure(printer.address);
              } else if ("network".equalsIgnoreCase(mode)) {
                connection = new TcpConnection(printer.address, 9100);
              } else {
                promise.reject("INVALID_MODE", "Unknown printer discovery mode: " + mode);
                return;
              }

              connection.open();
              String friendlyName = SGD.GET("device.friendly_name", connection);

              // Format: {Friendly Name}|{Address}
              printersList.add(friendlyName + "|" + printer.address);
            } catch (Exception err) {
              err.printStackTrace();
            } finally {
              try {
                if (connection != null && connection.isConnected()) {
                  connection.close();
                }
              } catch (ConnectionException cleanupErr) {
                cleanupErr.printStackTrace();
              }
            }
          }
          // The String list becomes a WritableArray that reaches JS as an array; with nothing
          // found it resolves to an empty array.
          WritableArray writableArray = Arguments.fromList(printersList);
          promise.resolve(writableArray);
        }

        @Override
        public void discoveryError(String message) {
          // A discovery error rejects the promise, and discoveryFinished is then not the path that
          // settles it.
          promise.reject("DISCOVERY_ERROR", message);
        }
      };

      try {
        if ("bluetooth".equalsIgnoreCase(mode)) {
          BluetoothDiscoverer.findPrinters(context, handler);
        } else if ("network".equalsIgnoreCase(mode)) {
          NetworkDiscoverer.findPrinters(handler);
        } else {
          // An unknown mode rejects before any discovery starts, so the handler never runs.
          promise.reject("INVALID_MODE", "Unsupported mode: " + mode);
        }
      } catch (Exception e) {
        e.printStackTrace();
        // This reject overload passes the Throwable itself to JS.
        promise.reject("DISCOVERY_EXCEPTION", e);
      }
    }).start();
  }

  /**
   * Fire-and-forget: it takes no promise, and the user's answer goes to the current Activity's
   * permission callback with request code 101. It returns silently when no Activity is attached.
   * Android 12 and later also ask for scan and connect.
   */
  @ReactMethod
  public void requestBluetoothPermissionsIfNeeded() {
    Activity activity = getReactApplicationContext().getCurrentActivity();
    if (activity == null) return;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      ActivityCompat.requestPermissions(
        Objects.requireNonNull(activity),
        new String[]{
          Manifest.permission.BLUETOOTH_SCAN,
          Manifest.permission.BLUETOOTH_CONNECT,
          Manifest.permission.ACCESS_FINE_LOCATION
        },
        REQUEST_CODE_BLUETOOTH
      );
    } else {
      ActivityCompat.requestPermissions(
        Objects.requireNonNull(activity),
        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
        REQUEST_CODE_BLUETOOTH
      );
    }
  }

  public boolean isValidIPv4Address (String ipAddress)
  {
    // must follow the following regex
    // ^(                         - start of capture group
    //  25[0-5]                   - match values 250 to 255
    //  |                         - OR
    //  2[0-4][0-9]               - match values 200 to 249
    //  |                         - OR
    //  1?[0-9]{1,2}              - match values 0 to 199 with optional preceding 1
    // )                          - end of capture group
    // \\.                        - each 3 numbers above will end with a .
    //                               which is escaped to \.
    return ipAddress != null && ipAddress.matches(
            "^(25[0-5]|2[0-4][0-9]|1?[0-9]{1,2})\\." +
                    "(25[0-5]|2[0-4][0-9]|1?[0-9]{1,2})\\." +
                    "(25[0-5]|2[0-4][0-9]|1?[0-9]{1,2})\\." +
                    "(25[0-5]|2[0-4][0-9]|1?[0-9]{1,2})$");
  }

  /**
   * Decodes the file, stretches it to exactly maxWidth x maxHeight, thresholds it to one bit per
   * pixel, hex-encodes it and wraps it in a ^XA/^XZ label. Returns null on bad arguments,
   * undecodable files, a timeout or any exception.
   */
  public String convertBitmapToZplGFA(String path, int maxWidth, int maxHeight) {
    if (path == null || maxWidth <= 0 || maxHeight <= 0) {
      return null;
    }

    Bitmap originalBmp = null;
    Bitmap scaledBmp = null;
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      originalBmp = BitmapFactory.decodeFile(path, options);

      if (originalBmp == null) {
        return null;
      }

      // The image is stretched to the target size with filtering, so the aspect ratio is not
      // preserved.
      scaledBmp = Bitmap.createScaledBitmap(originalBmp, maxWidth, maxHeight, true);
      // The original is freed as soon as it is scaled and then nulled, so the finally block skips
      // it. At the same size the scaled bitmap is the original itself, which must stay.
      if (scaledBmp != originalBmp) {
        originalBmp.recycle();
      }
      originalBmp = null;

      // Rows are padded to whole bytes. Example: width 203 gives ceil(25.375) = 26 bytes, and with
      // height 100, totalBytes is 2600 and the hex data is 5200 characters.
      final int rowBytes = (int) Math.ceil(maxWidth / 8.0);
      final int totalBytes = rowBytes * maxHeight;
      ConcurrentHashMap<Integer, StringBuilder> hexSegments = new ConcurrentHashMap<>();

      // Rows are split evenly, and the last thread takes the remainder. Example: height 10 with 4
      // threads gives 2 rows each and ranges 0-2, 2-4, 4-6, 6-10. A height below the thread count
      // leaves earlier ranges empty and gives every row to the last thread.
      final int NUM_THREADS = Math.min(4, Runtime.getRuntime().availableProcessors());
      final int rowsPerThread = maxHeight / NUM_THREADS;
      final CountDownLatch latch = new CountDownLatch(NUM_THREADS);
      ExecutorService executor = Executors.newFixedThreadPool(NUM_THREADS);

      // Pixels are read once on this thread; the workers only read the array, and each writes a
      // single map entry under its own index.
      int[] pixels = new int[maxWidth * maxHeight];
      scaledBmp.getPixels(pixels, 0, maxWidth, 0, 0, maxWidth, maxHeight);

      for (int i = 0; i < NUM_THREADS; i++) {
        final int startRow = i * rowsPerThread;
        final int endRow = (i == NUM_THREADS - 1) ? maxHeight : (i + 1) * rowsPerThread;
        final int segmentIndex = i;

        executor.submit(() -> {
          int rowCount = endRow - startRow;
          StringBuilder segmentHex = new StringBuilder(rowCount * rowBytes * 2);

          try {
            for (int y = startRow; y < endRow; y++) {
              int yOffset = y * maxWidth;
              for (int x = 0; x < rowBytes; x++) {
                int byteVal = 0;
                for (int bit = 0; bit < 8; bit++) {
                  int px = x * 8 + bit;
                  // Bits past the image width in a row's last byte stay 0, so the padding prints
                  // white.
                  if (px >= maxWidth) break;
                  int pixel = pixels[yOffset + px];

                  int r = (pixel >> 16) & 0xFF;
                  int g = (pixel >> 8) & 0xFF;
                  int b = pixel & 0xFF;
                  // Luminance uses weights 0.3/0.59/0.11 and alpha is not read. Below 128 sets the
                  // bit, which prints a dot, with bit 7 as the leftmost pixel. Example: pure red
                  // gives 76 and prints black, while white gives 255 and stays blank.
                  int gray = (int) (0.3 * r + 0.59 * g + 0.11 * b);

                  if (gray < 128) {
                    byteVal |= (1 << (7 - bit));
                  }
                }
                // Each byte becomes two uppercase hex digits, matching the ASCII form the ^GFA
                // command is given.
                segmentHex.append(String.format("%02X", byteVal & 0xFF));
              }
            }
            hexSegments.put(segmentIndex, segmentHex);
          } finally {
            latch.countDown();
          }
        });
      }

      // Waits up to 30 seconds for every segment; on timeout the workers are interrupted and no
      // label is returned.
      if (!latch.await(30, TimeUnit.SECONDS)) {
        executor.shutdownNow();
        return null;
      }

      executor.shutdown();

      StringBuilder finalZPL = new StringBuilder(totalBytes * 2);
      // Appending by index restores top-to-bottom row order however the workers finished.
      for (int i = 0; i < NUM_THREADS; i++) {
        finalZPL.append(hexSegments.get(i));
      }

      // ^GFA takes compression type A (ASCII hex), the byte count, the field count, then bytes per
      // row, followed by the data; uncompressed, both counts equal totalBytes.
      return "^XA\n" +
              "^FO0,0\n" +
              "^GFA," + totalBytes + "," + totalBytes + "," + rowBytes + "," +
              finalZPL.toString() + "\n" +
              "^XZ";

    } catch (Exception e) {
      return null;
    } finally {
      // On every exit path, including success, the scaled bitmap is recycled here, since the
      // returned string no longer needs it.
      if (originalBmp != null && !originalBmp.isRecycled()) {
        originalBmp.recycle();
      }
      if (scaledBmp != null && !scaledBmp.isRecycled()) {
        scaledBmp.recycle();
      }
    }
  }

  /**
   * Appends a "timestamp - message" line to log.txt in the app's internal files, creating the file
   * if absent; IO errors are printed and never thrown to the caller.
   */
  public static void writeLog(Context context, String message) {
    String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    String logEntry = timeStamp + " - " + message + "\n";

    FileOutputStream fos = null;
    try {
      fos = context.openFileOutput("log.txt", Context.MODE_APPEND);
      fos.write(logEntry.getBytes());
      fos.flush();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
