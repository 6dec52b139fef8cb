/*
 * Drives one CDC-ACM serial port over an Android UsbDeviceConnection. open() stores the
 * connection, claims every interface of the driver's device, and records the control interface id
 * and the bulk IN and OUT endpoints of the data interface. setParameters, read and write reach the
 * connection only through openConnection(), which throws once the port is closed. close() clears
 * the stored connection before it releases the interfaces and closes the connection, so the reader
 * thread's next call fails with "Port not open". After close(), open() can be called again with a
 * fresh connection.
 */
package com.lanmelin.evolution.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

// The port of a USB CDC-ACM device: line settings go to the control interface, data moves in bulk
// transfers on the data interface
class CdcAcmSerialPort implements UsbSerialPort {

    /**
     * Class request to an interface, host to device, as CDC SET_LINE_CODING requires.
     */
    private static final int SET_LINE_CODING_REQUEST_TYPE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    /**
     * In milliseconds, the unit controlTransfer takes.
     */
    private static final int CONTROL_TIMEOUT = 5000;

    private final UsbSerialDriver mDriver;
    // The reader thread reads the port while the caller's thread may close it
    private volatile UsbDeviceConnection mConnection;
    /**
     * Set by open() from the interface of class COMM and sent as the index of SET_LINE_CODING.
     */
    private int mControlInterfaceId;
    /**
     * Bulk endpoints of the CDC data interface, IN for read and OUT for write; open() sets them
     * again when it finds them.
     */
    private UsbEndpoint mReadEndpoint;
    private UsbEndpoint mWriteEndpoint;

    CdcAcmSerialPort(UsbSerialDriver driver) {
        mDriver = driver;
    }

    @Override
    public UsbSerialDriver getDriver() {
        return mDriver;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        // A second open() without close() is refused, and the first connection stays in place.
        if (mConnection != null) {
            throw new IOException("Already open");
        }
        // Kept before claiming, so that close() releases what a failed open claimed
        mConnection = connection;
        // The interfaces come from the driver's device, so the connection must be opened to that
        // same device.
        UsbDevice device = mDriver.getDevice();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // Claimed with force, which lets Android detach a kernel driver that holds the
            // interface; on failure mConnection stays set, so the port counts as open until
            // close().
            if (!connection.claimInterface(usbInterface, true)) {
                throw new IOException("Could not claim interface " + usbInterface.getId());
            }
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                mControlInterfaceId = usbInterface.getId();
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                    // Interrupt endpoints on the data interface are skipped; only bulk ones carry
                    // the serial data.
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        continue;
                    }
                    // With more than one bulk endpoint in a direction, the last one found is kept.
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        mReadEndpoint = endpoint;
                    } else {
                        mWriteEndpoint = endpoint;
                    }
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Throws "Port not open" on a closed port, so a second close() fails instead of releasing
        // twice.
        UsbDeviceConnection connection = openConnection();
        // Cleared before the release, so a concurrent read or write fails on its next call.
        mConnection = null;
        UsbDevice device = mDriver.getDevice();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            connection.releaseInterface(device.getInterface(i));
        }
        connection.close();
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // CDC line coding: baud rate as 4 bytes little-endian, stop bits, parity, data bits
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stopBits, (byte) parity, (byte) dataBits};
        // For 115200 baud, 8 data bits, STOPBITS_1 and PARITY_NONE the buffer is 00 C2 01 00 00 00
        // 08; a negative count from controlTransfer means the request failed.
        if (openConnection().controlTransfer(SET_LINE_CODING_REQUEST_TYPE, SET_LINE_CODING, 0, mControlInterfaceId,
                lineCoding, lineCoding.length, CONTROL_TIMEOUT) < 0) {
            throw new IOException("SET_LINE_CODING failed");
        }
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        // bulkTransfer gives a negative count when the timeout passes
        return Math.max(openConnection().bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis), 0);
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        // A negative count means the transfer failed or timed out; unlike read(), write reports
        // that as an error.
        int written = openConnection().bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
        if (written < 0) {
            throw new IOException("Write failed");
        }
        // May be fewer than src.length; nothing here retries the rest.
        return written;
    }

    @Override
    public void purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) {
        // A CDC device has no hardware buffers to purge
    }

    /**
     * Reads the volatile field once, so the null check and the returned value are the same
     * connection even if close() runs in between.
     */
    private UsbDeviceConnection openConnection() throws IOException {
        UsbDeviceConnection connection = mConnection;
        if (connection == null) {
            throw new IOException("Port not open");
        }
        return connection;
    }
}
