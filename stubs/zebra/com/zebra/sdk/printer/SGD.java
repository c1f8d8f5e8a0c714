// Stand-in for the Zebra SDK's SGD: reads a printer setting with a getvar command.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public class SGD {
  public static String GET(String name, Connection connection) throws ConnectionException {
    connection.write("! U1 getvar \"" + name + "\"\r\n");
    String answer = connection.read('"', 2);
    return answer.substring(answer.indexOf('"') + 1, answer.lastIndexOf('"'));
  }
}
