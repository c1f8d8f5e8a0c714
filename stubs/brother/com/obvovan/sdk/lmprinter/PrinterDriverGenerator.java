// Stand-in for the Brother SDK's PrinterDriverGenerator: opens a channel, TCP port 9100 for Wi-Fi or
// the device through UsbManager for USB.
package com.obvovan.sdk.lmprinter;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PrinterDriverGenerator {
    public static PrinterDriverGenerateResult openChannel(Channel channel) {
        try {
            PrinterDriver driver;
            if (channel.device == null) {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(channel.info, 9100), 5000);
                driver = new PrinterDriver(job -> socket.getOutputStream().write(job), socket);
            } else {
                UsbDeviceConnection connection = channel.usb.hasPermission(channel.device)
                        ? channel.usb.openDevice(channel.device) : null;
                if (connection == null) throw new IOException("USB device not opened");
                driver = new PrinterDriver(job -> sendUsb(channel, connection, job), connection::close);
            }
            return new PrinterDriverGenerateResult(OpenChannelError.ErrorCode.NoError, driver);
        } catch (Exception e) {
            return new PrinterDriverGenerateResult(OpenChannelError.ErrorCode.OpenStreamFailure, null);
        }
    }

    // Sends the job as one bulk transfer to the device's first bulk OUT endpoint.
    private static void sendUsb(Channel channel, UsbDeviceConnection connection, byte[] job) throws IOException {
        for (int i = 0; i < channel.device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = channel.device.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                        && connection.claimInterface(usbInterface, true)
                        && connection.bulkTransfer(endpoint, job, job.length, 10000) == job.length) {
                    return;
                }
            }
        }
        throw new IOException("No USB endpoint took the job");
    }
}
