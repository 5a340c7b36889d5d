package de.m3b.unityandroidbluetoothlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import de.m3b.unityandroidbluetoothlib.callbacks.IBluetoothDeviceConnectionCallback;
import de.m3b.unityandroidbluetoothlib.callbacks.IBluetoothGattDeviceConnectionCallback;
import de.m3b.unityandroidbluetoothlib.utils.IBluetoothDeviceScanResult;

/**
 * Holds a device found by a scan or looked up by address. Each connect call builds a new wrapper,
 * so repeated calls open separate connections.
 */
public class AndroidBluetoothDeviceInfo {
	
    private final String m_Name;
    private final String m_BluetoothAddress;
    private final byte[] m_AdvertisedManufacturerData;
    private final BluetoothDevice m_Device;


    /**
     * The name comes from BluetoothDevice.getName(), which can be null.
     */
    public AndroidBluetoothDeviceInfo(IBluetoothDeviceScanResult scanResult) {
        m_Device = scanResult.getDevice();
    	m_AdvertisedManufacturerData = scanResult.getScanRecord();
    	m_Name = m_Device.getName();
    	m_BluetoothAddress = m_Device.getAddress();
    }
    
	/**
	 * A device looked up by address has no advertised name or data, so the address doubles as the
	 * name and the manufacturer data is null. getRemoteDevice throws IllegalArgumentException for
	 * an invalid address.
	 */
	public AndroidBluetoothDeviceInfo(BluetoothAdapter ba, String deviceAddress) {
        m_Device = ba.getRemoteDevice(deviceAddress);
        m_AdvertisedManufacturerData = null;
        m_Name = deviceAddress;
        m_BluetoothAddress = deviceAddress;
    }

    public String getName() {
        return m_Name;
    }

    public String getBluetoothAddress() {
        return m_BluetoothAddress;
    }

    /**
     * Returns the held array itself, not a copy, and null for address-built instances.
     */
    public byte[] getAdvertisedManufacturerData() {
        return m_AdvertisedManufacturerData;
    }

    /**
     * Connects to the device's GATT server.
     * Connection status will be reported via {@link IBluetoothGattDeviceConnectionCallback}.
     *
     * @param callback {@link IBluetoothGattDeviceConnectionCallback} to report connection result via
     */
    public void connectGatt(Context context, IBluetoothGattDeviceConnectionCallback callback) {
        // The wrapper is new, so its GATT field is null and its connect guard never blocks this
        // call.
        AndroidBluetoothGattDevice device = new AndroidBluetoothGattDevice(context, m_Device);

        // Initiate connection
        device.connect(callback);
    }

    /**
     * Wraps the device for classic Bluetooth use and reports it via the callback.
     *
     * @param callback {@link IBluetoothDeviceConnectionCallback} to report connection result via
     */
	public void connect(Context context, IBluetoothDeviceConnectionCallback callback) {
		AndroidBluetoothDevice device = new AndroidBluetoothDevice(context, m_Device);

		// Initiate connection
		device.connect(callback);
	}

}
