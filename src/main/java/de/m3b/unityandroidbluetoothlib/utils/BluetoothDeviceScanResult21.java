/*
 * Snapshot of one LE scan result. It holds the device, its RSSI and a 16-byte slice of the raw
 * scan record; the slice is null when there is no record or the record is too short.
 */
package de.m3b.unityandroidbluetoothlib.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

public class BluetoothDeviceScanResult21 implements IBluetoothDeviceScanResult {
    private static final String TAG = "BLEDeviceScanResult21";

    private final BluetoothDevice m_Device;
    public BluetoothDevice getDevice()
    {
        return m_Device;
    }

    private final int m_Rssi;
    public int getRssi()
    {
        return m_Rssi;
    }

    public final byte[] m_ScanRecord;
    public byte[] getScanRecord() {
        return m_ScanRecord;
    }

    public  BluetoothDeviceScanResult21(final ScanResult result)
    {
        m_Device = result.getDevice();
        m_Rssi = result.getRssi();
        final ScanRecord sr = result.getScanRecord();
        if (null != sr) {
            final byte[] fullSR = sr.getBytes();
            // Keep only the 16 bytes at offset 32 of the raw record
            if (fullSR.length >= 48) {
                final byte[] mfData = new byte[16];
                System.arraycopy(fullSR, 32, mfData, 0, 16);
                m_ScanRecord = mfData;
            } else {
                m_ScanRecord = null;
            }
        } else {
            m_ScanRecord = null;
        }
    }

}
