package de.m3b.unityandroidbluetoothlib;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import de.m3b.unityandroidbluetoothlib.callbacks.IBluetoothDeviceWatcherCallback;
import de.m3b.unityandroidbluetoothlib.utils.BluetoothDeviceScanner21;
import de.m3b.unityandroidbluetoothlib.utils.IBluetoothDeviceScanResult;
import de.m3b.unityandroidbluetoothlib.utils.IBluetoothDeviceScanner;
import de.m3b.unityandroidbluetoothlib.utils.IBluetoothDeviceScannerCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns scanner results into AndroidBluetoothDeviceInfo objects and passes each one to every
 * listener. m_IsScanning makes repeated start or stop calls no-ops. Below Lollipop there is no
 * scanner, so scanStart does nothing.
 */
public class AndroidBluetoothDeviceWatcher implements IBluetoothDeviceScannerCallback {

    private static final String TAG = "AndroidBluetoothDeviceWatcher";

    private IBluetoothDeviceScanner m_Scanner;
    private final List<IBluetoothDeviceWatcherCallback> m_Listeners = new ArrayList<IBluetoothDeviceWatcherCallback>();
    private boolean m_IsScanning;
    private BluetoothAdapter m_BluetoothAdapter;

    public AndroidBluetoothDeviceWatcher(BluetoothAdapter ba) {
        m_BluetoothAdapter = ba;
        initScanner();
    }

    private void initScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            m_Scanner = new BluetoothDeviceScanner21(m_BluetoothAdapter);
            // The watcher registers itself so results from the scanner arrive in onDeviceDiscovered.
            m_Scanner.addScannerCallbackListener(this);
        }
    }

    /**
     * Start scanning for bluetooth devices.
     */
    public void scanStart() {
        // A second start is ignored, so the scanner gets one scanStart for each scanStop.
        if (m_IsScanning || m_Scanner == null) {
            return;
        }
        m_IsScanning = true;
        m_Scanner.scanStart();   // will trigger onDeviceDiscovered() calls
    }

    /**
     * Stop scanning for bluetooth devices.
     */
    public void scanStop() {
        // Stopping when not scanning is a no-op, so scanStop never reaches the scanner twice.
        if (!m_IsScanning) {
            return;
        }
        m_IsScanning = false;
        m_Scanner.scanStop();
    }

    @Override
    public void onDeviceDiscovered(IBluetoothDeviceScanResult result) {
        notifyDeviceAdded(new AndroidBluetoothDeviceInfo(result)); // wrap the scan result for the listeners
    }

    public void addCallbackListener(IBluetoothDeviceWatcherCallback callback) {
        m_Listeners.add(callback);
    }

    public void removeCallbackListener(IBluetoothDeviceWatcherCallback callback) {
        m_Listeners.remove(callback);
    }

    private void notifyDeviceAdded(AndroidBluetoothDeviceInfo deviceInfo) {
        for (IBluetoothDeviceWatcherCallback c : m_Listeners)
            c.onDeviceAdded(deviceInfo);
    }
}
