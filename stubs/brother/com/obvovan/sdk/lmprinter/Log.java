// Stand-in for the Brother SDK's Log: the levels ProgressTask logs with, as Android log priorities.
package com.obvovan.sdk.lmprinter;

public class Log {
    public enum Level {
        Error(android.util.Log.ERROR);

        public final int priority;

        Level(int priority) {
            this.priority = priority;
        }
    }
}
