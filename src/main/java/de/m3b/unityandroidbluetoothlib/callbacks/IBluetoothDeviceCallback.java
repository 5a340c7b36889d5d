/*
 * Receives a device's connection state as a plain int value.
 */
package de.m3b.unityandroidbluetoothlib.callbacks;

public interface IBluetoothDeviceCallback
{
	void onConnectionStateChanged(int state);
}
