// Stand-in for a UIB-301 device on the phone's USB port, which the host here does not have.
// attach() puts it in Robolectric's UsbManager as a USB CDC serial device; ShadowUib301Connection
// carries the port's transfers to it. It answers the frames that UIB301 writes.
package com.lanmelin.evolution.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Uib301StandIn {

    private static final int MICROCHIP_VENDOR_ID = 0x04D8;
    private static final int CDC_PRODUCT_ID = 0x000A;

    static volatile Uib301StandIn sAttached;
    private static int sAddress = 1;

    // The raw battery reading, high byte first on the wire
    public volatile int batteryReading = 900;
    // How long the device takes to answer a request
    public volatile int replyDelayMillis = 0;

    private final String mSerial;
    private final byte[] mDeviceInfo;
    private final Map<Byte, Byte> mPowerStates = new ConcurrentHashMap<>();
    private final BlockingQueue<byte[]> mReplies = new LinkedBlockingQueue<>();
    private volatile boolean mLineCodingMatches = false;
    UsbDevice mDevice;

    public Uib301StandIn(String firmware, String model, String serial) {
        mSerial = serial;
        mDeviceInfo = (firmware + ";" + model + ";" + serial).getBytes(StandardCharsets.UTF_8);
    }

    // The phone has one USB port: attaching this stand-in unplugs the one attached before
    public Uib301StandIn attach(Context context) {
        if (sAttached != null) {
            sAttached.detach(context);
        }
        UsbInterface control = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[0]);
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "UIB-301", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {control, data});
        // Each plug-in gets the next address on the bus, as a real one does
        mDevice = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", ++sAddress), MICROCHIP_VENDOR_ID, CDC_PRODUCT_ID,
                UsbConstants.USB_CLASS_COMM, 0, 0, "Lanmelin", "UIB-301", "1.0",
                new UsbConfiguration[] {configuration}, mSerial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return mSerial;
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(mDevice, true);
        sAttached = this;
        return this;
    }

    public void detach(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(mDevice);
        sAttached = null;
    }

    // SET_LINE_CODING on the control interface: 115200 baud, 1 stop bit, no parity, 8 data bits
    int control(int requestType, int request, byte[] buffer, int length) {
        if (requestType != 0x21 || request != 0x20 || length != 7) {
            return -1;
        }
        int baudRate = (buffer[0] & 0xff) | (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff) << 16 | (buffer[3] & 0xff) << 24;
        mLineCodingMatches = baudRate == 115200 && buffer[4] == 0 && buffer[5] == 0 && buffer[6] == 8;
        return length;
    }

    // A request from the port: [class, command, length high, length low, payload, trailing bytes]
    int receive(byte[] frame, int length) {
        if (mLineCodingMatches && length >= 4) {
            byte[] payload = Arrays.copyOfRange(frame, 4, 4 + ((frame[2] & 0xff) << 8 | (frame[3] & 0xff)));
            byte[] reply = answer(frame[0], frame[1], payload);
            if (reply != null) {
                mReplies.add(reply);
            }
        }
        return length;
    }

    // The next reply, in one bulk IN transfer; -1 when none comes before the timeout
    int send(byte[] buffer, int length, int timeoutMillis) {
        try {
            byte[] reply = mReplies.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            if (reply == null) {
                return -1;
            }
            Thread.sleep(replyDelayMillis);
            int count = Math.min(length, reply.length);
            System.arraycopy(reply, 0, buffer, 0, count);
            return count;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    private byte[] answer(byte commandClass, byte command, byte[] payload) {
        if (commandClass == 0x01 && command == 0x11) {
            return reply(commandClass, command, mDeviceInfo);
        } else if (commandClass == 0x01 && command == 0x10) {
            return reply(commandClass, command, new byte[] {(byte) (batteryReading >> 8), (byte) batteryReading});
        } else if (commandClass == 0x10 && command == 0x00) {
            mPowerStates.put(payload[0], payload[1]);
            return reply(commandClass, command, payload);
        } else if (commandClass == 0x10 && command == 0x11) {
            return reply(commandClass, command, new byte[] {mPowerStates.getOrDefault(payload[0], (byte) 0)});
        }
        return null;
    }

    // [class, command, status 0, length high, length low, payload], and two trailing bytes as a
    // request has them
    private static byte[] reply(byte commandClass, byte command, byte[] payload) {
        byte[] reply = new byte[payload.length + 7];
        reply[0] = commandClass;
        reply[1] = command;
        reply[3] = (byte) (payload.length >> 8);
        reply[4] = (byte) payload.length;
        System.arraycopy(payload, 0, reply, 5, payload.length);
        return reply;
    }
}
