/*
 * Exercises BrotherCustomModule over Wi-Fi against StandInPrinter on port 9100, which keeps one
 * file per job it receives, and over USB through a device that Host attaches. Prints, failures and
 * discovery are checked through the promise answers and the job files.
 */
package com.quaretro.custommodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.quaretro.example.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class BrotherCustomModuleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BrotherCustomModule module;

    @Before
    public void setUp() {
        // Each test gets a new context and module.
        module = Host.module(Host.context(), "BrotherCustomModule");
    }

    // The family is the model's first two letters.
    private Host.Answer print(String model, String path, boolean landscape, JavaOnlyMap attributes) {
        Host.Answer answer = new Host.Answer();
        module.printWithIP("127.0.0.1", model, "RollW62", model.substring(0, 2), path, "", landscape, attributes,
                answer.promise);
        return answer.await();
    }

    private static String read(File job) throws Exception {
        return new String(Files.readAllBytes(job.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void printsAndFindsOverWifi() throws Exception {
        // 10x3, black at (0,0) and (9,2)
        Bitmap image = Bitmap.createBitmap(10, 3, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(0, 0, Color.BLACK);
        image.setPixel(9, 2, Color.BLACK);
        String png = tmp.newFile("label.png").getPath();
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Die-cut label attributes, in inches.
        JavaOnlyMap dieCut = JavaOnlyMap.of("unit", "inch", "rolltype", "DieCut", "tapewidth", 2.0,
                "tapelength", 1.0, "top", 0.1, "left", 0.1, "bottom", 0.1, "right", 0.1, "gaplength", 0.1);
        try (StandInPrinter printer = StandInPrinter.start(9100, tmp.newFolder())) {
            // Only these three prints succeed. The missing file, the unknown family XX and the
            // empty attributes reject without sending a job, so three jobs are saved.
            assertEquals("YES", print("QL-820NWB", png, false, null).value());
            assertEquals("YES", print("RJ-4250WB", png, true, dieCut).value());
            assertEquals("YES", print("PJ-673", png, false, null).value());
            assertEquals("Error - Print Image: FileNotFound", print("QL-820NWB", png + "x", false, null).message());
            assertEquals("reject", print("XX-1", png, false, null).kind);
            assertEquals("reject", print("RJ-4250WB", png, false, new JavaOnlyMap()).kind);
            Host.Answer found = new Host.Answer();
            module.findPrinters("", found.promise);
            // Wi-Fi discovery reports each printer as model|address.
            assertEquals(JavaOnlyArray.of("QL-820NWB|127.0.0.1"), found.await().value());

            List<File> jobs = printer.jobs();
            assertEquals(3, jobs.size());
            // Jobs are kept in print order, so index 2 is the PJ-673 print.
            assertTrue(read(jobs.get(2)).startsWith("model=PJ_673 "));
            // Each 10-pixel row packs into two bytes, most significant bit first. Row 0 has pixel
            // 0 black, giving 0x80 0x00; row 1 is 0x00 0x00; row 2 has pixel 9, bit 1 of the
            // second byte, giving 0x00 0x40, which is '@'.
            assertEquals("model=QL_820NWB label=RollW62 paper=null autocut=true width=10 height=3\n"
                    + "\u0080\0\0\0\0@", read(jobs.get(0)));
            // Landscape: turned 90 degrees clockwise, 3 dots wide
            assertEquals("model=RJ_4250WB label=null paper=DieCut(width 2.0 length 1.0 margins 0.1,0.1,0.1,0.1"
                    + " gap 0.1 Inch) autocut=false width=3 height=10\n \0\0\0\0\0\0\0\0\u0080", read(jobs.get(1)));
        }
    }

    @Test
    public void usbAndNothingListening() {
        // No printer listens in this test, so opening the channel fails before the empty path is
        // checked.
        assertEquals("Error - Open Channel: OpenStreamFailure", print("QL-820NWB", "", false, null).message());
        Host.Answer none = new Host.Answer();
        module.discoverAndConnect(none.promise);
        // No USB device is attached yet and nothing answers on Wi-Fi.
        assertEquals("NO_PRINTER", none.await().code());

        // Attached with permission, so discovery needs no user grant.
        Host.attachUsb(0x04F9, 0x209D, "QL-820NWB", true);
        Host.Answer usb = new Host.Answer();
        module.discoverAndConnect(usb.promise);
        assertEquals("QL-820NWB", usb.await().value());
        Host.Answer status = new Host.Answer();
        module.checkPrinterStatus(status.promise);
        assertEquals("YES", status.await().value());
    }
}
