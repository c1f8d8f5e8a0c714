// Stand-in for the Zebra SDK's DiscoveryHandler: what a discoverer reports to.
package com.zebra.sdk.printer.discovery;

public interface DiscoveryHandler {
  void foundPrinter(DiscoveredPrinter printer);

  void discoveryFinished();

  void discoveryError(String message);
}
