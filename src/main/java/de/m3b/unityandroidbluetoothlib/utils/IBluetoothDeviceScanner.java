/*
 * Scanner contract for starting and stopping scans and managing listeners for discovered devices.
 */
package de.m3b.unityandroidbluetoothlib.utils;

public interface IBluetoothDeviceScanner
{
    void scanStart();
    void scanStop();
    void addScannerCallbackListener(IBluetoothDeviceScannerCallback listener);
    void removeScannerCallbackListener(IBluetoothDeviceScannerCallback listener);
}
