// Stand-in for the Brother SDK's native logging (Logging): writes to Android's log, with the
// caller's file and line taken from the stack.
package com.obvovan.ptouch.sdk;

import com.obvovan.sdk.lmprinter.Log;

public class Logging {
    public static void sendLogWithLevelV4(Log.Level level, String message, int code, String file, int line) {
        android.util.Log.println(level.priority, "ProgressTask",
                level + ": " + message + " (code " + code + ") at " + file + ":" + line);
    }

    public static String getCurrentFileName() {
        return new Throwable().getStackTrace()[1].getFileName();
    }

    public static int getCurrentLine() {
        return new Throwable().getStackTrace()[1].getLineNumber();
    }
}
