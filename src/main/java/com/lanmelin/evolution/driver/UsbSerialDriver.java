/*
 * Pairs a UsbDevice with one CdcAcmSerialPort made at construction; getPorts() returns that same
 * unmodifiable one-element list each time, so all callers share one port and its open state.
 */
package com.lanmelin.evolution.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

// A USB CDC serial device and its one serial port
public class UsbSerialDriver {

    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts;

    public UsbSerialDriver(UsbDevice device) {
        mDevice = device;
        mPorts = Collections.singletonList(new CdcAcmSerialPort(this));
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    public List<UsbSerialPort> getPorts() {
        return mPorts;
    }
}
