package com.lanmelin.evolution;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.lanmelin.evolution.driver.UsbSerialDriver;
import com.lanmelin.evolution.driver.UsbSerialPort;
import com.lanmelin.evolution.driver.UsbSerialProber;
import com.lanmelin.evolution.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// This class contains all the supporting API that will be used to interact with the Evolution-UIB 301 device
public class UIB301 {

    // Global variables will set at the constructor
    private Context myContext;

    // Constants
    /********************************* PIC CONSTANTS ***************************/
    // TODO Add delegate to the constructor that will notify UI when devices are attached, detached, or on error

    private final int CMD_CLASS_PIC = 0x01;
    private final int CMD_PIC_GET_DEVICE_INFO = 0x11;

    /********************************* BATTERY-LEVEL CONSTANTS ***************************/
    private final int CMD_GET_BATTERY_LEVEL = 0x10;

    /********************************* PERIPHERAL-POWER CONSTANTS ***************************/
    private final int CMD_CLASS_PERIPHERAL_POWER = 0x10;
    private final int CMD_SET_PERIPHERAL_POWER = 0x00;
    private final int CMD_GET_PERIPHERAL_POWER = 0x11;

    // Application Tag
    private final String TAG = "Evolution-UIB-301";
    /**
     * Each pass of a wait loop sleeps 1 ms, so this is the reply timeout in milliseconds, at least.
     */
    private static final int COM_TIMEOUT = 10000;

    // Global variables
    /********************************* PERIPHERAL-POWER VARIABLES ***************************/
    public int PeripheralPowerState = 0;

    /********************************* PIC VARIABLES ***************************/
    // Device info parameters
    public String FirmwareVersion = "";
    public String ModelNumber = "";
    public String SerialNumber = "";

    // Battery level parameter
    public int BatteryPercentageLevel = 0;

    /**
     * Handshake flags shared with the reader thread: 0 means waiting, 1 means a reply was parsed
     * by updateReceivedData, and 2 means the waiting caller claimed it. Only 2 counts as success.
     */
    private int receivedGetDeviceInfo = 0;
    private int receivedGetBatteryLevel = 0;
    private int receivedSetPeripheral = 0;
    private int receivedGetPeripheral = 0;
    private int BatteryLevel = 0;
    /**
     * The divisor used in the battery calculation. connect() sets it to 1.053 for firmware 1.0.0
     * and 1.0.1, and to 1.0 otherwise.
     */
    private float BatteryCorrectionValue = 1.053f;

