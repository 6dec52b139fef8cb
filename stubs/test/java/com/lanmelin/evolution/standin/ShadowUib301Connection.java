// Robolectric shadow of UsbDeviceConnection that carries a port's transfers to the attached UIB-301
// stand-in, both ways: Robolectric's own shadow does not deliver bulk IN data. A connection to a
// device that is no longer attached fails each transfer.
package com.lanmelin.evolution.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowUib301Connection {

    @RealObject
    private UsbDeviceConnection mConnection;

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
            int timeout) {
        Uib301StandIn device = device();
        return device == null ? -1 : device.control(requestType, request, buffer, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        Uib301StandIn device = device();
        if (device == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return device.send(buffer, length, timeout);
        }
        return device.receive(buffer, length);
    }

    // The attached stand-in, when this connection was opened to it
    private Uib301StandIn device() {
        Uib301StandIn attached = Uib301StandIn.sAttached;
        UsbDevice device = ReflectionHelpers.getField(mConnection, "mDevice");
        return attached != null && device.equals(attached.mDevice) ? attached : null;
    }
}
