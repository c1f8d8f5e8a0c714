// Stand-in for the Brother SDK's RJPrintSettings: RJ printers' settings.
package com.obvovan.sdk.lmprinter.setting;

import com.obvovan.sdk.lmprinter.PrinterModel;

public class RJPrintSettings extends PrintImageSettings {
    public RJPrintSettings(PrinterModel model) {
        super(model);
    }
}
