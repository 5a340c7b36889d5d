/*
 * Delivers an array of characteristic wrappers, as a service's getCharacteristics does.
 */
package de.m3b.unityandroidbluetoothlib.callbacks;

import de.m3b.unityandroidbluetoothlib.AndroidBluetoothGattCharacteristic;

public interface IBluetoothGattCharacteristicResultCallback extends IGeneralCallback<AndroidBluetoothGattCharacteristic[]>
{
}
