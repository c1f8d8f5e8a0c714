/*
 * Connects to the device's built-in printer service and offers React Native two calls: printing an
 * image file and reading printer status. The constructor binds the service, and
 * innerPrinterCallback records it in printerService and isConnected, which both calls check first.
 * After a disconnect these are cleared and binding is tried again on the main thread. printImage
 * scales the image to the paper width, prints it, feeds paper and settles its promise from the
 * service's asynchronous result callbacks.
 */
package com.quaretro.custommodule;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

public class SunmiCustomModule extends ReactContextBaseJavaModule {
  private SunmiPrinterService printerService;
  private boolean isConnected = false;
  private Handler mainHandler;

  SunmiCustomModule(ReactApplicationContext reactContext) throws InnerPrinterException {
    super(reactContext);
    // Assigned before initializePrinter because its retry posts here; innerPrinterCallback is a
    // field initializer, so it is already set when this body runs.
    mainHandler = new Handler(Looper.getMainLooper());
    initializePrinter();
  }

  @NonNull
  @Override
  public String getName() {
    return "SunmiCustomModule";
  }

  private void initializePrinter() throws InnerPrinterException {
    // A false result gets one retry after a second; the retry's result is not checked, and an
    // InnerPrinterException there is rethrown unchecked on the main thread.
    boolean ret = InnerPrinterManager.getInstance().bindService(getReactApplicationContext(), innerPrinterCallback);
    if (!ret) {
      mainHandler.postDelayed(() -> {
        try {
          InnerPrinterManager.getInstance().bindService(getReactApplicationContext(), innerPrinterCallback);
        } catch (InnerPrinterException e) {
          throw new RuntimeException(e);
        }
      }, 1000);
    }
  }

  @ReactMethod
  public void printImage(String imagePath, Promise promise) {
    // Calls made before onConnected fail at once instead of waiting for the bind.
    if (!isConnected || printerService == null) {
      promise.reject("PRINTER_NOT_CONNECTED", "Printer service not connected");
      return;
    }

    // Load and validate bitmap
    Bitmap bitmap = loadAndValidateBitmap(imagePath, promise);

    if (bitmap == null) {
      return; // Error already handled in loadAndValidateBitmap
    }

    // The callbacks keep the service printed on, as onDisconnected may clear the field meanwhile.
    final SunmiPrinterService service = printerService;
    try {
      // Only a RemoteException from this call rejects synchronously; otherwise the callbacks
      // settle the promise: success goes on to the feed, a false result or onRaiseException
      // rejects.
      service.printBitmap(bitmap, new InnerResultCallback() {
        @Override
        public void onRunResult(boolean isSuccess) {
          if (isSuccess) {
            // The image has already printed, so every feed outcome resolves; success is false only
            // when the feed itself reports failure.
            try {
              // Paper feed with callback
              service.lineWrap(4, new InnerResultCallback() {
                @Override
                public void onRunResult(boolean feedSuccess) {
                  WritableMap result = Arguments.createMap();
                  result.putBoolean("success", feedSuccess);
                  if (feedSuccess) {
                    result.putString("message", "Image printed and paper fed successfully");
                  } else {
                    result.putString("message", "Image printed but paper feed failed");
                  }
                  promise.resolve(result);
                }

                @Override
                public void onRaiseException(int code, String msg) {
                  // Paper feed failed but image was printed
                  WritableMap result = Arguments.createMap();
                  result.putBoolean("success", true);
                  result.putString("message", "Image printed, but paper feed had issues");
                  promise.resolve(result);
                }

                // Neither onPrintResult nor onReturnString settles the promise.
                @Override
                public void onPrintResult(int code, String msg) {
                }

                @Override
                public void onReturnString(String result) {
                }
              });
            } catch (RemoteException e) {
              // Image printed but line wrap failed
              WritableMap result = Arguments.createMap();
              result.putBoolean("success", true);
              result.putString("message", "Image printed successfully");
              promise.resolve(result);
            }
          } else {
            promise.reject("PRINT_FAILED", "Image print failed");
          }
        }

        @Override
        public void onRaiseException(int code, String msg) {
          promise.reject("PRINT_EXCEPTION", msg + " (Code: " + code + ")");
        }

        @Override
        public void onPrintResult(int code, String msg) {
        }

        @Override
        public void onReturnString(String result) {
        }
      });
    } catch (RemoteException e) {
      promise.reject("REMOTE_EXCEPTION", e.getMessage());
    }
  }

