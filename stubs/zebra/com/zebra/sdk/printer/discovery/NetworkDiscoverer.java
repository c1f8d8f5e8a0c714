// Stand-in for the Zebra SDK's NetworkDiscoverer: probes port 9100 of the hosts in system property
// printer.hosts (comma-separated, default "127.0.0.1") and reports those that accept.
package com.zebra.sdk.printer.discovery;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkDiscoverer {
  public static void findPrinters(DiscoveryHandler handler) {
    for (String host : System.getProperty("printer.hosts", "127.0.0.1").split(",")) {
      try (Socket socket = new Socket()) {
        socket.connect(new InetSocketAddress(host.trim(), 9100), 1000);
        handler.foundPrinter(new DiscoveredPrinter(host.trim()));
      } catch (IOException | IllegalArgumentException noPrinter) {
        // Nothing listens there.
      }
    }
    handler.discoveryFinished();
  }
}
