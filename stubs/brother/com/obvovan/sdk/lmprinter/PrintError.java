// Stand-in for the Brother SDK's PrintError: how a print job ended.
package com.obvovan.sdk.lmprinter;

public class PrintError {
    public enum ErrorCode { NoError, FileNotFound, UnsupportedFile, SendFailure }

    private final ErrorCode code;

    PrintError(ErrorCode code) {
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }
}
