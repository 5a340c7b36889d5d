package de.m3b.unityandroidbluetoothlib.utils.bluetoothactionqueues;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import de.m3b.unityandroidbluetoothlib.callbacks.IBooleanResultCallback;

public abstract class BluetoothGattDescriptorActionQueue extends BluetoothGattActionQueue<BluetoothGattDescriptor> {

    protected abstract class QueueItem extends BluetoothGattActionQueue<BluetoothGattDescriptor>.QueueItem {

        protected QueueItem(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                            IBooleanResultCallback callback) {
            super(gatt, descriptor, callback);
        }

        /**
         * Items match by UUID only, so two descriptors sharing a UUID count as the same source. A
         * null value makes getUuid throw.
         */
        @Override
        protected boolean compareSource(BluetoothGattDescriptor value) {
          //todo if this doesn't work properly, compare using string id
            return value.getUuid().equals(m_Source.getUuid());
        }
    }

}
