package de.m3b.unityandroidbluetoothlib.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans with no filters, so every advertisement seen is reported to all listeners.
 */
public class BluetoothDeviceScanner21 implements IBluetoothDeviceScanner
{
    private static final String TAG = "BLEDeviceScanner21";
    private final BluetoothAdapter m_BluetoothAdapter;
    private final BluetoothLeScanner m_Scanner;
    private final ScanSettings m_ScanSettings;
    private final List<ScanFilter> m_ScanFilters = new ArrayList<ScanFilter>();
    private final BluetoothDeviceScanCallback21 m_Callback;
    private final List<IBluetoothDeviceScannerCallback> m_Listeners = new ArrayList<IBluetoothDeviceScannerCallback>();

    public BluetoothDeviceScanner21(final BluetoothAdapter bluetoothAdapter)
    {
        m_BluetoothAdapter = bluetoothAdapter;
        // Null while the adapter is off; start and stop then silently do nothing.
        m_Scanner = m_BluetoothAdapter.getBluetoothLeScanner();
        m_ScanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // One callback instance is reused so stopScan can match the scan started with it.
        m_Callback = new BluetoothDeviceScanCallback21(this);
    }

    public void scanStart()
    {
        if( null != m_Scanner )
        {
            Log.d(TAG, "scanStart");
            m_Scanner.startScan(m_ScanFilters, m_ScanSettings, m_Callback);
        }
    }

    public void scanStop()
    {
        if( null != m_Scanner )
        {
            Log.d(TAG, "scanStop");
            m_Scanner.stopScan(m_Callback);
        }
    }

    /**
     * A fresh result is built for every advertisement, so repeat sightings of a device reach
     * listeners repeatedly.
     */
    public void onScanResult(final ScanResult scanResult) {
        notifyDeviceDiscovered(new BluetoothDeviceScanResult21(scanResult));
    }

    public void addScannerCallbackListener(final IBluetoothDeviceScannerCallback listener)
    {
        m_Listeners.add(listener);
    }

    public void removeScannerCallbackListener(final IBluetoothDeviceScannerCallback listener)
    {
        m_Listeners.remove(listener);
    }

    private void notifyDeviceDiscovered(final IBluetoothDeviceScanResult result) {
        // Adding or removing a listener from inside this loop makes the list iterator throw.
        for (final IBluetoothDeviceScannerCallback listener : m_Listeners) {
            listener.onDeviceDiscovered(result);
        }
    }
}
