// Stand-in for the Bluetooth link to a paired printer: a BluetoothSocket connects over TCP to the
// stand-in printer on this machine (port: system property printer.port, default 9100) and reads and
// writes through that link. Robolectric's own shadow has no peer that could answer.
package com.quaretro.shadows;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BluetoothSocket.class)
public class ShadowBluetoothSocket {
  private Socket link;

  @Implementation
  protected void connect() throws IOException {
    link = new Socket("127.0.0.1", Integer.getInteger("printer.port", 9100));
  }

  @Implementation
  protected boolean isConnected() {
    return link != null && link.isConnected() && !link.isClosed();
  }

  @Implementation
  protected InputStream getInputStream() throws IOException {
    return link.getInputStream();
  }

  @Implementation
  protected OutputStream getOutputStream() throws IOException {
    return link.getOutputStream();
  }

  @Implementation
  protected void close() throws IOException {
    if (link != null) {
      link.close();
    }
  }
}
