// Stand-in for the Brother SDK's OpenChannelError: whether a channel could be opened.
package com.obvovan.sdk.lmprinter;

public class OpenChannelError {
    public enum ErrorCode { NoError, OpenStreamFailure }

    private final ErrorCode code;

    OpenChannelError(ErrorCode code) {
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }
}
