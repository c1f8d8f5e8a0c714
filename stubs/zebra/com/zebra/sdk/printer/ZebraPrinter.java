// Stand-in for the Zebra SDK's ZebraPrinter: a ZPL printer on a connection, for its status, an
// image print (as a ^GFA graphic field) and calibration.
package com.zebra.sdk.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.io.IOException;

public class ZebraPrinter {
  private final Connection connection;

  ZebraPrinter(Connection connection) {
    this.connection = connection;
  }

  public PrinterStatus getCurrentStatus() throws ConnectionException {
    connection.write("~HS\r\n");
    try {
      return new PrinterStatus(connection.read('\u0003', 3));
    } catch (RuntimeException e) {
      throw new ConnectionException("Unreadable host status");
    }
  }

  /** Prints the image scaled to width x height at x,y: dark pixels burn, one bit each. */
  public void printImage(String imagePath, int x, int y, int width, int height, boolean insideFormat)
      throws ConnectionException, IOException {
    Bitmap image = BitmapFactory.decodeFile(imagePath);
    if (image == null) throw new IOException("Not a readable image: " + imagePath);
    image = Bitmap.createScaledBitmap(image, width, height, true);
    int[] pixels = new int[width * height];
    image.getPixels(pixels, 0, width, 0, 0, width, height);
    int rowBytes = (width + 7) / 8;
    StringBuilder hex = new StringBuilder();
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < rowBytes * 8; col += 8) {
        int bits = 0;
        for (int bit = 0; bit < 8 && col + bit < width; bit++) {
          int pixel = pixels[row * width + col + bit];
          int gray = (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;
          if (Color.alpha(pixel) >= 128 && gray < 128) bits |= 0x80 >> bit;
        }
        hex.append(String.format("%02X", bits));
      }
    }
    int total = rowBytes * height;
    String field = "^FO" + x + "," + y + "^GFA," + total + "," + total + "," + rowBytes + "," + hex + "^FS";
    connection.write(insideFormat ? field : "^XA" + field + "^XZ\r\n");
  }

  public void calibrate() throws ConnectionException {
    connection.write("~JC\r\n");
  }
}
