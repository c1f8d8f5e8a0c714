// Stand-in for the Zebra SDK's UsbDiscoverer: the USB devices UsbManager lists with Zebra's vendor
// id.
package com.zebra.sdk.printer.discovery;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbDiscoverer {
  private static final int ZEBRA_VENDOR_ID = 0x0A5F;

  public static void findPrinters(Context context, DiscoveryHandler handler) {
    try {
      UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
      for (UsbDevice device : manager.getDeviceList().values()) {
        if (device.getVendorId() == ZEBRA_VENDOR_ID) handler.foundPrinter(new DiscoveredPrinterUsb(manager, device));
      }
    } catch (RuntimeException e) {
      handler.discoveryError(String.valueOf(e.getMessage()));
      return;
    }
    handler.discoveryFinished();
  }
}
