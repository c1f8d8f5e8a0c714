/*
 * Tests SunmiCustomModule's printImage and getPrinterStatus under Robolectric. A module counts as
 * connected only after the main looper has run its queued work; before that, both methods reject
 * with PRINTER_NOT_CONNECTED. Printed images end up as files in the folder named by the sunmi.out
 * system property, so the test can decode what was printed.
 */
package com.quaretro.custommodule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.quaretro.example.Host;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SunmiCustomModuleTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private SunmiCustomModule connected() {
    SunmiCustomModule module = Host.module(Host.context(), "SunmiCustomModule");
    // Runs the main-looper tasks queued while the module was created;
    // rejectsBeforeTheServiceConnects skips this step and is refused.
    shadowOf(Looper.getMainLooper()).idle();
    return module;
  }

  @Test
  public void printImageFitsThePaperAndRejectsAMissingFile() throws Exception {
    File png = tmp.newFile("in.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      Bitmap.createBitmap(1000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    File prints = tmp.newFolder();
    // Set before printImage runs, so the printed bitmap is written into this temporary folder.
    System.setProperty("sunmi.out", prints.getPath());
    SunmiCustomModule module = connected();
    Host.Answer answer = new Host.Answer();
    module.printImage(png.getPath(), answer.promise);
    System.clearProperty("sunmi.out");
    assertEquals(JavaOnlyMap.of("success", true, "message", "Image printed and paper fed successfully"),
        answer.await().value());
    Bitmap printed = BitmapFactory.decodeFile(prints.listFiles()[0].getPath());
    // The image is scaled to 384 dots wide, keeping its ratio: 3000 * 384 / 1000 = 1152 rows.
    assertEquals("384x1152", printed.getWidth() + "x" + printed.getHeight());

    answer = new Host.Answer();
    module.printImage(tmp.getRoot() + "/missing.png", answer.promise);
    // A path with no file rejects with BITMAP_LOAD_ERROR instead of printing.
    assertEquals("BITMAP_LOAD_ERROR", answer.await().code());
  }

  @Test
  public void getPrinterStatusReportsReady() {
    Host.Answer answer = new Host.Answer();
    connected().getPrinterStatus(answer.promise);
    assertEquals(JavaOnlyMap.of("status", 1, "description", "Normal operation", "ready", true, "paper", 58,
        "model", "T2mini"), answer.await().value());
  }

  @Test
  public void rejectsBeforeTheServiceConnects() throws Exception {
    SunmiCustomModule module = new SunmiCustomModule(Host.context());
    Host.Answer print = new Host.Answer();
    Host.Answer status = new Host.Answer();
    module.printImage("any.png", print.promise);
    module.getPrinterStatus(status.promise);
    assertEquals("PRINTER_NOT_CONNECTED", print.await().code());
    assertEquals("PRINTER_NOT_CONNECTED", status.await().code());
  }
}
