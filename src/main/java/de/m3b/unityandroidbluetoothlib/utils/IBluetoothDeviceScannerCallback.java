package de.m3b.unityandroidbluetoothlib.utils;

public interface IBluetoothDeviceScannerCallback
{
    /**
     * Called once for each advertisement seen, including repeats.
     */
    void onDeviceDiscovered(final IBluetoothDeviceScanResult result);
}
