package com.lanmelin.evolution.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

// Finds the attached USB serial devices. The UIB-301 shows itself as a USB CDC serial device.
public class UsbSerialProber {

    private static final UsbSerialProber sDefaultProber = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return sDefaultProber;
    }

    // One driver for each attached device that has a CDC data interface; other devices are passed over
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    drivers.add(new UsbSerialDriver(device));
                    break;
                }
            }
        }
        return drivers;
    }
}
