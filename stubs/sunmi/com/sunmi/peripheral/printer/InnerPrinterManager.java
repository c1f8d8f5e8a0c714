// Stand-in for the Sunmi printer library's InnerPrinterManager: binds the terminal's built-in
// printer, here the stand-in SunmiPrinterService. As a service connection would, it connects on
// the main thread after bindService returns.
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InnerPrinterManager {
  private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

  public static InnerPrinterManager getInstance() {
    return INSTANCE;
  }

  /** Returns whether binding started; the callback hears onConnected on the main thread. */
  public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
    if (context == null || callback == null) {
      throw new InnerPrinterException("context and callback are required");
    }
    new Handler(Looper.getMainLooper()).post(() -> callback.onConnected(new SunmiPrinterService()));
    return true;
  }
}
