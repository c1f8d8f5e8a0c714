// Stand-in for the device's PDF renderer: a Robolectric shadow of PdfRenderer and its Page that
// hands the work on to Apache PDFBox.
package com.quaretro.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer real;
  private ParcelFileDescriptor input;
  private PDDocument document;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    this.input = input;
    // Read from the descriptor's current position without closing it; close() does, as Android's
    // renderer owns its input.
    document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[] {PdfRenderer.class, int.class},
        new Object[] {real, index});
  }

  @Implementation
  protected void close() throws IOException {
    document.close();
    input.close();
  }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private PDDocument document;
    private int index;
    private PDRectangle box;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
      document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
      this.index = index;
      box = document.getPage(index).getCropBox();
    }

    @Implementation
    protected int getWidth() {
      return (int) box.getWidth();
    }

    @Implementation
    protected int getHeight() {
      return (int) box.getHeight();
    }

    /** Draws the page over the bitmap's pixels, scaled to fill it (clip and transform unused). */
    @Implementation
    protected void render(Bitmap dest, Rect clip, Matrix transform, int mode) throws IOException {
      int w = dest.getWidth();
      int h = dest.getHeight();
      int[] pixels = new int[w * h];
      dest.getPixels(pixels, 0, w, 0, 0, w, h);
      BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      image.setRGB(0, 0, w, h, pixels, 0, w);
      BufferedImage page = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = page.createGraphics();
      // PDFBox first clears to the background, so it renders apart and is then drawn over the pixels.
      g.setBackground(new Color(0, true));
      new PDFRenderer(document).renderPageToGraphics(index, g, w / box.getWidth(), h / box.getHeight());
      g.dispose();
      g = image.createGraphics();
      g.drawImage(page, 0, 0, null);
      g.dispose();
      image.getRGB(0, 0, w, h, pixels, 0, w);
      dest.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void close() {}
  }
}
