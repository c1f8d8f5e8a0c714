// Stand-in for the Zebra SDK's TcpConnection: a socket to the printer's address and port.
package com.zebra.sdk.comm;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpConnection extends Connection {
  private final String address;
  private final int port;

  public TcpConnection(String address, int port) {
    this.address = address;
    this.port = port;
  }

  @Override
  protected Closeable connect() throws IOException {
    Socket socket = new Socket();
    socket.connect(new InetSocketAddress(address, port), 5000);
    socket.setSoTimeout(5000);
    in = socket.getInputStream();
    out = socket.getOutputStream();
    return socket;
  }
}
