// Stand-in for the Sunmi printer library's InnerResultCallback: how the printer service reports
// the outcome of a command.
package com.sunmi.peripheral.printer;

public interface InnerResultCallback {
  void onRunResult(boolean isSuccess);

  void onRaiseException(int code, String msg);

  void onPrintResult(int code, String msg);

  void onReturnString(String result);
}