    // Service published variables and objects
    private UsbManager mUsbManager;
    /**
     * sPort is static, so every UIB301 instance shares one port. disconnect() on any instance
     * clears it for all of them.
     */
    private static UsbSerialPort sPort = null;
    /**
     * The IO manager runs on this executor's thread, so updateReceivedData runs apart from the
     * callers that wait on the flags. The lock guards that handoff.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private SerialInputOutputManager mSerialIoManager;

    // TODO modify this list value to support multiple devices
    private List<UsbSerialPort> mEntries = new ArrayList<>();

    // Command buffer
    private byte[] bufferWrite = new byte[16];
    private Lock lock = new ReentrantLock();

    public UIB301(Context context) {
        myContext = context;
    }

    // Get this library version
    public String getLibraryVersion() {
        return "Version: 1.0.1";
    }

    // This method do discover the UIB-301 device that is connected to the USB port of this android device
    public int connect() {
        receivedGetDeviceInfo = 0;
        try {
            // Get UsbManager from Android.
            mUsbManager = (UsbManager) myContext.getSystemService(Context.USB_SERVICE);

            // Find the available driver from attached devices.
            List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);

            List<UsbSerialPort> result = new ArrayList<>();
            List<UsbDevice> attached = new ArrayList<>();

            for (final UsbSerialDriver driver : drivers) {
                result.addAll(driver.getPorts());
                attached.add(driver.getDevice());
            }
            // Ports of devices no longer attached are dropped, so get(0) is never a gone device. A port
            // of a device still attached stays first, so connecting again finds it "Already open".
            for (UsbSerialPort port : new ArrayList<>(mEntries)) {
                if (!attached.contains(port.getDriver().getDevice())) {
                    mEntries.remove(port);
                }
            }
            mEntries.addAll(result);
            // Assuming that we have one device
            if ((sPort = mEntries.get(0)) == null) {
                // No serial devices connected.
                Log.d(TAG, "No serial device.");
            } else {
                UsbDeviceConnection connection = mUsbManager.openDevice(sPort.getDriver().getDevice());
                if (connection == null) {
                    // add UsbManager.requestPermission(driver.getDevice(), ..) handling here
                    Log.d(TAG, "Opening device failed");
                } else {
                    try {
                        sPort.purgeHwBuffers(true, true);
                        sPort.open(connection);
                        // 115200 baud, 8 data bits, 1 stop bit, no parity. These settings must
                        // match the device.
                        sPort.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                    } catch (IOException e) {
                        Log.d(TAG, "Error opening device: " + e.getMessage());
                        // "Already open" is matched against the whole exception text, ignoring
                        // case, and is treated as a successful open so connect() can be called
                        // again. Any other IOException closes the port and returns 0.
                        if (e.toString().equalsIgnoreCase("java.io.IOException: Already open")) {
                            // Do nothing -- make this the same as we successful connect -- user might run connect() twice or even more
                        } else {
                            try {
                                sPort.close();
                            } catch (IOException e2) {
                                Log.e(TAG, "In connect() - > Exception = " + e2.toString());
                            }
                            sPort = null;
                            return 0;
                        }
                    }
                }
            }

            // The reader must be running before getDeviceInfo() is sent, because replies reach the
            // flags only through mListener. Without a reader the wait loop would always end at
            // COM_TIMEOUT.
            onDeviceStateChange();

            // Get device info
            receivedGetDeviceInfo = 0;
            int result_CMD = getDeviceInfo();

            // Test the known firmware versions and adjust battery level correction value
            if (result_CMD == 1) {
                // The flag is set to 2 before the firmware string is inspected. If the substring
                // call below throws, the outer catch logs it, connect() still returns 1, and
                // BatteryCorrectionValue keeps its previous value.
                receivedGetDeviceInfo = 2;
                // Handle versions and make sure we read the value correctly
                if(FirmwareVersion.substring(8, 13).equals("1.0.0") || FirmwareVersion.substring(8, 13).equals("1.0.1")) {
                    BatteryCorrectionValue = 1.053f;
                }else {
                    BatteryCorrectionValue = 1.0f;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "In connect() - > Exception = " + ex.toString());
        }

        if (receivedGetDeviceInfo == 2) {
            return 1;
        } else {
            return 0;
        }
    }

    // This method to disconnected and clean after prams and objects
    public int disconnect(){
        // Clean all variables search for the discover device
        try {
            stopIoManager();
            // When not connected, close() on null throws and the catch returns 0. sPort is cleared
            // on both paths.
            sPort.close();
            sPort = null;
            return 1;
        } catch (Exception ex) {
            sPort = null;
            return 0;
        }
    }

    // This method to get the device battery level
    public int getBatteryLevel() {
        receivedGetBatteryLevel = 0;
        byte[] bufferWrite = {CMD_CLASS_PIC, CMD_GET_BATTERY_LEVEL, 0x00, 0x00, 0x00, 0x00, 0x11};

        if (sPort == null) {
            return 0;
        } else {
            try {
                lock.lock();
                receivedGetBatteryLevel = 0;
                lock.unlock();
                int writeNum = sPort.write(bufferWrite, 1000);
                // The battery frame is 7 bytes. A short write is only logged, and the method still
                // waits for a reply.
                if (writeNum != 7) {
                    Log.d(TAG, "!!!!!! FAILED TO WRITE ALL BYTES " + writeNum + " bytes");
                }
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }

            // Busy waiting for the response
            for (int intI = 0; intI < COM_TIMEOUT; intI++) {
                // The 1-to-2 transition is done under the lock so the caller claims the reply
                // exactly once.
                lock.lock();
                if (receivedGetBatteryLevel == 1) {
                    receivedGetBatteryLevel = 2;
                    lock.unlock();
                    break;
                }
                lock.unlock();

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            if (receivedGetBatteryLevel == 2) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    // This method to ask the device to return a specific peripheral status
    public int getPeripheralPower(byte PeripheralID) {
        // The peripheral byte is 0xD2 + PeripheralID truncated to 8 bits. ID 1 gives 0xD3, and ID
        // 0x2E wraps to 0x00. The frame is 7 bytes, matching the write check below.
        byte[] bufferWrite = {CMD_CLASS_PERIPHERAL_POWER, CMD_GET_PERIPHERAL_POWER, 0x00, 0x01, (byte)(0xD2 + PeripheralID), 0x00, 0x00};
        if (sPort != null) {
            try {
                // Clear variable and buffer
                lock.lock();
                receivedGetPeripheral = 0;
                lock.unlock();

                sPort.purgeHwBuffers(true, true);

                // Send command using the currently open sPort object
                int writeNum = sPort.write(bufferWrite, 1000);
                if (writeNum != 7) {
                    Log.d(TAG, "!!!!!! FAILED TO WRITE ALL BYTES " + writeNum + " bytes");
                }

                // Busy waiting for the response
                for (int intI = 0; intI < COM_TIMEOUT; intI++) {
                    lock.lock();
                    if (receivedGetPeripheral == 1) {
                        receivedGetPeripheral = 2;
                        lock.unlock();
                        break;
                    }
                    lock.unlock();

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                if (receivedGetPeripheral == 2) {
                    return 1;
                } else {
                    return 0;
                }

            } catch (IOException e) {
                Log.d(TAG, e.toString());
                return 0;
            }
        }

        return 0;
    }

    // This method to ask the device to set a specific peripheral power state
    public int setPeripheralPower(byte PeripheralID, byte PowerState) {
        // Same layout as the get command, plus PowerState at index 5. The frame is 8 bytes,
        // matching the write check below.
        byte[] bufferWrite = {CMD_CLASS_PERIPHERAL_POWER, CMD_SET_PERIPHERAL_POWER, 0x00, 0x02, (byte)(0xD2 + PeripheralID), PowerState, 0x00, 0x00};
        if (sPort != null) {
            try {
                // Clear variable and buffer
                lock.lock();
                receivedSetPeripheral = 0;
                lock.unlock();

                sPort.purgeHwBuffers(true, true);

                // Send command using the currently open sPort object
                int writeNum = sPort.write(bufferWrite, 1000);
                if (writeNum != 8) {
                    Log.d(TAG, "!!!!!! FAILED TO WRITE ALL BYTES " + writeNum + " bytes");
                }

                // Busy waiting for the response
                for (int intI = 0; intI < COM_TIMEOUT; intI++) {
                    lock.lock();
                    if (receivedSetPeripheral == 1) {
                        receivedSetPeripheral = 2;
                        lock.unlock();
                        break;
                    }
                    lock.unlock();

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                if (receivedSetPeripheral == 2) {
                    return 1;
                } else {
                    return 0;
                }

            } catch (IOException e) {
                Log.d(TAG, e.toString());
                return 0;
            }
        }

        return 0;
    }

    // This method to get the device info; firmware version, model number, and serial number
    public int getDeviceInfo() {
        // Clean up global variables
        FirmwareVersion = "";
        ModelNumber = "";
        SerialNumber = "";

        byte[] bufferWrite = {CMD_CLASS_PIC, CMD_PIC_GET_DEVICE_INFO, 0x00, 0x00, 0x00, 0x00};

        if (sPort == null) {
            return 0;
        } else {
            try {
                // Clear variable and buffer
                lock.lock();
                receivedGetDeviceInfo = 0;
                lock.unlock();

                sPort.purgeHwBuffers(true, true);

                // Send command using the currently open sPort object
                int writeNum = sPort.write(bufferWrite, 1000);
                if (writeNum != 6) {
                    Log.d(TAG, "!!!!!! FAILED TO WRITE ALL BYTES " + writeNum + " bytes");
                }

                // Busy waiting the for the receive device info
                int intI = 0;
                // intI is declared outside the loop so the timeout log can report how many
                // iterations ran.
                for (intI = 0; intI < COM_TIMEOUT; intI++) {
                    lock.lock();
                    if (receivedGetDeviceInfo == 1) {
                        receivedGetDeviceInfo = 2;
                        lock.unlock();
                        break;
                    }
                    lock.unlock();

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                if (receivedGetDeviceInfo == 2) {
                    return 1;
                } else {
                    // Do counting timeout
                    Log.d(TAG, "Did not received responds. Command timeout with intI = " + intI);
                    return 0;
                }

            } catch (IOException e) {
                Log.d(TAG, e.toString());
                return 0;
            }
        }
    }

    // Stop the input/output manger
    private void stopIoManager() {
        if (mSerialIoManager != null) {
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    // Start the input/output manager
    private void startIoManager() {
        if (sPort != null) {
            mSerialIoManager = new SerialInputOutputManager(sPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }


    // This method do call at the start for more IO process due to status change
    private void onDeviceStateChange() {
        // The old reader is stopped before a new one starts, so at most one manager reads sPort
        // and feeds mListener.
        stopIoManager();
        startIoManager();
    }

    // This will be the listener subscriber that will get notified when the device sends a responds
    private final SerialInputOutputManager.Listener mListener =
            new SerialInputOutputManager.Listener() {

                @Override
                public void onRunError(Exception e) {
                    // TODO; we need to add error handler to the UI
                    Log.d(TAG, "Runner stopped.");
                }

                @Override
                public void onNewData(final byte[] data) {
                    updateReceivedData(data);
                }
            };

    // This method to link the received data to the designated objects
    private void updateReceivedData(byte[] data) {
        byte[] holder;

        // Each read from the reader is handled as one whole frame. Reads shorter than 7 bytes are
        // dropped without setting any flag.
        if (data.length >= 7) {
            switch (data[0]) {
                case CMD_CLASS_PIC:
                    switch (data[1]) {
                        // CMD_GET_BATTERY_LEVEL shares the value 0x10 with
                        // CMD_CLASS_PERIPHERAL_POWER. There is no clash because this switch is on
                        // data[1] inside the PIC class.
                        case CMD_GET_BATTERY_LEVEL:
                            // Check if we received correct data
                            if (data[3] == 0x00 && data[4] == 0x02){
                                // Perform calculation here
                                int MSB, LSB;
                                MSB = data[5];
                                // Masked to 0..255, so 0x84 reads as 132 rather than -124.
                                LSB = (data[6] & 0xff);

                                // Worked example: data[5]=0x03 and data[6]=0x84 give 3*256+132 =
                                // 900. With correction 1.053 that is 900/10.53 = 85.47, truncated
                                // to 85 and then multiplied by 10 to give 850. With correction 1.0
                                // it is 900/10 = 90, so 900. MSB is not masked, so a data[5] of
                                // 0x80 or above sign-extends and makes the total negative.
                                BatteryPercentageLevel = (int) (((MSB * 256) + LSB)/(10.0f*BatteryCorrectionValue));
                                BatteryPercentageLevel *= 10;
                                lock.lock();
                                receivedGetBatteryLevel = 1;
                                lock.unlock();
                            }else{
                                // Something is wrong, zeroing the battery level parameter
                                BatteryPercentageLevel = 0;
                            }
                            break;

                        case CMD_PIC_GET_DEVICE_INFO:
                            // Extract the device info string values from the data array starting from the 5 value to the last value received
                            holder = Arrays.copyOfRange(data, 5, data[3] * 256 + data[4] + 5);

                            try {
                                // Should set here the correct received decode type -- i.e. UTF-8, ASICC, etc
                                String[] s = new String(holder, "UTF-8").split("\\;");
                                FirmwareVersion = s[0];
                                ModelNumber = s[1];
                                SerialNumber = s[2];

                                lock.lock();
                                receivedGetDeviceInfo = 1;
                                lock.unlock();

                            } catch (Exception ex) {
                                Log.d(TAG, "Exception: " + ex.toString());
                            }

                            break;

                        default:
                            // Do nothing by  default
                            break;
                    }
                    break;
                case CMD_CLASS_PERIPHERAL_POWER:

                    // Handle received data
                    switch(data[1]){
                        // CMD_GET_PERIPHERAL_POWER (0x11) has the same value as
                        // CMD_PIC_GET_DEVICE_INFO. The class byte in data[0] keeps them apart.
                        case CMD_GET_PERIPHERAL_POWER:
                            PeripheralPowerState = data[5];
                            lock.lock();
                            receivedGetPeripheral = 1;
                            lock.unlock();
                            break;

                        case CMD_SET_PERIPHERAL_POWER:
                            lock.lock();
                            receivedSetPeripheral = 1;
                            lock.unlock();
                            break;

                        default:
                            // Do nothing by default
                            break;
                    }
                    break;
                default:
                    // Do nothing since drop the data packet
                    break;
            }
        }
    }
}
