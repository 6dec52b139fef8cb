/*
 * Drives MainActivity by tapping its buttons by label and reading the console text after each tap,
 * under Robolectric with a Uib301StandIn attached. start() attaches a device with the given
 * firmware and builds a new activity; tap() clicks the button that StartMainActivity.button finds
 * and returns the console. The tests cover the Connect and Disconnect results, connecting again
 * after the device changes, release of the device when the activity is destroyed, calls from a
 * plain thread to a slow device, and the values read back for device info, battery and power.
 */
package com.lanmelin.evolution_demo;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.lanmelin.evolution.UIB301;
import com.lanmelin.evolution.standin.Uib301StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Arrays;

// Each job through MainActivity's buttons, with a UIB-301 stand-in attached
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Replaced by start(), so tap() acts on the latest activity.
     */
    private MainActivity mActivity;
    private Uib301StandIn mStandIn;

    @Before
    public void setUp() {
        // Firmware Version 1.0.1 unless a test calls start() again with another.
        start("Version 1.0.1");
    }

    // UIB301's port is static and shared: every test ends disconnected
    @After
    public void tearDown() {
        // Tapped even when never connected; the failure text it then gives is ignored.
        tap("Disconnect");
    }

    private Uib301StandIn start(String firmware) {
        // attach() detaches the device from an earlier start(), so one device is attached at a
        // time.
        mStandIn = new Uib301StandIn(firmware, "UIB-301", "SN-0042").attach(RuntimeEnvironment.getApplication());
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return mStandIn;
    }

    private String tap(String label) {
        // button() returns null for an unknown label, so a misspelt label ends in a
        // NullPointerException here.
        StartMainActivity.button(mActivity, label).performClick();
        return ((TextView) mActivity.findViewById(R.id.consoleText)).getText().toString();
    }

    @Test
    public void connectSucceedsAgainWhileConnected() {
        assertEquals("Connect to UIB-301 succeeded.(Returned: 1)", tap("Connect"));
        // Connect while already connected still reports 1, and the Get FP Power after it shows the
        // link still answers.
        assertEquals("Connect to UIB-301 succeeded.(Returned: 1)", tap("Connect"));
        assertEquals("Get Fp power returned: OFF", tap("Get FP Power"));
    }

    @Test
    public void connectWithNoDeviceFails() {
        // Removes every device from the shadow UsbManager, so Connect finds nothing to open.
        ShadowUsbManager.reset();
        assertEquals("Connect to UIB-301 failed.(Returned: 0)", tap("Connect"));
    }

    @Test
    public void connectAgainFindsTheDeviceAttachedNow() {
        tap("Connect");
        // Detached while connected, so Connect must fail rather than use the old port.
        mStandIn.detach(RuntimeEnvironment.getApplication());
        assertEquals("Connect to UIB-301 failed.(Returned: 0)", tap("Connect"));
        // The new device has another firmware and serial and gets the next bus address; the device
        // info below shows Connect opened this one.
        new Uib301StandIn("Version 1.1.0", "UIB-301", "SN-0043").attach(RuntimeEnvironment.getApplication());
        assertEquals("Connect to UIB-301 succeeded.(Returned: 1)", tap("Connect"));
        assertEquals("Firmware ......: Version 1.1.0\nModel .........: UIB-301\nSerial Number .: SN-0043",
                tap("Get Device Info"));
    }

    // Leaving the screen finishes it; the one built on return finds no connection left open
    @Test
    public void leavingTheScreenReleasesTheDevice() {
        // The controller is kept so this activity can be taken through pause, stop and destroy.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = left.get();
        tap("Connect");
        // destroy() is the step that has to leave the shared port disconnected.
        left.pause().stop().destroy();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Disconnect from UIB-301 failed.(Returned: 0)", tap("Disconnect"));
    }

    // A device that takes half a second to answer, asked from a thread that has no Looper
    @Test
    public void callsWaitForASlowDeviceOnAnyThread() throws InterruptedException {
        // Uib301StandIn.send sleeps this long before it hands over each reply.
        mStandIn.replyDelayMillis = 500;
        UIB301 uib301 = new UIB301(RuntimeEnvironment.getApplication());
        int[] results = new int[2];
        Thread caller = new Thread(() -> {
            // Runs on a thread with no Looper; both calls must return their results there.
            results[0] = uib301.connect();
            results[1] = uib301.getBatteryLevel();
        });
        caller.start();
        caller.join();
        assertEquals("[1, 1]", Arrays.toString(results));
        // The raw reading of 900 on firmware Version 1.0.1 comes back corrected to 850.
        assertEquals(850, uib301.BatteryPercentageLevel);
    }

    @Test
    public void disconnectSucceedsOnceConnected() {
        tap("Connect");
        assertEquals("Disconnect from UIB-301 succeeded.(Returned: 1)", tap("Disconnect"));
        assertEquals("Disconnect from UIB-301 failed.(Returned: 0)", tap("Disconnect"));
    }

    @Test
    public void libraryVersion() {
        assertEquals("Get Library Version: Version: 1.0.1", tap("Get Library Version"));
    }

    @Test
    public void deviceInfo() {
        tap("Connect");
        assertEquals("Firmware ......: Version 1.0.1\nModel .........: UIB-301\nSerial Number .: SN-0042",
                tap("Get Device Info"));
    }

    @Test
    public void batteryLevelIsCorrectedForFirmware100And101Only() {
        // Firmware paired with the millivolts expected for a raw reading of 900: Version 1.0.0 and
        // 1.0.1 give 850, Version 1.1.0 gives 900 unchanged.
        String[][] cases = {{"Version 1.0.0", "850"}, {"Version 1.0.1", "850"}, {"Version 1.1.0", "900"}};
        for (String[] firmwareAndMillivolts : cases) {
            // Disconnects first, because the shared port stays open from the round before.
            tap("Disconnect");
            // Set on the new device before Connect, so the reading is 900 in each round.
            start(firmwareAndMillivolts[0]).batteryReading = 900;
            tap("Connect");
            assertEquals("Get Battery Level returned: " + firmwareAndMillivolts[1] + " mV", tap("Get Battery Level"));
        }
    }

    @Test
    public void fpAndIrisPowerAreSetAndGotEachApart() {
        tap("Connect");
        assertEquals("Set Fp power ON succeeded.(Returned: 1)", tap("Set FP Power ON"));
        // The device keeps power states by the first payload byte, so setting FP leaves Iris
        // unchanged.
        assertEquals("Get Fp power returned: ON", tap("Get FP Power"));
        assertEquals("Get Iris power returned: OFF", tap("Get Iris Power"));
        assertEquals("Set Iris power ON succeeded.(Returned: 1)", tap("Set Iris Power ON"));
        assertEquals("Set Fp power OFF succeeded.(Returned: 1)", tap("Set FP Power OFF"));
        assertEquals("Get Fp power returned: OFF", tap("Get FP Power"));
        assertEquals("Get Iris power returned: ON", tap("Get Iris Power"));
        assertEquals("Set Iris power OFF succeeded.(Returned: 1)", tap("Set Iris Power OFF"));
        assertEquals("Get Iris power returned: OFF", tap("Get Iris Power"));
    }

    @Test
    public void deviceCallsFailBeforeConnect() {
        // These two failure texts have a space before the colon, unlike the power ones below.
        assertEquals("Get Device Info failed.(Returned : 0)", tap("Get Device Info"));
        assertEquals("Get Battery Level failed.(Returned : 0)", tap("Get Battery Level"));
        assertEquals("Set Fp power ON failed.(Returned: 0)", tap("Set FP Power ON"));
        assertEquals("Get Iris power failed.(Returned: 0)", tap("Get Iris Power"));
    }
}
