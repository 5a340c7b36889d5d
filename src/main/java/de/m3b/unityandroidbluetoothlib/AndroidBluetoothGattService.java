package de.m3b.unityandroidbluetoothlib;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import de.m3b.unityandroidbluetoothlib.callbacks.IBluetoothGattCharacteristicResultCallback;

import java.util.List;

/**
 * Wraps a platform GATT service and keeps the device it came from, so wrapped characteristics can
 * reach both.
 */
public class AndroidBluetoothGattService
{
	private final AndroidBluetoothGattDevice m_Device;
	public AndroidBluetoothGattDevice getDevice() { return m_Device; }

	private final BluetoothGattService m_Service;
	public AndroidBluetoothGattService(final AndroidBluetoothGattDevice device, final BluetoothGattService service)
	{
		m_Device = device;
		m_Service = service;
	}

	public String getUuid()
	{
		return m_Service.getUuid().toString();
	}

	@SuppressWarnings("UnusedDeclaration")
	public void getCharacteristics(final IBluetoothGattCharacteristicResultCallback callback)
	{
		final List<BluetoothGattCharacteristic> characteristics = m_Service.getCharacteristics();
		final int count = characteristics.size();
		final AndroidBluetoothGattCharacteristic[] results = new AndroidBluetoothGattCharacteristic[count];
		for(int i = 0; i < count; i++)
		{
			results[i] = new AndroidBluetoothGattCharacteristic(this, characteristics.get(i));
		}
		callback.onResult(results);
	}
}
