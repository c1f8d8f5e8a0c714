// Stand-in for the Zebra SDK's BluetoothDiscoverer: the devices bonded with the default Bluetooth
// adapter.
package com.zebra.sdk.printer.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BluetoothDiscoverer {
  public static void findPrinters(Context context, DiscoveryHandler handler) {
    try {
      for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
        handler.foundPrinter(new DiscoveredPrinter(device.getAddress()));
      }
    } catch (RuntimeException e) {
      handler.discoveryError("Bluetooth unavailable: " + e.getMessage());
      return;
    }
    handler.discoveryFinished();
  }
}
