// Stand-in for the Sunmi printer library's SunmiPrinterService, the terminal's built-in printer.
// Each printed bitmap is kept as print-<n>.png in the folder of system property sunmi.out
// (default target/sunmi-prints). State, paper and model come from system properties:
// sunmi.state (default 1, ready), sunmi.paper (paper width in mm, default 58) and sunmi.model
// (default "T2mini").
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SunmiPrinterService {
  public void printBitmap(Bitmap bitmap, InnerResultCallback callback) throws RemoteException {
    File dir = new File(System.getProperty("sunmi.out", "target/sunmi-prints"));
    dir.mkdirs();
    boolean ok;
    try (OutputStream out = new FileOutputStream(new File(dir, "print-" + (dir.list().length + 1) + ".png"))) {
      ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (IOException e) {
      callback.onRaiseException(-1, e.getMessage());
      return;
    }
    callback.onRunResult(ok);
  }

  /** Feeds the paper by n lines; nothing is printed, so it only reports success. */
  public void lineWrap(int n, InnerResultCallback callback) throws RemoteException {
    callback.onRunResult(true);
  }

  public int updatePrinterState() throws RemoteException {
    return Integer.getInteger("sunmi.state", 1);
  }

  public int getPrinterPaper() throws RemoteException {
    return Integer.getInteger("sunmi.paper", 58);
  }

  public String getPrinterModal() throws RemoteException {
    return System.getProperty("sunmi.model", "T2mini");
  }
}
