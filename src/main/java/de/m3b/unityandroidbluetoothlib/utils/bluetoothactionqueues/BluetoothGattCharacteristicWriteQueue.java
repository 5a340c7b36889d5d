package de.m3b.unityandroidbluetoothlib.utils.bluetoothactionqueues;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import de.m3b.unityandroidbluetoothlib.callbacks.IBooleanResultCallback;

public class BluetoothGattCharacteristicWriteQueue extends BluetoothGattCharacteristicActionQueue {

    /**
     * The caller must pass this same characteristic to commandCompleted once the write finishes,
     * or the queue does not advance.
     */
    public void enqueue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                        IBooleanResultCallback callback) {
        enqueue(new QueueItem(gatt, characteristic, callback));
    }

    protected class QueueItem extends BluetoothGattCharacteristicActionQueue.QueueItem {
        //called by enqueue
        private QueueItem(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                          IBooleanResultCallback callback) {
            super(gatt, characteristic, callback);
        }

        public void run() {
            // Sends whatever value the characteristic holds when this runs, not when it was
            // enqueued. A write the radio refuses gets no callback, so it is completed here.
            if (!m_Gatt.writeCharacteristic(m_Source))
                commandCompleted(m_Source, false);
        }
    }

}