  @ReactMethod
  public void getPrinterStatus(Promise promise) {
    if (!isConnected || printerService == null) {
      promise.reject("PRINTER_NOT_CONNECTED", "Printer service not connected");
      return;
    }

    try {
      // ready is true only for status 1, and codes missing from getStatusDescription read "Unknown
      // status"; a RemoteException from any of the three remote calls rejects the whole request.
      int status = printerService.updatePrinterState();
      WritableMap statusMap = Arguments.createMap();
      statusMap.putInt("status", status);

      // Add status description
      String statusDesc = getStatusDescription(status);
      statusMap.putString("description", statusDesc);
      statusMap.putBoolean("ready", status == 1);

      // Get additional printer info
      int paperStatus = printerService.getPrinterPaper();
      statusMap.putInt("paper", paperStatus);

      String modelInfo = printerService.getPrinterModal();
      statusMap.putString("model", modelInfo);

      promise.resolve(statusMap);
    } catch (RemoteException e) {
      promise.reject("REMOTE_EXCEPTION", "Failed to get printer status: " + e.getMessage());
    }
  }

  private Bitmap loadAndValidateBitmap(String imagePath, Promise promise) {
    try {
      // decodeFile returns null for a missing or undecodable file; every failure rejects the
      // promise here, and null tells printImage to stop.
      final Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath);

      if (originalBitmap == null) {
        promise.reject("BITMAP_LOAD_ERROR", "Failed to load image from path: " + imagePath);
        return null;
      }

      // Fixed print width in dots
      int targetWidth = 384;
      Bitmap fittedBitmap = fitBitmapToPage(originalBitmap, targetWidth);

      // Clean up original bitmap unless it is the one being returned
      if (fittedBitmap != originalBitmap) {
        // When no scaling was needed the same object comes back, and recycling it would leave
        // nothing to print.
        originalBitmap.recycle();
      }

      return fittedBitmap;

    } catch (Exception e) {
      promise.reject("BITMAP_ERROR", "Error processing image: " + e.getMessage());
      return null;
    }
  }

  /**
   * Images no wider than targetWidth pass unchanged and are never enlarged; wider ones keep their
   * aspect ratio, e.g. 1000 by 3000 becomes 384 by 1152.
   */
  private Bitmap fitBitmapToPage(Bitmap originalBitmap, int targetWidth) {
    int originalWidth = originalBitmap.getWidth();
    int originalHeight = originalBitmap.getHeight();

    // Simply limit width to target, maintain aspect ratio
    if (originalWidth <= targetWidth) {
      return originalBitmap;
    }

    float scaleRatio = (float) targetWidth / originalWidth;
    int newHeight = Math.round(originalHeight * scaleRatio);

    // Memory safety check
    int pixelCount = targetWidth * newHeight;
    // At width 384 this means over 5208 rows; both sides shrink by the square root of the excess,
    // e.g. 1000 by 20000 scales to 384 by 7680, ratio about 0.8235, ending at 316 by 6325.
    if (pixelCount > 2000000) { // 2MP limit
      float safeRatio = (float) (Math.sqrt(2000000) / Math.sqrt(pixelCount));
      targetWidth = Math.round(targetWidth * safeRatio);
      newHeight = Math.round(newHeight * safeRatio);
    }

    return Bitmap.createScaledBitmap(originalBitmap, targetWidth, newHeight, true);
  }

  private String getStatusDescription(int status) {
    switch (status) {
      case 1:
        return "Normal operation";
      case 2:
        return "Preparation";
      case 3:
        return "Communication abnormal";
      case 4:
        return "Out of paper";
      case 5:
        return "Overheated";
      case 6:
        return "Cover open";
      case 7:
        return "Cutter error";
      case 8:
        return "Cutter recovered";
      case 9:
        return "Black mark not detected";
      case 505:
        return "Printer not detected";
      case 507:
        return "Firmware update failed";
      default:
        return "Unknown status";
    }
  }

  /**
   * printerService and isConnected change only here.
   */
  private final InnerPrinterCallback innerPrinterCallback = new InnerPrinterCallback() {
    @Override
    protected void onConnected(SunmiPrinterService service) {
      printerService = service;
      isConnected = true;
    }

    @Override
    protected void onDisconnected() {
      // Each disconnect starts a new initializePrinter two seconds later, with its own one-second
      // retry.
      isConnected = false;
      printerService = null;

      // Auto-reconnect after 2 seconds
      mainHandler.postDelayed(() -> {
        try {
          initializePrinter();
        } catch (InnerPrinterException e) {
          throw new RuntimeException(e);
        }
      }, 2000);
    }
  };

}
