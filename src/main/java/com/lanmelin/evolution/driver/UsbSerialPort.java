package com.lanmelin.evolution.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

// A serial port on a USB device
public interface UsbSerialPort {

    // Stop bits and parity, valued as CDC SET_LINE_CODING codes them
    int STOPBITS_1 = 0;
    int PARITY_NONE = 0;

    UsbSerialDriver getDriver();

    // Throws IOException "Already open" when the port is open
    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    // Returns the count read, 0 when the timeout passes with nothing to read
    int read(byte[] dest, int timeoutMillis) throws IOException;

    // Returns the count written
    int write(byte[] src, int timeoutMillis) throws IOException;

    void purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers);
}
