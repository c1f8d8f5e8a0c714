// Stand-in for the Brother SDK's TDPrintSettings: TD printers' settings.
package com.obvovan.sdk.lmprinter.setting;

import com.obvovan.sdk.lmprinter.PrinterModel;

public class TDPrintSettings extends PrintImageSettings {
    public TDPrintSettings(PrinterModel model) {
        super(model);
    }
}
