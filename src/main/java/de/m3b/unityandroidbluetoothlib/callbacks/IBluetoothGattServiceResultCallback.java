/*
 * Delivers an array of GATT service wrappers through the generic onResult.
 */
package de.m3b.unityandroidbluetoothlib.callbacks;

import de.m3b.unityandroidbluetoothlib.AndroidBluetoothGattService;

public interface IBluetoothGattServiceResultCallback extends IGeneralCallback<AndroidBluetoothGattService[]>
{
}
