/*
 * Runs under Robolectric with a Uib301StandIn attached and finds its port through UsbSerialProber.
 * It checks that a second open() fails with the exact "Already open" text, and that after close()
 * read and write throw until open() gets a fresh connection. Each test closes what it opened.
 */
package com.lanmelin.evolution.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.lanmelin.evolution.standin.Uib301StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

// The port's own rules that UIB301.connect() and the reader rest on
@RunWith(RobolectricTestRunner.class)
public class CdcAcmSerialPortTest {

    private UsbManager mUsbManager;
    private UsbSerialPort mPort;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Attaching first puts the device in the UsbManager, so findAllDrivers below finds it.
        new Uib301StandIn("Version 1.0.1", "UIB-301", "SN-0042").attach(context);
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mPort = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager).get(0).getPorts().get(0);
    }

    private UsbDeviceConnection openDevice() {
        return mUsbManager.openDevice(mPort.getDriver().getDevice());
    }

    @Test
    public void openingAnOpenPortThrowsAlreadyOpen() throws Exception {
        mPort.open(openDevice());
        // The second connection goes to the same device; the port must refuse it while keeping the
        // first.
        IOException e = assertThrows(IOException.class, () -> mPort.open(openDevice()));
        // connect() matches the whole text
        assertEquals("java.io.IOException: Already open", e.toString());
        mPort.close();
    }

    @Test
    public void closedPortRefusesReadAndWriteUntilOpenedAgain() throws Exception {
        mPort.open(openDevice());
        mPort.close();
        assertThrows(IOException.class, () -> mPort.write(new byte[6], 100));
        assertThrows(IOException.class, () -> mPort.read(new byte[64], 100));
        // A new connection is needed because close() closed the previous one.
        mPort.open(openDevice());
        // Uib301StandIn takes the whole written frame, so the count equals the six bytes sent.
        assertEquals(6, mPort.write(new byte[6], 100));
        // A read that times out gives 0
        assertEquals(0, mPort.read(new byte[64], 10));
        mPort.close();
    }
}
