// Stand-in for the Zebra SDK's ZebraPrinterLanguageUnknownException: the printer does not say it
// speaks ZPL.
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {
  ZebraPrinterLanguageUnknownException(String message) {
    super(message);
  }
}
