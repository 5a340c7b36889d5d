/*
 * Read-only view of one scan result: device, signal strength and record bytes.
 */
package de.m3b.unityandroidbluetoothlib.utils;

import android.bluetooth.BluetoothDevice;

public interface IBluetoothDeviceScanResult
{
    BluetoothDevice getDevice();
    int getRssi();
    byte[] getScanRecord();
}
