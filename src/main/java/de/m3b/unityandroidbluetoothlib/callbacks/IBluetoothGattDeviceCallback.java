/*
 * Receives a GATT device's connection state as a plain int.
 */
package de.m3b.unityandroidbluetoothlib.callbacks;

public interface IBluetoothGattDeviceCallback
{
	void onConnectionStateChanged(int state);
}
