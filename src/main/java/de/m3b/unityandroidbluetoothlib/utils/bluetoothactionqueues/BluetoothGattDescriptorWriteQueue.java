package de.m3b.unityandroidbluetoothlib.utils.bluetoothactionqueues;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import de.m3b.unityandroidbluetoothlib.callbacks.IBooleanResultCallback;

public class BluetoothGattDescriptorWriteQueue extends BluetoothGattDescriptorActionQueue {

    /**
     * The caller must pass this same descriptor to commandCompleted once the write finishes, or
     * the queue does not advance.
     */
    public void enqueue(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                        IBooleanResultCallback callback) {
        enqueue(new QueueItem(gatt, descriptor, callback));
    }

    protected class QueueItem extends BluetoothGattDescriptorActionQueue.QueueItem {
        //called by enqueue
        private QueueItem(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                          IBooleanResultCallback callback) {
            super(gatt, descriptor, callback);
        }

        public void run() {
            // Sends whatever value the descriptor holds when this runs, not when it was enqueued.
            // A write the radio refuses gets no callback, so it is completed here.
            if (!m_Gatt.writeDescriptor(m_Source))
                commandCompleted(m_Source, false);
        }
    }

}
