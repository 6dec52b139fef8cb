// Robolectric shadow of UsbDeviceConnection that carries a port's transfers to the attached UIB-301
// stand-in, both ways: Robolectric's own shadow does not deliver bulk IN data.
package com.lanmelin.evolution.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowUib301Connection {

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
            int timeout) {
        return Uib301StandIn.sAttached.control(requestType, request, buffer, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return Uib301StandIn.sAttached.send(buffer, length, timeout);
        }
        return Uib301StandIn.sAttached.receive(buffer, length);
    }
}
