// Stand-in for the Zebra SDK's ZebraPrinterFactory: asks the printer its languages and gives a ZPL
// printer on the connection.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public class ZebraPrinterFactory {
  public static ZebraPrinter getInstance(Connection connection)
      throws ConnectionException, ZebraPrinterLanguageUnknownException {
    String languages = SGD.GET("device.languages", connection);
    if (!languages.toLowerCase().contains("zpl")) {
      throw new ZebraPrinterLanguageUnknownException("Printer languages \"" + languages + "\" lack ZPL");
    }
    return new ZebraPrinter(connection);
  }
}
