// Stand-in for the Brother SDK's PrintImageSettings: the settings a print job sends with its rows.
package com.obvovan.sdk.lmprinter.setting;

import com.obvovan.sdk.lmprinter.PrinterModel;

public abstract class PrintImageSettings {
    public enum Orientation { Portrait, Landscape }

    private final PrinterModel model;
    String labelSize;
    private CustomPaperSize paperSize;
    private boolean autoCut;
    private Orientation orientation = Orientation.Portrait;

    PrintImageSettings(PrinterModel model) {
        this.model = model;
    }

    // The rows are built in memory, so no work files are kept.
    public void setWorkPath(String workPath) {
    }

    public void setPrintOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public Orientation getPrintOrientation() {
        return orientation;
    }

    public void setAutoCut(boolean autoCut) {
        this.autoCut = autoCut;
    }

    public void setCustomPaperSize(CustomPaperSize paperSize) {
        this.paperSize = paperSize;
    }

    // The job's header line.
    @Override
    public String toString() {
        return "model=" + model + " label=" + labelSize + " paper=" + paperSize + " autocut=" + autoCut;
    }
}
