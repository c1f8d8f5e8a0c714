// Stand-in for the Brother SDK's QLPrintSettings: QL printers' settings, with their label sizes.
package com.obvovan.sdk.lmprinter.setting;

import com.obvovan.sdk.lmprinter.PrinterModel;

public class QLPrintSettings extends PrintImageSettings {
    public enum LabelSize {
        RollW62, RollW12, RollW29, RollW38, RollW50, RollW54, RollW62RB, RollW102, RollW103,
        DieCutW17H54, DieCutW17H87, DieCutW23H23, DieCutW29H42, DieCutW29H90, DieCutW38H90,
        DieCutW39H48, DieCutW52H29, DieCutW54H29, DieCutW60H86, DieCutW62H29, DieCutW62H60,
        DieCutW62H75, DieCutW62H100, DieCutW102H51, DieCutW102H152, DieCutW103H164, RoundW12DIA,
        RoundW24DIA, RoundW58DIA, DTRollW90, DTRollW102, DTRollW102H51, DTRollW102H152
    }

    public QLPrintSettings(PrinterModel model) {
        super(model);
    }

    /**
     * Only the name is stored; the SDK's class keeps the enum, read back with getLabelSize.
     */
    public void setLabelSize(LabelSize labelSize) {
        this.labelSize = labelSize.name();
    }
}
