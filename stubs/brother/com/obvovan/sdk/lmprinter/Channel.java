// Stand-in for the Brother SDK's Channel: a printer's Wi-Fi address or USB device, with its model.
package com.obvovan.sdk.lmprinter;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.EnumMap;
import java.util.Map;

public class Channel {
    public enum ExtraInfoKey { ModelName }

    final String info;
    final UsbDevice device;
    final UsbManager usb;
    private final Map<ExtraInfoKey, Object> extra = new EnumMap<>(ExtraInfoKey.class);

    Channel(String info, UsbDevice device, UsbManager usb, String model) {
        this.info = info;
        this.device = device;
        this.usb = usb;
        if (model != null) extra.put(ExtraInfoKey.ModelName, model);
    }

    public static Channel newWifiChannel(String address) {
        return new Channel(address, null, null, null);
    }

    public Map<ExtraInfoKey, Object> getExtraInfo() {
        return extra;
    }

    public String getChannelInfo() {
        return info;
    }
}
