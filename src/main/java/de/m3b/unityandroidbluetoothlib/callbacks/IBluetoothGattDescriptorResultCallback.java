/*
 * Delivers an array of GATT descriptor wrappers through the generic onResult.
 */
package de.m3b.unityandroidbluetoothlib.callbacks;

import de.m3b.unityandroidbluetoothlib.AndroidBluetoothGattDescriptor;

public interface IBluetoothGattDescriptorResultCallback extends IGeneralCallback<AndroidBluetoothGattDescriptor[]>
{
}
