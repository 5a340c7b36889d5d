/*
 * Delivers an AndroidBluetoothGattDevice through the generic onResult method.
 */
package de.m3b.unityandroidbluetoothlib.callbacks;

import de.m3b.unityandroidbluetoothlib.AndroidBluetoothGattDevice;

public interface IBluetoothGattDeviceConnectionCallback extends IGeneralCallback<AndroidBluetoothGattDevice>
{
}
