// Stand-in for the Zebra SDK's USB printer connection: the device opened through UsbManager, its
// first interface claimed, and bytes carried by bulk transfers on that interface's first bulk OUT
// and IN endpoints.
package com.zebra.sdk.printer.discovery;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.zebra.sdk.comm.Connection;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class UsbConnection extends Connection {
  private final UsbManager manager;
  private final UsbDevice device;

  UsbConnection(UsbManager manager, UsbDevice device) {
    this.manager = manager;
    this.device = device;
  }

  @Override
  protected Closeable connect() throws IOException {
    UsbInterface usbInterface = device.getInterface(0);
    UsbEndpoint[] bulk = new UsbEndpoint[2];
    for (int i = usbInterface.getEndpointCount() - 1; i >= 0; i--) {
      UsbEndpoint endpoint = usbInterface.getEndpoint(i);
      if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
        bulk[endpoint.getDirection() == UsbConstants.USB_DIR_OUT ? 0 : 1] = endpoint;
      }
    }
    UsbDeviceConnection connection = manager.openDevice(device);
    if (connection == null || bulk[0] == null || bulk[1] == null
        || !connection.claimInterface(usbInterface, true)) {
      if (connection != null) connection.close();
      throw new IOException("USB printer " + device.getDeviceName() + " not opened");
    }
    out = new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        if (connection.bulkTransfer(bulk[0], b, off, len, 5000) != len) throw new IOException("USB write failed");
      }
    };
    in = new InputStream() {
      @Override
      public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
      }

      @Override
      public int read(byte[] b, int off, int len) {
        return connection.bulkTransfer(bulk[1], b, off, len, 5000);
      }
    };
    return () -> {
      connection.releaseInterface(usbInterface);
      connection.close();
    };
  }
}
