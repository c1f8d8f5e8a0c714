// Stand-in for the Zebra SDK's ConnectionException: a printer link could not be opened, written or
// read.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
  public ConnectionException(String message) {
    super(message);
  }
}
