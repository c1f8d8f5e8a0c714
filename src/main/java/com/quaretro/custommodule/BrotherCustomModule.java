/*
 * Connects a React Native JavaScript layer to a label-printer SDK. It finds printers over USB and
 * Wi-Fi, and prints an image file using settings chosen by printer family. USB discovery runs when
 * a USB device is attached, when JavaScript asks for it, or when a status check fails, and it
 * stores the first USB channel found in usbChannel. printWithIP reads that field: with an empty IP
 * address and a stored channel it prints over USB, otherwise over Wi-Fi. It then maps the model
 * string to a PrinterModel, builds family-specific settings, prints, settles the promise and
 * closes the driver. USB printing works only after one of the discovery paths has set usbChannel.
 */
package com.quaretro.custommodule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.obvovan.sdk.lmprinter.Channel;
import com.obvovan.sdk.lmprinter.NetworkSearchOption;
import com.obvovan.sdk.lmprinter.OpenChannelError;
import com.obvovan.sdk.lmprinter.PrintError;
import com.obvovan.sdk.lmprinter.PrinterDriver;
import com.obvovan.sdk.lmprinter.PrinterDriverGenerateResult;
import com.obvovan.sdk.lmprinter.PrinterDriverGenerator;
import com.obvovan.sdk.lmprinter.PrinterModel;
import com.obvovan.sdk.lmprinter.PrinterSearcher;
import com.obvovan.sdk.lmprinter.setting.CustomPaperSize;
import com.obvovan.sdk.lmprinter.setting.PJPrintSettings;
import com.obvovan.sdk.lmprinter.setting.PTPrintSettings;
import com.obvovan.sdk.lmprinter.setting.PrintImageSettings;
import com.obvovan.sdk.lmprinter.setting.QLPrintSettings;
import com.obvovan.sdk.lmprinter.setting.RJPrintSettings;
import com.obvovan.sdk.lmprinter.setting.TDPrintSettings;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class BrotherCustomModule extends ReactContextBaseJavaModule {
    /**
     * Null until a USB search finds a printer. discoverAndConnect sets it back to null before
     * every search, so a failed search leaves it null. printWithIP and checkPrinterStatus read it.
     */
    private Channel usbChannel;
    /**
     * Kept so the constructor can register the USB receiver and the Wi-Fi search has a Context to
     * run with.
     */
    private ReactApplicationContext reactContext;
    /**
     * Registers the attach receiver once, at construction. Every later USB attach during the
     * module's life triggers a new discovery.
     */
    BrotherCustomModule(ReactApplicationContext context) {
        super(context);
        this.reactContext = context;
        // Only attach events reach the receiver. After a printer is unplugged, usbChannel keeps
        // its old value until discoverAndConnect runs again, either directly or through
        // checkPrinterStatus.
        IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        BroadcastReceiver usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The PromiseImpl has no-op resolve and reject callbacks, so the discovery result
                // is dropped. The only effect of an attach is that usbChannel becomes the first
                // USB channel found, or null.
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    // USB printer just attached
                    discoverAndConnect(new PromiseImpl(a ->{}, a -> {}));
                }
            }
        };
        // Registered on the application context, so the receiver is tied to that context rather
        // than to any activity.
        reactContext.registerReceiver(usbReceiver, usbFilter);
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript looks the module up by this exact string under NativeModules.
        return "BrotherCustomModule";
    }

    /**
     * Prints the image file at path. printer_model picks the PrinterModel, and model picks the
     * settings family: "PJ", "PT", "QL", "RJ" or "TD". printSize is read only by PT and QL, and
     * attributes only by RJ and TD. The promise resolves with "YES" on success, or is rejected
     * with code "Error".
     */
    @ReactMethod
    public void printWithIP(String ip_address, String printer_model, String printSize, String model, String path, String workPath, boolean orientation,ReadableMap attributes, Promise promise) {
        // Assigned in exactly one branch of the USB/Wi-Fi test below.
        Channel channel;
        // Starts as the caller's model string. It is replaced only on the USB path.
        String modelToUse = printer_model;

        if (usbChannel != null && "".equals(ip_address)) {
            // USB connection
            channel = usbChannel;
            // For USB, the model name reported by the attached printer replaces the caller's
            // printer_model. The model switch below therefore follows the device, not the
            // argument. If this value is null, switching on it throws NullPointerException, which
            // rejects the promise.
            modelToUse = (String) usbChannel.getExtraInfo().get(Channel.ExtraInfoKey.ModelName);
        } else {
            // Wi-Fi connection
            channel = Channel.newWifiChannel(ip_address);
        }
        // A fresh channel is opened on every call, even for the stored USB channel. It is closed
        // again after the switch below, also when it throws. On failure the method returns before a
        // driver exists, so there is nothing to close.
        PrinterDriverGenerateResult driverGenerateResult = PrinterDriverGenerator.openChannel(channel);
        // The rejection text includes the SDK's error-code name after an "Open Channel" prefix,
        // which sets it apart from the "Print Image" rejections further down.
        if (driverGenerateResult.getError().getCode() != OpenChannelError.ErrorCode.NoError) {
            Log.e("", "Error - Open Channel: " + driverGenerateResult.getError().getCode());
            promise.reject("Error", "Error - Open Channel: " + driverGenerateResult.getError().getCode());
            return;
        }
        // The driver owns the opened channel. From here on, the finally block closes it on every
        // path, whether the result is success, rejection or exception.
        PrinterDriver driver = driverGenerateResult.getDriver();
        // The try also covers the model mapping. A null modelToUse or model, a failed attributes
        // read, or an exception from the SDK all become a rejection with the exception's message.
        try {
       // Stays QL_810W when modelToUse matches no case. Matching is exact and case-sensitive, so
       // "ql-810w" or "QL-800" both leave this default.
       PrinterModel printer = PrinterModel.QL_810W;

        // There is no default branch. An unknown model keeps the QL_810W value set above and is
        // not rejected.
        switch (modelToUse) {
            case "PJ-673":
                printer = PrinterModel.PJ_673;
                break;
            case "PJ-773":
                printer = PrinterModel.PJ_773;
                break;
            case "PJ-883":
                printer = PrinterModel.PJ_883;
                break;
            case "QL-720NW":
                printer = PrinterModel.QL_720NW;
                break;
            case "PT-E850TKW":
                printer = PrinterModel.PT_E850TKW;
                break;
            case "TD-4420DN":
                printer = PrinterModel.TD_4420DN;
                break;
            case "TD-4520DN":
                printer = PrinterModel.TD_4520DN;
                break;
            case "QL-1110NWB":
                printer = PrinterModel.QL_1110NWB;
                break;
            case "QL-1115NWB":
                printer = PrinterModel.QL_1115NWB;
                break;
            case "PT-D800W":
                printer = PrinterModel.PT_D800W;
                break;
            case "PT-E550W":
                printer = PrinterModel.PT_E550W;
                break;
            case "PT-E800W":
                printer = PrinterModel.PT_E800W;
                break;
            case "PT-P750W":
                printer = PrinterModel.PT_P750W;
                break;
            case "PT-P900W":
                printer = PrinterModel.PT_P900W;
                break;
            case "RJ-3050Ai":
                printer = PrinterModel.RJ_3050Ai;
                break;
            case "RJ-3150Ai":
                printer = PrinterModel.RJ_3150Ai;
                break;
            case "RJ-3250WB":
                printer = PrinterModel.RJ_3250WB;
                break;
            case "RJ-4250WB":
                printer = PrinterModel.RJ_4250WB;
                break;
            case "TD-4550DNWB":
                printer = PrinterModel.TD_4550DNWB;
                break;
            case "QL-710W":
                printer = PrinterModel.QL_710W;
                break;
            case "QL-810W":
                printer = PrinterModel.QL_810W;
                break;
            case "PT-P950NW":
                printer = PrinterModel.PT_P950NW;
                break;
            case "QL-820NWB":
                printer = PrinterModel.QL_820NWB;
                break;
            case "RJ-2050":
                printer = PrinterModel.RJ_2050;
                break;
            case "RJ-2140":
                printer = PrinterModel.RJ_2140;
                break;
            case "RJ-2150":
                printer = PrinterModel.RJ_2150;
                break;
            case "RJ-3050":
                printer = PrinterModel.RJ_3050;
                break;
            case "RJ-3150":
                printer = PrinterModel.RJ_3150;
                break;
            case "RJ-4040":
                printer = PrinterModel.RJ_4040;
                break;
            case "TD-2120N":
                printer = PrinterModel.TD_2120N;
                break;
            case "TD-2125N":
                printer = PrinterModel.TD_2125N;
                break;
            case "TD-2130N":
                printer = PrinterModel.TD_2130N;
                break;
            case "TD-2135N":
                printer = PrinterModel.TD_2135N;
                break;
            case "TD-4100N":
                printer = PrinterModel.TD_4100N;
                break;
            case "TD-2125NWB":
                printer = PrinterModel.TD_2125NWB;
                break;
            case "TD-2135NWB":
                printer = PrinterModel.TD_2135NWB;
                break;
        }

        // The settings family comes from the model argument and is never derived from printer. The
        // two arguments must name matching hardware, because each settings class is built around
        // the printer chosen above.
        switch (model) {
            case "PJ":
                // The PJ branch sets only the work path and orientation, and it logs nothing on
                // either outcome.
                PJPrintSettings pjSettings = new PJPrintSettings(printer);

                // PJ takes no label size or auto cut; it prints like the other families.
                pjSettings.setWorkPath(workPath);
                // This same mapping appears in every branch: true means Landscape and false means
                // Portrait.
                pjSettings.setPrintOrientation(orientation ? PrintImageSettings.Orientation.Landscape : PrintImageSettings.Orientation.Portrait);
                // Only PrintError.ErrorCode.NoError counts as success. Any other code rejects,
                // with the code's name in the message.
                PrintError pjError = driver.printImage(path, pjSettings);
                if (pjError.getCode() != PrintError.ErrorCode.NoError) {
                    promise.reject("Error", "Error - Print Image: " + pjError.getCode());
                } else {
                    promise.resolve("YES");
                }
                break;
            // PT printers take a tape width from the PTPrintSettings.LabelSize enum, chosen by
            // printSize.
            case "PT":
                PTPrintSettings  ptSettings = new PTPrintSettings(printer);

                // Label size
                PTPrintSettings.LabelSize labelSize =  PTPrintSettings.LabelSize.Width3_5mm;

                // Exact string match on printSize. "Width12mm" selects Width12mm, while an unknown
                // value such as "12mm" keeps Width3_5mm. The default case only writes "Default" to
                // standard output and does not reject.
                switch (printSize) {
                    case "Width3_5mm":
                        labelSize = PTPrintSettings.LabelSize.Width3_5mm;
                        break;
                    case "Width6mm":
                        labelSize = PTPrintSettings.LabelSize.Width6mm;
                        break;
                    case "Width9mm":
                        labelSize = PTPrintSettings.LabelSize.Width9mm;
                        break;
                    case "Width12mm":
                        labelSize = PTPrintSettings.LabelSize.Width12mm;
                        break;
                    case "Width18mm":
                        labelSize = PTPrintSettings.LabelSize.Width18mm;
                        break;
                    case "Width24mm":
                        labelSize = PTPrintSettings.LabelSize.Width24mm;
                        break;
                    case "Width36mm":
                        labelSize = PTPrintSettings.LabelSize.Width36mm;
                        break;
                    case "WidthHS_5_2mm":
                        labelSize = PTPrintSettings.LabelSize.WidthHS_5_2mm;
                        break;
                    case "WidthHS_5_8mm":
                        labelSize = PTPrintSettings.LabelSize.WidthHS_5_8mm;
                        break;
                    case "WidthHS_8_8mm":
                        labelSize = PTPrintSettings.LabelSize.WidthHS_8_8mm;
                        break;
                    case "WidthHS_9_0mm":
                        labelSize = PTPrintSettings.LabelSize.WidthHS_9_0mm;
                        break;
                    case "WidthHS_11_2mm":
                        labelSize = PTPrintSettings.LabelSize.WidthHS_11_2mm;
                        break;
                    case "WidthHS_11_7mm":
                        labelSize = PTPrintSettings.LabelSize.WidthHS_11_7mm;
                        break;
                    case "WidthHS_17_7mm":
                        labelSize = PTPrintSettings.LabelSize.WidthHS_17_7mm;
                        break;
                    case "WidthHS_21_0mm":
                        labelSize = PTPrintSettings.LabelSize.WidthHS_21_0mm;
                        break;
                    case "WidthHS_23_6mm":
                        labelSize = PTPrintSettings.LabelSize.WidthHS_23_6mm;
                        break;
                    case "WidthHS_31_0mm":
                        labelSize = PTPrintSettings.LabelSize.WidthHS_31_0mm;
                        break;
                    case "WidthFL_21x45mm":
                        labelSize = PTPrintSettings.LabelSize.WidthFL_21x45mm;
                        break;
                    default:
                        System.out.print("Default");
                        break;
                }

                // Print settings
                ptSettings.setLabelSize(labelSize);
                // The PT branch always enables auto cut. The caller cannot turn it off.
                ptSettings.setAutoCut(true);
                ptSettings.setWorkPath(workPath);
                ptSettings.setPrintOrientation(orientation ? PrintImageSettings.Orientation.Landscape : PrintImageSettings.Orientation.Portrait);

                // Execute print
                PrintError ptError = driver.printImage(path, ptSettings);
                // Same success and failure handling as the other branches, with a debug log added
                // for each outcome.
                if (ptError.getCode() != PrintError.ErrorCode.NoError) {
                    Log.d("", "Error - Print Image: " + ptError.getCode());
                    promise.reject("Error", "Error - Print Image: " + ptError.getCode());
                } else {
                    Log.d("", "Success - Print Image");
                    promise.resolve("YES");
                }
                break;
            // QL printers take a roll, die-cut or round label size from QLPrintSettings.LabelSize.
            case "QL":
                QLPrintSettings  qlSettings = new QLPrintSettings(printer);

                // Label size
                QLPrintSettings.LabelSize qlLabelSize =  QLPrintSettings.LabelSize.RollW62;

                // Exact match on printSize. "DieCutW62H29" selects that size, while an unmatched
                // value such as "62" keeps RollW62. The default case only prints "Default".
                switch (printSize) {
                    case "RollW12":
                        qlLabelSize = QLPrintSettings.LabelSize.RollW12;
                        break;
                    case "RollW29":
                        qlLabelSize = QLPrintSettings.LabelSize.RollW29;
                        break;
                    case "RollW38":
                        qlLabelSize = QLPrintSettings.LabelSize.RollW38;
                        break;
                    case "RollW50":
                        qlLabelSize = QLPrintSettings.LabelSize.RollW50;
                        break;
                    case "RollW54":
                        qlLabelSize = QLPrintSettings.LabelSize.RollW54;
                        break;
                    case "RollW62":
                        qlLabelSize = QLPrintSettings.LabelSize.RollW62;
                        break;
                    case "RollW62RB":
                        qlLabelSize = QLPrintSettings.LabelSize.RollW62RB;
                        break;
                    case "RollW102":
                        qlLabelSize = QLPrintSettings.LabelSize.RollW102;
                        break;
                    case "RollW103":
                        qlLabelSize = QLPrintSettings.LabelSize.RollW103;
                        break;
                    case "DieCutW17H54":
                        qlLabelSize = QLPrintSettings.LabelSize.DieCutW17H54;
                        break;
                    case "DieCutW17H87":
                        qlLabelSize = QLPrintSettings.LabelSize.DieCutW17H87;
                        break;
                    case "DieCutW23H23":
                        qlLabelSize = QLPrintSettings.LabelSize.DieCutW23H23;
                        break;
                    case "DieCutW29H42":
                        qlLabelSize = QLPrintSettings.LabelSize.DieCutW29H42;
                        break;
                    case "DieCutW29H90":
                        qlLabelSize = QLPrintSettings.LabelSize.DieCutW29H90;
                        break;
                    case "DieCutW38H90":
                        qlLabelSize = QLPrintSettings.LabelSize.DieCutW38H90;
                        break;
                    case "DieCutW39H48":
                        qlLabelSize = QLPrintSettings.LabelSize.DieCutW39H48;
                        break;
                    case "DieCutW52H29":
                        qlLabelSize = QLPrintSettings.LabelSize.DieCutW52H29;
                        break;
                    case "DieCutW54H29":
                        qlLabelSize = QLPrintSettings.LabelSize.DieCutW54H29;
                        break;
                    case "DieCutW60H86":
                        qlLabelSize = QLPrintSettings.LabelSize.DieCutW60H86;
                        break;
                    case "DieCutW62H29":
                        qlLabelSize = QLPrintSettings.LabelSize.DieCutW62H29;
                        break;
                    case "DieCutW62H60":
                        qlLabelSize = QLPrintSettings.LabelSize.DieCutW62H60;
                        break;
                    case "DieCutW62H75":
                        qlLabelSize = QLPrintSettings.LabelSize.DieCutW62H75;
                        break;
                    case "DieCutW62H100":
                        qlLabelSize = QLPrintSettings.LabelSize.DieCutW62H100;
                        break;
                    case "DieCutW102H51":
                        qlLabelSize = QLPrintSettings.LabelSize.DieCutW102H51;
                        break;
                    case "DieCutW102H152":
                        qlLabelSize = QLPrintSettings.LabelSize.DieCutW102H152;
                        break;
                    case "DieCutW103H164":
                        qlLabelSize = QLPrintSettings.LabelSize.DieCutW103H164;
                        break;
                    case "RoundW12DIA":
                        qlLabelSize = QLPrintSettings.LabelSize.RoundW12DIA;
                        break;
                    case "RoundW24DIA":
                        qlLabelSize = QLPrintSettings.LabelSize.RoundW24DIA;
                        break;
                    case "RoundW58DIA":
                        qlLabelSize = QLPrintSettings.LabelSize.RoundW58DIA;
                        break;
                    case "DTRollW90":
                        qlLabelSize = QLPrintSettings.LabelSize.DTRollW90;
                        break;
                    case "DTRollW102":
                        qlLabelSize = QLPrintSettings.LabelSize.DTRollW102;
                        break;
                    case "DTRollW102H51":
                        qlLabelSize = QLPrintSettings.LabelSize.DTRollW102H51;
                        break;
                    case "DTRollW102H152":
                        qlLabelSize = QLPrintSettings.LabelSize.DTRollW102H152;
                        break;
                    default:
                        System.out.print("Default");
                        break;
                }

                // Print settings
                qlSettings.setLabelSize(qlLabelSize);
                // The QL branch always enables auto cut, just as PT does.
                qlSettings.setAutoCut(true);
                qlSettings.setWorkPath(workPath);
                qlSettings.setPrintOrientation(orientation ? PrintImageSettings.Orientation.Landscape : PrintImageSettings.Orientation.Portrait);

                // Execute print
                PrintError qlError = driver.printImage(path, qlSettings);
                // A failed print rejects with the SDK code name. Success resolves with "YES".
                if (qlError.getCode() != PrintError.ErrorCode.NoError) {
                    Log.d("", "Error - Print Image: " + qlError.getCode());
                    promise.reject("Error", "Error - Print Image: " + qlError.getCode());
                } else {
                    Log.d("", "Success - Print Image");
                    promise.resolve("YES");
                }
                break;
            // The RJ family ignores printSize. Its paper is described entirely by numeric entries
            // in the attributes map.
            case "RJ":
                RJPrintSettings  rjSettings = new RJPrintSettings(printer);
                // Only the exact string "inch" selects inches. Any other value, such as "Inch" or
                // "mm", selects millimetres for every length in the paper size.
                boolean rjUseInch = attributes.getString("unit").equals("inch");

                // rolltype is read again for each comparison. A value other than "Roll", "DieCut"
                // or "MarkRoll" sets no custom paper size on rjSettings, and printing goes ahead
                // anyway.
                if (attributes.getString("rolltype").equals("Roll")) {
                    // Continuous roll: just the tape width and margins. The margins are passed in
                    // the order top, left, bottom, right, and each double is narrowed to float,
                    // for example 62.0 becomes 62.0f.
                    CustomPaperSize paperSize = CustomPaperSize.newRollPaperSize(
                            (float) attributes.getDouble("tapewidth"),
                            new CustomPaperSize.Margins(
                                    (float) attributes.getDouble("top"),
                                    (float) attributes.getDouble("left"),
                                    (float) attributes.getDouble("bottom"),
                                    (float) attributes.getDouble("right")
                            ),
                            rjUseInch ? CustomPaperSize.Unit.Inch : CustomPaperSize.Unit.Mm
                    );
                    rjSettings.setCustomPaperSize(paperSize);
                    } else if (attributes.getString("rolltype").equals("DieCut")) {
                    // Die-cut labels add tapelength and gaplength to the roll fields. The unit and
                    // margin order are the same as for Roll.
                    CustomPaperSize paperSize = CustomPaperSize.newDieCutPaperSize(
                            (float) attributes.getDouble("tapewidth"),
                            (float) attributes.getDouble("tapelength"),
                            new CustomPaperSize.Margins(
                                    (float) attributes.getDouble("top"),
                                    (float) attributes.getDouble("left"),
                                    (float) attributes.getDouble("bottom"),
                                    (float) attributes.getDouble("right")
                            ),
                            (float) attributes.getDouble("gaplength"),
                            rjUseInch ? CustomPaperSize.Unit.Inch : CustomPaperSize.Unit.Mm
                    );
                    rjSettings.setCustomPaperSize(paperSize);
                } else if (attributes.getString("rolltype").equals("MarkRoll")) {
                    // Mark roll adds tapelength, markverticaloffset and marklength. It reads no
                    // gap length.
                    CustomPaperSize paperSize = CustomPaperSize.newMarkRollPaperSize(
                            (float) attributes.getDouble("tapewidth"),
                            (float) attributes.getDouble("tapelength"),
                            new CustomPaperSize.Margins(
                                    (float) attributes.getDouble("top"),
                                    (float) attributes.getDouble("left"),
                                    (float) attributes.getDouble("bottom"),
                                    (float) attributes.getDouble("right")
                            ),
                            (float) attributes.getDouble("markverticaloffset"),
                            (float) attributes.getDouble("marklength"),
                            rjUseInch ? CustomPaperSize.Unit.Inch : CustomPaperSize.Unit.Mm
                    );
                    rjSettings.setCustomPaperSize(paperSize);
                }

                // The RJ branch never calls setAutoCut. The PT, QL and TD branches all enable it.
                rjSettings.setWorkPath(workPath);
                rjSettings.setPrintOrientation(orientation ? PrintImageSettings.Orientation.Landscape : PrintImageSettings.Orientation.Portrait);

                // Execute print
                PrintError rjError = driver.printImage(path, rjSettings);
                // Same result handling as the PT and QL branches.
                if (rjError.getCode() != PrintError.ErrorCode.NoError) {
                    Log.d("", "Error - Print Image: " + rjError.getCode());
                    promise.reject("Error", "Error - Print Image: " + rjError.getCode());
                } else {
                    Log.d("", "Success - Print Image");
                    promise.resolve("YES");
                }
                break;
            // TD uses the same attribute keys and the same three paper layouts as RJ, applied to
            // TDPrintSettings.
            case "TD":
                TDPrintSettings tdSettings = new TDPrintSettings(printer);
                // The unit rule matches RJ: the exact string "inch" gives Inch, and anything else
                // gives Mm.
                boolean tdUseInch = attributes.getString("unit").equals("inch");

                // As in RJ, an unrecognised rolltype leaves the settings without a custom paper
                // size.
                if (attributes.getString("rolltype").equals("Roll")) {
                    CustomPaperSize paperSize = CustomPaperSize.newRollPaperSize(
                            (float) attributes.getDouble("tapewidth"),
                            new CustomPaperSize.Margins(
                                    (float) attributes.getDouble("top"),
                                    (float) attributes.getDouble("left"),
                                    (float) attributes.getDouble("bottom"),
                                    (float) attributes.getDouble("right")
                            ),
                            tdUseInch ? CustomPaperSize.Unit.Inch : CustomPaperSize.Unit.Mm
                    );
                    tdSettings.setCustomPaperSize(paperSize);
                } else if (attributes.getString("rolltype").equals("DieCut")) {

                    // The argument order matches the RJ die-cut call: width, length, margins, gap,
                    // unit.
                    CustomPaperSize paperSize = CustomPaperSize.newDieCutPaperSize(
                            (float) attributes.getDouble("tapewidth"),
                            (float) attributes.getDouble("tapelength"),
                            new CustomPaperSize.Margins(
                                    (float) attributes.getDouble("top"),
                                    (float) attributes.getDouble("left"),
                                    (float) attributes.getDouble("bottom"),
                                    (float) attributes.getDouble("right")
                            ),
                            (float) attributes.getDouble("gaplength"),
                            tdUseInch ? CustomPaperSize.Unit.Inch : CustomPaperSize.Unit.Mm
                    );
                    tdSettings.setCustomPaperSize(paperSize);
                } else if (attributes.getString("rolltype").equals("MarkRoll")) {
                    // Mark-roll arguments: width, length, margins, mark vertical offset, mark
                    // length, unit.
                    CustomPaperSize paperSize = CustomPaperSize.newMarkRollPaperSize(
                            (float) attributes.getDouble("tapewidth"),
                            (float) attributes.getDouble("tapelength"),
                            new CustomPaperSize.Margins(
                                    (float) attributes.getDouble("top"),
                                    (float) attributes.getDouble("left"),
                                    (float) attributes.getDouble("bottom"),
                                    (float) attributes.getDouble("right")
                            ),
                            (float) attributes.getDouble("markverticaloffset"),
                            (float) attributes.getDouble("marklength"),
                            tdUseInch ? CustomPaperSize.Unit.Inch : CustomPaperSize.Unit.Mm
                    );
                    tdSettings.setCustomPaperSize(paperSize);
                }

                // Unlike RJ, the TD branch turns auto cut on.
                tdSettings.setAutoCut(true);
                tdSettings.setWorkPath(workPath);
                tdSettings.setPrintOrientation(orientation ? PrintImageSettings.Orientation.Landscape : PrintImageSettings.Orientation.Portrait);

                // Execute print
                PrintError tdError = driver.printImage(path, tdSettings);
                // A non-NoError code rejects. Otherwise the promise resolves with "YES".
                if (tdError.getCode() != PrintError.ErrorCode.NoError) {
                    Log.d("", "Error - Print Image: " + tdError.getCode());
                    promise.reject("Error", "Error - Print Image: " + tdError.getCode());
                } else {
                    Log.d("", "Success - Print Image");
                    promise.resolve("YES");
                }
                break;
            // An unknown family rejects with the bare message "Error". The finally block below
            // still closes the driver.
            default:
                System.out.print("Default");
                promise.reject("Error", "Error");
                break;
        }
        } catch (Exception e) {
            // The message is whatever the exception carries, so it can be the text of a
            // NullPointerException raised by a null switch key.
            promise.reject("Error", e.getMessage());
        } finally {
        // Close Channel
        driver.closeChannel();
        }
    }

    /**
     * Resolves with an array of "model|ip" strings gathered by startSearchWiFiPrinter.
     */
    @ReactMethod
    public void findPrinters(String name, Promise promise) {
        // Arguments.fromList turns the Java list into a WritableArray that can cross the bridge to
        // JavaScript.
        promise.resolve(Arguments.fromList(startSearchWiFiPrinter()));
    }

    /**
     * Returns the same list object that the search callback fills in. Entries are strings of the
     * form model, a "|", then the channel info.
     */
    private List startSearchWiFiPrinter() {
        ArrayList<String> all_printers = new ArrayList<String>();

        NetworkSearchOption option = new NetworkSearchOption(15.0, false);
        // The SDK calls this Consumer once for each printer it finds. Each call appends to
        // all_printers, which the anonymous class captures as an effectively final local.
        PrinterSearcher.startNetworkSearch(reactContext, option, new Consumer<Channel>() {
                @Override
                public void accept(Channel channel) {
                    String modelName = (String) channel.getExtraInfo().get(Channel.ExtraInfoKey.ModelName);
                    String ipaddress = channel.getChannelInfo();
                    Log.d("TAG", "Model : " + modelName + ", IP Address: " + ipaddress);
                    all_printers.add(modelName+"|"+ipaddress);
                }
            });
        // The list reference handed back is the one the callback above writes to.
        return all_printers;
    }

    /**
     * Searches USB and stores the first printer found in usbChannel. The promise resolves with
     * that printer's model name, or is rejected with code "NO_PRINTER".
     */
    @ReactMethod
    public void discoverAndConnect(Promise promise) {
        // Cleared first, so an empty search or an exception leaves no stale channel for
        // printWithIP or checkPrinterStatus to use.
        usbChannel = null;
        try {
            ArrayList<Channel> channels = PrinterSearcher.startUSBSearch(getReactApplicationContext()).getChannels();
            if (!channels.isEmpty()) {
                // When several USB printers are attached, only the first one in the SDK's list is
                // kept.
                usbChannel = channels.get(0);
                String modelName = (String) usbChannel.getExtraInfo().get(Channel.ExtraInfoKey.ModelName);
                // The resolved value is the ModelName extra info. printWithIP later reads the same
                // key to choose the PrinterModel.
                promise.resolve(modelName);
            } else {
                promise.reject("NO_PRINTER", "No Brother USB printer found.");
            }
        } catch(Exception e) {
            promise.reject("NO_PRINTER", "No Brother USB printer found.");
        }
    }

    /**
     * Resolves with "YES" when the stored channel opens. Otherwise it hands the same promise to
     * discoverAndConnect, so a successful check can also resolve with a model name instead of
     * "YES".
     */
    @ReactMethod
    public void checkPrinterStatus(Promise promise) {
        // With no stored channel there is nothing to test, so a fresh USB search decides the
        // result.
        if (usbChannel == null) {
            discoverAndConnect(promise);
            return;
        }

        // Test connectivity by opening the channel and checking for errors
        PrinterDriverGenerateResult result = PrinterDriverGenerator.openChannel(usbChannel);
        if (result.getError().getCode() == OpenChannelError.ErrorCode.NoError) {
            // Connection seems good
            promise.resolve("YES");
            result.getDriver().closeChannel();
        } else {
            // A failed open triggers rediscovery. That clears usbChannel and either stores a new
            // first channel or rejects with "NO_PRINTER".
            discoverAndConnect(promise);
        }
    }

    /**
     * Returns false for null. Otherwise it checks for four dot-separated decimal octets, each from
     * 0 to 255.
     */
    public boolean isValidIPv4Address(String ip) {
        if (ip == null) {
            return false;
        }
        return ip.matches("^(25[0-5]|2[0-4][0-9]|1?[0-9]{1,2})\\." +
                "(25[0-5]|2[0-4][0-9]|1?[0-9]{1,2})\\." +
                "(25[0-5]|2[0-4][0-9]|1?[0-9]{1,2})\\." +
                "(25[0-5]|2[0-4][0-9]|1?[0-9]{1,2})$");
    }
}
