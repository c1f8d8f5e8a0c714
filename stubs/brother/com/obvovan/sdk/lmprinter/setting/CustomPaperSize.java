// Stand-in for the Brother SDK's CustomPaperSize: a roll, die-cut or mark roll size in one unit.
package com.obvovan.sdk.lmprinter.setting;

/**
 * Keeps only a text description of the size for the job header, while the SDK's class keeps each
 * given value with a getter.
 */
public class CustomPaperSize {
    public enum Unit { Inch, Mm }

    private final String text;

    private CustomPaperSize(String text) {
        this.text = text;
    }

    public static CustomPaperSize newRollPaperSize(float width, Margins margins, Unit unit) {
        return new CustomPaperSize("Roll(width " + width + margins + " " + unit + ")");
    }

    public static CustomPaperSize newDieCutPaperSize(float width, float length, Margins margins, float gap, Unit unit) {
        return new CustomPaperSize("DieCut(width " + width + " length " + length + margins
                + " gap " + gap + " " + unit + ")");
    }

    public static CustomPaperSize newMarkRollPaperSize(float width, float length, Margins margins, float markOffset,
            float markLength, Unit unit) {
        return new CustomPaperSize("MarkRoll(width " + width + " length " + length + margins
                + " mark " + markOffset + "+" + markLength + " " + unit + ")");
    }

    @Override
    public String toString() {
        return text;
    }

    public static class Margins {
        private final String text;

        public Margins(float top, float left, float bottom, float right) {
            text = " margins " + top + "," + left + "," + bottom + "," + right;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
