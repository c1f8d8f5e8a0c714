// Stand-in for the USB cable to a printer: a UsbDeviceConnection's bulk transfers reach the
// stand-in printer on this machine (port: system property printer.port, default 9100) over TCP, one
// link per claimed interface: OUT transfers are sent, IN transfers read its answer. Robolectric's
// own shadow loops both directions into one pipe, so no printer answer could come back.
package com.quaretro.shadows;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbDeviceConnection {
  private Socket cable;

  @Implementation
  protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
    try {
      cable = new Socket("127.0.0.1", Integer.getInteger("printer.port", 9100));
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  @Implementation
  protected boolean releaseInterface(UsbInterface usbInterface) {
    try {
      cable.close();
    } catch (IOException | RuntimeException e) {
      return false;
    }
    return true;
  }

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
    try {
      if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
        cable.getOutputStream().write(buffer, offset, length);
        return length;
      }
      cable.setSoTimeout(timeout);
      return cable.getInputStream().read(buffer, offset, length);
    } catch (IOException | RuntimeException e) {
      return -1;
    }
  }

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    return bulkTransfer(endpoint, buffer, 0, length, timeout);
  }
}
