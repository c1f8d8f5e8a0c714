// Stand-in for the Zebra SDK's DiscoveredPrinterUsb: a USB printer found, with its device and a
// connection to it.
package com.zebra.sdk.printer.discovery;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zebra.sdk.comm.Connection;

public class DiscoveredPrinterUsb extends DiscoveredPrinter {
  public final UsbDevice device;
  private final UsbManager manager;

  DiscoveredPrinterUsb(UsbManager manager, UsbDevice device) {
    super(device.getDeviceName());
    this.manager = manager;
    this.device = device;
  }

  public Connection getConnection() {
    return new UsbConnection(manager, device);
  }
}
