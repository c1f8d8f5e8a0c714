/*
 * Exercises ZebraCustomModule against a StandInPrinter on port 9100, whose jobs() lists, as files,
 * the jobs it received. Printing and calibrating go over the network to an IP address, or to a
 * Bluetooth address paired through Host; USB needs a device that is both attached and permitted.
 * Every module method settles a promise owned by a Host.Answer: call() runs the method on a fresh
 * Answer and returns it unawaited, and the tests read the outcome after await().
 */
package com.quaretro.custommodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.quaretro.example.Host;
import com.zebra.sdk.comm.Connection;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class ZebraCustomModuleTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private StandInPrinter printer;
  private ReactApplicationContext context;
  private ZebraCustomModule module;

  @Before
  public void start() throws Exception {
    // A new printer for each test, closed in stop() so that the next test can start one on the
    // same port.
    printer = StandInPrinter.start(9100, tmp.newFolder());
    context = Host.context();
    module = Host.module(context, "ZebraCustomModule");
  }

  @After
  public void stop() throws Exception {
    printer.close();
  }

  private static Host.Answer call(Consumer<Promise> method) {
    Host.Answer answer = new Host.Answer();
    method.accept(answer.promise);
    return answer;
  }

  private String png(int width, int height) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // The background is white, then the clip limits drawColor to the left half, so every test
    // image is dark on the left and light on the right.
    bitmap.eraseColor(0xFFFFFFFF);
    Canvas canvas = new Canvas(bitmap);
    canvas.clipRect(0, 0, width / 2, height);
    canvas.drawColor(0xFF000000);
    File file = tmp.newFile();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getPath();
  }

  @Test
  public void printsCalibratesAndFindsTheNetworkPrinter() throws Exception {
    String image = png(400, 200);
    assertEquals("YES", call(p -> module.printWithIP("127.0.0.1", 9100, image, 400, 200, false, 90, p))
        .await().value());
    assertEquals("YES", call(p -> module.calibrate("127.0.0.1", 9100, p)).await().value());
    Host.pairBluetooth("00:11:22:AA:BB:CC", "ZQ520");
    // A Bluetooth-style address paired above, with port 0; its job still ends up in the same
    // printer's list.
    call(p -> module.printWithIP("00:11:22:AA:BB:CC", 0, image, 400, 200, true, 0, p)).await();
    List<File> jobs = printer.jobs();
    // The jobs, in order: the network print, the calibration, then the Bluetooth print.
    assertEquals(3, jobs.size());
    // 10000 bytes at 25 bytes per row makes 200 dots wide by 400 rows, so the 90 rotation swaps
    // the sides of the 400x200 image.
    assertTrue(new String(Files.readAllBytes(jobs.get(0).toPath())).contains("^GFA,10000,10000,25,"));
    // Calibration sends ~JC and a CRLF, and nothing else.
    assertEquals("~JC\r\n", new String(Files.readAllBytes(jobs.get(1).toPath())));
    // With rotation 0 each row is 50 bytes (400 dots), and 20000 bytes make 400 rows.
    assertTrue(new String(Files.readAllBytes(jobs.get(2).toPath())).contains("^GFA,20000,20000,50,"));
    // Each printer found is reported as its name and address joined by |.
    assertEquals(JavaOnlyArray.of("Stand-in Printer|127.0.0.1"), call(module::findPrinters).await().value());
    assertEquals(JavaOnlyArray.of("Stand-in Printer|00:11:22:AA:BB:CC"), call(module::findBLEPrinters).await().value());
  }

  @Test
  public void printAndCalibrateRejectAFailure() throws Exception {
    String image = png(16, 8);
    // This address was never paired through Host, so the print cannot connect.
    Host.Answer unpaired = call(p -> module.printWithIP("AA:BB:CC:DD:EE:99", 9100, image, 16, 8, false, 0, p));
    assertEquals("reject", unpaired.await().kind);
    Host.Answer missing = call(p -> module.printWithIP("127.0.0.1", 9100, "/no/such.png", 16, 8, false, 0, p));
    assertEquals("Not a readable image: /no/such.png", missing.await().message());
    // .invalid is a reserved name that never resolves, so calibrate cannot reach a printer.
    assertEquals("reject", call(p -> module.calibrate("no.such.host.invalid", 9100, p)).await().kind);
    // None of the failed calls sent anything to the printer.
    assertTrue(printer.jobs().isEmpty());
  }

  @Test
  public void usbPrinterConnectsOncePermitted() throws Exception {
    // No USB device is attached yet.
    assertEquals("NO_PRINTER", call(module::discoverAndConnect).await().code());
    UsbDevice device = Host.attachUsb(0x0A5F, 1, "ZD421", false);
    Host.Answer answer = call(module::discoverAndConnect);
    // After half a second without permission the promise is still unsettled, so discoverAndConnect
    // waits for permission instead of rejecting.
    Thread.sleep(500);
    assertNull(answer.kind);
    Host.permitUsb(device);
    // Granting permission lets the waiting call resolve with the device's model name.
    assertEquals("ZD421", answer.await().value());
    // Once permission is granted, a new call resolves straight away with the same name.
    assertEquals("ZD421", call(module::discoverAndConnect).await().value());
    assertEquals("YES", call(module::checkPrinterStatus).await().value());
    ((Connection) ReflectionHelpers.getField(module, "printerConnection")).close();
    // The connection just closed is the one kept in printerConnection, and printWithUSB is still
    // expected to resolve YES.
    Host.Answer printed = new Host.Answer();
    module.printWithUSB(png(16, 8), 16, 8, false, 0, printed.promise);
    assertEquals("YES", printed.await().value());
  }

  @Test
  public void convertBitmapToZplGFAPacksDarkPixels() throws Exception {
    // png(32, 4) is dark on its left 16 columns; scaled to 8x2, each row is one byte with its left
    // four dots set (F0), which makes 2 bytes in all.
    assertEquals("^XA\n^FO0,0\n^GFA,2,2,1,F0F0\n^XZ", module.convertBitmapToZplGFA(png(32, 4), 8, 2));
    // An image that is already 8x2 gives the same field, so scaling down keeps the half-dark
    // pattern.
    assertEquals("^XA\n^FO0,0\n^GFA,2,2,1,F0F0\n^XZ", module.convertBitmapToZplGFA(png(8, 2), 8, 2));
  }

  @Test
  public void writeLogAppendsALineToLogTxt() throws Exception {
    ZebraCustomModule.writeLog(context, "one");
    ZebraCustomModule.writeLog(context, "two");
    List<String> lines = Files.readAllLines(new File(context.getFilesDir(), "log.txt").toPath());
    // Each call appends one line ending in " - " plus the message, in call order, to log.txt in
    // the app's files directory.
    assertTrue(lines.size() == 2 && lines.get(0).endsWith(" - one") && lines.get(1).endsWith(" - two"));
  }
}
