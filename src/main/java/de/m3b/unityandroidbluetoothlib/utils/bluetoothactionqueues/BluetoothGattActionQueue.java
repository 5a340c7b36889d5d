/*
 * Adds to each queued item the BluetoothGatt connection that its run issues the operation on,
 * while the source still identifies which completion belongs to it.
 */
package de.m3b.unityandroidbluetoothlib.utils.bluetoothactionqueues;

import android.bluetooth.BluetoothGatt;

import de.m3b.unityandroidbluetoothlib.callbacks.IBooleanResultCallback;

public abstract class BluetoothGattActionQueue<T> extends BluetoothActionQueue<T> {

    protected abstract class QueueItem extends BluetoothActionQueue<T>.QueueItem {
        protected final BluetoothGatt m_Gatt;

        protected QueueItem(BluetoothGatt gatt, T source, IBooleanResultCallback callback) {
            super(source, callback);
            m_Gatt = gatt;
        }
    }
}
