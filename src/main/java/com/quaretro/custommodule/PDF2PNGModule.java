/*
 * Renders every page of a PDF file into PNG files at a chosen resolution, optionally rotating each
 * image. Each convert method opens the file with PdfRenderer, draws one page at a time onto a
 * white bitmap and writes it with saveBitmapAsPng; rotateImage then reads that PNG back, rotates
 * it and overwrites it through saveBitmapToFile. Output files are named after the source file
 * without its extension, with a page suffix from the second page on.
 */
package com.quaretro.custommodule;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaPlayer;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PDF2PNGModule extends ReactContextBaseJavaModule {
  private MediaPlayer mp;

  PDF2PNGModule(ReactApplicationContext context) {
      super(context);
  }

  @NonNull
  @Override
  public String getName() {
      return "PDF2PNGModule";
  }

  /**
   * The callback is invoked with no arguments on success, and with the error's message after an
   * IOException.
   */
  @ReactMethod
  public static void convertPDFAtSourceURL(String sourceFilePath, String outPath, int outDPI, boolean upsideDown, Callback callback) {
    try {
      File pdfFile = new File(sourceFilePath);
      ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor
        .open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);

      PdfRenderer renderer = new PdfRenderer(fileDescriptor);

      int pageCount = renderer.getPageCount();
      // PdfRenderer allows one open page at a time, so page.close() at the end of each pass must
      // run before the next openPage.
      for (int i = 0; i < pageCount; i++) {
        PdfRenderer.Page page = renderer.openPage(i);

        // Page sizes are in points, 72 per inch, so a 612 by 792 point page at 150 DPI becomes
        // 1275 by 1650 pixels.
        int width = (int) (page.getWidth() * outDPI / 72.0);
        int height = (int) (page.getHeight() * outDPI / 72.0);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Fill the bitmap with white color
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        // A new ARGB_8888 bitmap is transparent and render paints only what the page draws, so the
        // earlier white fill gives pages without a background an opaque one.
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        // Output name is the source file name minus its last extension, e.g. "ticket.pdf" gives
        // "ticket"; pages after the first add their number, e.g. "ticket-2".
        File outputFile = new File(pdfFile.getName().replaceFirst("[.][^.]+$", ""));
        // An existing file at this name is overwritten.
        String outputFileName = outPath + File.separator + outputFile + (i == 0 ? "" : "-" + (i + 1)) + ".png";

        // An IOException while writing skips the remaining pages and goes straight to the
        // callback.
        saveBitmapAsPng(bitmap, outputFileName);

        if (upsideDown) {
          // rotateImage swallows its own errors, so a failed rotation leaves the unrotated image
          // and success is still reported.
          rotateImage(outputFileName, outputFileName, 180);
        }

        page.close();
      }

      // The renderer owns the file descriptor and closes it here.
      renderer.close();
      callback.invoke();
    } catch (IOException e) {
      e.printStackTrace();
      callback.invoke(e.getMessage());
    }
  }

  @ReactMethod
  public static void convertPDFWith90RotationAtSourceURL(String sourceFilePath, String outPath, int outDPI, boolean resetPos, Callback callback) {
      try {
          File pdfFile = new File(sourceFilePath);
          ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor
                  .open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);

          PdfRenderer renderer = new PdfRenderer(fileDescriptor);

          int pageCount = renderer.getPageCount();
          for (int i = 0; i < pageCount; i++) {
              PdfRenderer.Page page = renderer.openPage(i);

              int width = (int) (page.getWidth() * outDPI / 72.0);
              int height = (int) (page.getHeight() * outDPI / 72.0);

              Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

              // Fill the bitmap with white color
              Canvas canvas = new Canvas(bitmap);
              canvas.drawColor(Color.WHITE);

              page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

              File outputFile = new File(pdfFile.getName().replaceFirst("[.][^.]+$", ""));
              // Names match convertPDFAtSourceURL, so both methods write the same files for the
              // same source and folder.
              String outputFileName = outPath + File.separator + outputFile + (i == 0 ? "" : "-" + (i + 1)) + ".png";

              saveBitmapAsPng(bitmap, outputFileName);

              // -90 is a counter-clockwise quarter turn and 90 a clockwise one; either way the
              // sides swap, so 1275 by 1650 becomes 1650 by 1275.
              if (resetPos) {
                rotateImage(outputFileName, outputFileName, -90);
              } else {
                rotateImage(outputFileName, outputFileName, 90);
              }

              page.close();
          }

          renderer.close();
          callback.invoke();
      } catch (IOException e) {
          e.printStackTrace();
          callback.invoke(e.getMessage());
      }
  }

  @ReactMethod
  public static void convertPDF180AtSourceURL(String sourceFilePath, String outPath, int outDPI, Callback callback) {
    try {
      File pdfFile = new File(sourceFilePath);
      ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);

      PdfRenderer renderer = new PdfRenderer(fileDescriptor);

      int pageCount = renderer.getPageCount();
      for (int i = 0; i < pageCount; i++) {
        PdfRenderer.Page page = renderer.openPage(i);

        int width = (int) (page.getWidth() * outDPI / 72.0);
        int height = (int) (page.getHeight() * outDPI / 72.0);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Fill the bitmap with white color
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        File outputFile = new File(pdfFile.getName().replaceFirst("[.][^.]+$", ""));
        // "180" comes before the page suffix: "ticket.pdf" gives "ticket180.png", then
        // "ticket180-2.png", apart from the unrotated names.
        String outputFileName = outPath + File.separator + outputFile + "180" + (i == 0 ? "" : "-" + (i + 1)) + ".png";

        saveBitmapAsPng(bitmap, outputFileName);
        rotateImage(outputFileName, outputFileName, 180);

        page.close();
      }

      renderer.close();
      callback.invoke();
    } catch (IOException e) {
      e.printStackTrace();
      callback.invoke(e.getMessage());
    }
  }

  /**
   * outputPath may equal inputPath because the file is fully decoded first. Any exception,
   * including the one from a null decodeFile result on an unreadable file, is only logged and the
   * caller is not told.
   */
  public static void rotateImage(String inputPath, String outputPath, float angle) {
    try {
      Bitmap originalBitmap = BitmapFactory.decodeFile(inputPath);

      Matrix matrix = new Matrix();
      matrix.postRotate(angle);
      // The new bitmap is sized to the rotated bounds, and filtering smooths pixels for angles
      // other than right angles.
      Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
          originalBitmap.getHeight(), matrix, true);
      saveBitmapToFile(rotatedBitmap, outputPath);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Any IOException is logged instead of passed on.
   */
  private static void saveBitmapToFile(Bitmap bitmap, String filePath) {
    try {
        File file = new File(filePath);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.flush();
        out.close();
    } catch (IOException e) {
        e.printStackTrace();
    }
  }

  /**
   * Unlike saveBitmapToFile, this passes IOException to the caller and try-with-resources closes
   * the stream in every case; PNG is lossless, so the quality value has no effect.
   */
  private static void saveBitmapAsPng(Bitmap bitmap, String outputPath) throws IOException {
    try (FileOutputStream outputStream = new FileOutputStream(outputPath)) {
      // Compress the bitmap and save it as PNG
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
    }
  }
}
