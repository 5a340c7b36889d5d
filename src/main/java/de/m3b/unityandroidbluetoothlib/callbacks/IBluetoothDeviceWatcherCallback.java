/*
 * Notified with an AndroidBluetoothDeviceInfo each time a device is added.
 */
package de.m3b.unityandroidbluetoothlib.callbacks;

import de.m3b.unityandroidbluetoothlib.AndroidBluetoothDeviceInfo;

public interface IBluetoothDeviceWatcherCallback
{
	void onDeviceAdded(AndroidBluetoothDeviceInfo deviceInfo);
}
