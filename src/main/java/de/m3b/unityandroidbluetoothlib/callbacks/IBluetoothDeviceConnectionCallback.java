/*
 * Delivers a connected AndroidBluetoothDevice through the generic onResult method.
 */
package de.m3b.unityandroidbluetoothlib.callbacks;

import de.m3b.unityandroidbluetoothlib.AndroidBluetoothDevice;

public interface IBluetoothDeviceConnectionCallback extends IGeneralCallback<AndroidBluetoothDevice>
{
}
