// Stand-in for the Brother SDK's PTPrintSettings: PT printers' settings, with their label sizes.
package com.obvovan.sdk.lmprinter.setting;

import com.obvovan.sdk.lmprinter.PrinterModel;

public class PTPrintSettings extends PrintImageSettings {
    public enum LabelSize {
        Width3_5mm, Width6mm, Width9mm, Width12mm, Width18mm, Width24mm, Width36mm, WidthHS_5_2mm,
        WidthHS_5_8mm, WidthHS_8_8mm, WidthHS_9_0mm, WidthHS_11_2mm, WidthHS_11_7mm,
        WidthHS_17_7mm, WidthHS_21_0mm, WidthHS_23_6mm, WidthHS_31_0mm, WidthFL_21x45mm
    }

    public PTPrintSettings(PrinterModel model) {
        super(model);
    }

    /**
     * Stores only the size's name, with no getLabelSize as the SDK has.
     */
    public void setLabelSize(LabelSize labelSize) {
        this.labelSize = labelSize.name();
    }
}
