/*
 * Receives a characteristic's new value as a raw byte array.
 */
package de.m3b.unityandroidbluetoothlib.callbacks;

public interface IBluetoothGattCharacteristicCallback
{
	void onValueChanged(byte[] value);
}
