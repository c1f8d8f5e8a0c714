// Stand-in for the Zebra SDK's PrinterStatus: readiness from a ZPL host status (~HS) answer.
package com.zebra.sdk.printer;

public class PrinterStatus {
  public final boolean isReadyToPrint;

  /** Ready when line 1 shows no paper out (field 2) or pause (field 3) and line 2 no head open (field 3). */
  PrinterStatus(String hostStatus) {
    String[] lines = hostStatus.split("\u0003");
    String[] first = lines[0].trim().split(",");
    String[] second = lines[1].trim().split(",");
    isReadyToPrint = first[1].equals("0") && first[2].equals("0") && second[2].equals("0");
  }
}
