// Stand-in for the Brother SDK's PJPrintSettings: PJ printers' settings.
package com.obvovan.sdk.lmprinter.setting;

import com.obvovan.sdk.lmprinter.PrinterModel;

public class PJPrintSettings extends PrintImageSettings {
    public PJPrintSettings(PrinterModel model) {
        super(model);
    }
}
