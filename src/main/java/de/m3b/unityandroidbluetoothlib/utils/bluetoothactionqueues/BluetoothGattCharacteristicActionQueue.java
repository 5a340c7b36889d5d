/*
 * Specialises the queue for GATT characteristics: each item's source is a characteristic.
 */
package de.m3b.unityandroidbluetoothlib.utils.bluetoothactionqueues;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import de.m3b.unityandroidbluetoothlib.callbacks.IBooleanResultCallback;

public abstract class BluetoothGattCharacteristicActionQueue extends BluetoothGattActionQueue<BluetoothGattCharacteristic> {

    protected abstract class QueueItem extends BluetoothGattActionQueue<BluetoothGattCharacteristic>.QueueItem {

        protected QueueItem(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                            IBooleanResultCallback callback) {
            super(gatt, characteristic, callback);
        }

        /**
         * A completion matches the head item when the characteristic passed to commandCompleted
         * has the same UUID as the queued one, even if it is a different object. Two queued
         * characteristics that share a UUID cannot be told apart, and a null value throws
         * NullPointerException.
         */
        @Override
        protected boolean compareSource(BluetoothGattCharacteristic value) {
          //todo if this doesn't work properly, compare using string id
            return value.getUuid().equals(m_Source.getUuid());
        }
    }

}
