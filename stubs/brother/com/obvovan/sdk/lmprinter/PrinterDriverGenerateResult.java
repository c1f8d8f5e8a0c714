// Stand-in for the Brother SDK's PrinterDriverGenerateResult: an open-channel error and, on success, the driver.
package com.obvovan.sdk.lmprinter;

public class PrinterDriverGenerateResult {
    private final OpenChannelError error;
    private final PrinterDriver driver;

    PrinterDriverGenerateResult(OpenChannelError.ErrorCode code, PrinterDriver driver) {
        this.error = new OpenChannelError(code);
        this.driver = driver;
    }

    public OpenChannelError getError() {
        return error;
    }

    public PrinterDriver getDriver() {
        return driver;
    }
}
