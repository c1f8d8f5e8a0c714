/*
 * Renders a two-page PDF, built with PDFBox, through PDF2PNGModule's three conversions, then
 * checks each PNG's size and which of its corners are dark. Page one is written as t.png and page
 * two as t-2.png, and the 180 conversion adds 180 to the name. The second argument is the output
 * folder, and the boolean picks which way the page turns. 144 pixels per inch against PDF's 72
 * points per inch doubles each side. Nothing is awaited, so each call must write its files and
 * call back before it returns.
 */
package com.quaretro.custommodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quaretro.example.Host;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PDF2PNGModuleTest {
  @Rule public TemporaryFolder dir = new TemporaryFolder();
  private PDF2PNGModule module;
  private String pdf;
  private String out;

  /** A 612x792-point page with a dark square in its top-left corner, then a blank page. */
  @Before
  public void setUp() throws Exception {
    module = Host.module(Host.context(), "PDF2PNGModule");
    out = dir.getRoot().getPath();
    pdf = out + "/t.pdf";
    try (PDDocument doc = new PDDocument()) {
      PDPage page = new PDPage(PDRectangle.LETTER);
      doc.addPage(page);
      try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
        // PDF's origin is at the bottom-left, so y from 692 to 792 is the top 100 points of the
        // 792-point page, which puts the square in the top-left corner.
        s.addRect(0, 692, 100, 100);
        s.fill();
      }
      doc.addPage(new PDPage(PDRectangle.LETTER));
      doc.save(pdf);
    }
  }

  /** Checks the PNG's size and returns its dark corners: top-left, top-right, bottom-left, bottom-right. */
  private String corners(String png, int w, int h) {
    Bitmap b = BitmapFactory.decodeFile(out + "/" + png);
    assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
    String dark = "";
    for (int i = 0; i < 4; i++) {
      // Bit 0 of i picks the x side and i < 2 picks the top, sampling 10 px in from each corner in
      // the order TL, TR, BL, BR. The low byte is the blue channel, and a value under 128 counts
      // as dark.
      dark += (b.getPixel(i % 2 == 0 ? 10 : w - 10, i < 2 ? 10 : h - 10) & 0xff) < 128 ? 1 : 0;
    }
    return dark;
  }

  @Test
  public void convertsUprightAndUpsideDown() {
    Host.Answer a = new Host.Answer();
    module.convertPDFAtSourceURL(pdf, out, 144, false, a.callback);
    assertEquals("callback", a.kind);
    // 612x792 points times 144/72 = 2 gives 1224x1584 px, and the 100-point square covers the
    // top-left 200x200 px.
    assertEquals("1000", corners("t.png", 1224, 1584));
    assertEquals("0000", corners("t-2.png", 1224, 1584));
    // a already reads callback from the first call, so only the rewritten t.png shows this call's
    // result: with true the square moves to the bottom-right, a 180-degree turn.
    module.convertPDFAtSourceURL(pdf, out, 144, true, a.callback);
    assertEquals("0001", corners("t.png", 1224, 1584));
  }

  @Test
  public void rotates90BothWays() {
    Host.Answer a = new Host.Answer();
    module.convertPDFWith90RotationAtSourceURL(pdf, out, 144, false, a.callback);
    assertEquals("callback", a.kind);
    // The sides swap to 1584x1224 and the square lands top-right, which is a clockwise quarter
    // turn.
    assertEquals("0100", corners("t.png", 1584, 1224));
    assertEquals("0000", corners("t-2.png", 1584, 1224));
    module.convertPDFWith90RotationAtSourceURL(pdf, out, 144, true, a.callback);
    // true turns the other way, so the top-left corner ends up bottom-left.
    assertEquals("0010", corners("t.png", 1584, 1224));
  }

  @Test
  public void rotates180AndCallsBackWithTheErrorOnMissingFile() {
    Host.Answer a = new Host.Answer();
    module.convertPDF180AtSourceURL(pdf, out, 144, a.callback);
    assertEquals("callback", a.kind);
    assertEquals("0001", corners("t180.png", 1224, 1584));
    assertEquals("0000", corners("t180-2.png", 1224, 1584));
    Host.Answer missing = new Host.Answer();
    module.convertPDF180AtSourceURL(out + "/none.pdf", out, 144, missing.callback);
    // The callback receives the file-not-found message, and no output image is written.
    assertEquals(out + "/none.pdf (No such file or directory)", missing.value());
    assertFalse(new File(out, "none180.png").exists());
  }
}
