// Stand-in for the Zebra SDK's DiscoveredPrinter: a printer found, by its address.
package com.zebra.sdk.printer.discovery;

public class DiscoveredPrinter {
  public final String address;

  DiscoveredPrinter(String address) {
    this.address = address;
  }
}
