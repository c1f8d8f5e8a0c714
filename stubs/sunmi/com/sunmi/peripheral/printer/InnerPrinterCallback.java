// Stand-in for the Sunmi printer library's InnerPrinterCallback: told by InnerPrinterManager when
// the built-in printer's service connects or goes away.
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
  protected abstract void onConnected(SunmiPrinterService service);

  protected abstract void onDisconnected();
}
