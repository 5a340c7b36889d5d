/*
 * Wraps one GATT descriptor of a wrapped characteristic, and writes a value to it through the
 * device that owns that characteristic's service.
 */
package de.m3b.unityandroidbluetoothlib;

import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import de.m3b.unityandroidbluetoothlib.callbacks.IBooleanResultCallback;

public class AndroidBluetoothGattDescriptor {
    private static final String TAG = "BLEDescriptor";

    private final AndroidBluetoothGattCharacteristic m_Characteristic;
    private final BluetoothGattDescriptor m_Descriptor;

    public AndroidBluetoothGattDescriptor(AndroidBluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor) {
        m_Characteristic = characteristic;
        m_Descriptor = descriptor;
    }

    public String getUuid() {
        return m_Descriptor.getUuid().toString();
    }

    /**
     * Write the value of the descriptor
     *
     * @param value value to write
     * @param callback {@link IBooleanResultCallback} on which the result will be reported
     */
    public void write(byte[] value, IBooleanResultCallback callback) {
        // setValue only stores the value locally; the remote write is then handed, with the
        // callback, to the owning device's descriptor write queue.
        if (m_Descriptor.setValue(value)) {
            m_Characteristic.getService().getDevice().writeDescriptor(m_Descriptor, callback);
        } else {
            Log.e(TAG, "Failed to write value to local descriptor!");
            // A null callback is allowed, so a local failure is then only logged.
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }
}
