/*
 * Drives a UIB301 device from one screen: each button handler calls one method on the shared
 * mUIB301 instance and writes the outcome to the mMessage text view. Every device call returns an
 * int status, where 1 means success and any other value is shown as a failure code. Queries that
 * produce data (device info, battery, peripheral power) leave their results in public fields of
 * mUIB301, which are read only after a status of 1. The instance is built in onCreate, and because
 * onPause finishes the activity, leaving the screen leads to onDestroy, which disconnects it.
 */
package com.lanmelin.evolution_demo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmelin.evolution.UIB301;

public class MainActivity extends AppCompatActivity {
    /**
     * Console output; most handlers replace its text with setText, so only the latest result
     * shows, while device info appends its later lines.
     */
    private TextView mMessage;
    /*Peripheral devices (fp = fingerprint module, iris = iris module, etc).
      Given as parameter to setPeripheralPower and getPeripheralPower functions.*/
    private final static byte FP_PID   = 0x01;
    private final static byte IRIS_PID = 0x02;

    /**
     * Created once per activity with the activity as its context, shared by every handler.
     */
    private UIB301 mUIB301;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mMessage = findViewById(R.id.consoleText);

        mUIB301 = new UIB301(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on every pause means the activity never comes back from the background; it is
        // recreated and the device must be connected again.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // The device is released when the activity ends, so its connection and reader do not outlive it
    @Override
    protected void onDestroy() {
        mUIB301.disconnect();
        super.onDestroy();
    }

    /**
     * The public void method taking one View is the form a layout onClick attribute needs; the
     * status is printed in both outcomes so a failure code can be read off the screen.
     */
    public void Connect_Click(View v) {
        int Status = mUIB301.connect();
        if (Status == 1)
            mMessage.setText("Connect to UIB-301 succeeded.(Returned: " + Status + ")");
        else
            mMessage.setText("Connect to UIB-301 failed.(Returned: " + Status + ")");
    }

    public void Disconnect_Click(View v) {
        int Status = mUIB301.disconnect();
        if (Status == 1)
            mMessage.setText("Disconnect from UIB-301 succeeded.(Returned: " + Status + ")");
        else
            mMessage.setText("Disconnect from UIB-301 failed.(Returned: " + Status + ")");
    }

    public void GetLibVersion_Click (View v) {
        mMessage.setText("Get Library Version: " + mUIB301.getLibraryVersion());
    }

    public void GetDeviceInfo_Click(View v) {
        int Status = mUIB301.getDeviceInfo();
        if (Status == 1) {
            // These fields are filled by the getDeviceInfo call above, which is why they are read
            // only when it returned 1.
            mMessage.setText("Firmware ......: " + mUIB301.FirmwareVersion);
            mMessage.append("\nModel .........: " + mUIB301.ModelNumber);
            mMessage.append("\nSerial Number .: " + mUIB301.SerialNumber);
        } else
            mMessage.setText("Get Device Info failed.(Returned : " + Status + ")");
    }

    public void GetBatteryLevel_Click(View v) {
        int Status = mUIB301.getBatteryLevel();
        if (Status == 1) {
            mMessage.setText("Get Battery Level returned: " + mUIB301.BatteryPercentageLevel + " mV");
        } else
            mMessage.setText("Get Battery Level failed.(Returned : " + Status + ")");
    }

    public void SetFpPeripheralPowerOn_Click(View v) {
        // The first argument picks the peripheral and the second is the power state as a byte, 1
        // for on and 0 for off.
        int Status = mUIB301.setPeripheralPower(FP_PID, (byte) 1);
        if (Status == 1)
            mMessage.setText("Set Fp power ON succeeded.(Returned: " + Status + ")");
        else
            mMessage.setText("Set Fp power ON failed.(Returned: " + Status + ")");
    }

    public void SetFpPeripheralPowerOff_Click(View v) {
        int Status = mUIB301.setPeripheralPower(FP_PID, (byte) 0);
        if (Status == 1)
            mMessage.setText("Set Fp power OFF succeeded.(Returned: " + Status + ")");
        else
            mMessage.setText("Set Fp power OFF failed.(Returned: " + Status + ")");
    }

    public void GetFpPeripheralPower_Click(View v) {
        int Status = mUIB301.getPeripheralPower(FP_PID);
        if (Status == 1) {
            // Any state other than 1 is shown as OFF, so both 0 and 2 read OFF.
            mMessage.setText("Get Fp power returned: " + (mUIB301.PeripheralPowerState == 1 ? "ON" : "OFF"));
        } else
            mMessage.setText("Get Fp power failed.(Returned: " + Status + ")");
    }

    public void SetIrisPeripheralPowerOn_Click(View v) {
        int Status = mUIB301.setPeripheralPower(IRIS_PID, (byte) 1);
        if (Status == 1)
            mMessage.setText("Set Iris power ON succeeded.(Returned: " + Status + ")");
        else
            mMessage.setText("Set Iris power ON failed.(Returned: " + Status + ")");
    }

    public void SetIrisPeripheralPowerOff_Click(View v) {
        int Status = mUIB301.setPeripheralPower(IRIS_PID, (byte) 0);
        if (Status == 1)
            mMessage.setText("Set Iris power OFF succeeded.(Returned: " + Status + ")");
        else
            mMessage.setText("Set Iris power OFF failed.(Returned: " + Status + ")");
    }

    public void GetIrisPeripheralPower_Click(View v) {
        // Same flow as the fingerprint query with only the id changed; the shared
        // PeripheralPowerState field holds whichever peripheral was queried last.
        int Status = mUIB301.getPeripheralPower(IRIS_PID);
        if (Status == 1) {
            mMessage.setText("Get Iris power returned: " + (mUIB301.PeripheralPowerState == 1 ? "ON" : "OFF"));
        } else
            mMessage.setText("Get Iris power failed.(Returned: " + Status + ")");
    }
}
