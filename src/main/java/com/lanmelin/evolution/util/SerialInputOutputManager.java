package com.lanmelin.evolution.util;

import com.lanmelin.evolution.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

// Reads a serial port in a loop until stop(), and hands each read on to its listener
public class SerialInputOutputManager implements Runnable {

    private static final int READ_TIMEOUT = 100;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort mPort;
    private final Listener mListener;
    private final byte[] mReadBuffer = new byte[4096];
    private volatile boolean mStopped = false;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    public void stop() {
        mStopped = true;
    }

    @Override
    public void run() {
        try {
            while (!mStopped) {
                // A read that stop() came during is still handed on: it may hold a reply that a
                // caller waits for
                int length = mPort.read(mReadBuffer, READ_TIMEOUT);
                if (length > 0) {
                    mListener.onNewData(Arrays.copyOf(mReadBuffer, length));
                }
            }
        } catch (IOException e) {
            // Also how the loop ends once the port is closed
            mListener.onRunError(e);
        }
    }
}
