// Stand-in for the Brother SDK's PrinterDriver: turns an image into 1-bit rows and sends them, after
// a header line with the settings, over an open channel.
package com.obvovan.sdk.lmprinter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.obvovan.sdk.lmprinter.setting.PrintImageSettings;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PrinterDriver {
    interface Link {
        void send(byte[] job) throws IOException;
    }

    private final Link link;
    private final AutoCloseable connection;

    PrinterDriver(Link link, AutoCloseable connection) {
        this.link = link;
        this.connection = connection;
    }

    public PrintError printImage(String path, PrintImageSettings settings) {
        Bitmap image;
        try (FileInputStream in = new FileInputStream(path == null ? "" : path)) {
            image = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return new PrintError(PrintError.ErrorCode.FileNotFound);
        }
        if (image == null) return new PrintError(PrintError.ErrorCode.UnsupportedFile);
        int w = image.getWidth(), h = image.getHeight();
        boolean landscape = settings.getPrintOrientation() == PrintImageSettings.Orientation.Landscape;
        int width = landscape ? h : w, height = landscape ? w : h, stride = (width + 7) / 8;
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        job.writeBytes((settings + " width=" + width + " height=" + height + "\n").getBytes(StandardCharsets.UTF_8));
        for (int y = 0; y < height; y++) {
            byte[] row = new byte[stride];
            for (int x = 0; x < width; x++) {
                // Landscape turns the image 90 degrees clockwise.
                int c = landscape ? pixels[(h - 1 - x) * w + y] : pixels[y * w + x];
                boolean dark = Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128000;
                if (Color.alpha(c) >= 128 && dark) row[x / 8] |= (byte) (0x80 >> (x % 8));
            }
            job.writeBytes(row);
        }
        try {
            link.send(job.toByteArray());
            return new PrintError(PrintError.ErrorCode.NoError);
        } catch (IOException e) {
            return new PrintError(PrintError.ErrorCode.SendFailure);
        }
    }

    public void closeChannel() {
        try {
            connection.close();
        } catch (Exception ignored) {
            // already closed
        }
    }
}
