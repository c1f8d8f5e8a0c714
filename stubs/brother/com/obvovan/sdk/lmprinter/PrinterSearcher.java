// Stand-in for the Brother SDK's PrinterSearcher: Brother USB devices from UsbManager, and printers
// that answer on port 9100 at the hosts of system property printer.hosts (default 127.0.0.1).
package com.obvovan.sdk.lmprinter;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.Consumer;

public class PrinterSearcher {
    private static final int BROTHER_VENDOR_ID = 0x04F9;

    public static class Result {
        private final ArrayList<Channel> channels;

        Result(ArrayList<Channel> channels) {
            this.channels = channels;
        }

        public ArrayList<Channel> getChannels() {
            return channels;
        }
    }

    // Probes each host in turn and returns when all have answered or failed.
    public static void startNetworkSearch(Context context, NetworkSearchOption option, Consumer<Channel> found) {
        int timeout = (int) (option.seconds * 1000);
        for (String host : System.getProperty("printer.hosts", "127.0.0.1").split(",")) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host.trim(), 9100), timeout);
                socket.setSoTimeout(timeout);
                String ask = "! U1 getvar \"device.product_name\"\r\n";
                socket.getOutputStream().write(ask.getBytes(StandardCharsets.UTF_8));
                // The answer is the model name in quotes, with no line end.
                InputStream in = socket.getInputStream();
                StringBuilder model = new StringBuilder();
                int quotes = 0;
                for (int b; quotes < 2 && (b = in.read()) >= 0; ) {
                    if (b == '"') quotes++;
                    else if (quotes == 1) model.append((char) b);
                }
                if (quotes == 2) found.accept(new Channel(host.trim(), null, null, model.toString()));
            } catch (IOException e) {
                // no printer at this host
            }
        }
    }

    public static Result startUSBSearch(Context context) {
        UsbManager usb = context.getSystemService(UsbManager.class);
        ArrayList<Channel> channels = new ArrayList<>();
        for (UsbDevice device : usb.getDeviceList().values()) {
            if (device.getVendorId() == BROTHER_VENDOR_ID) {
                channels.add(new Channel(device.getDeviceName(), device, usb, device.getProductName()));
            }
        }
        return new Result(channels);
    }
}
