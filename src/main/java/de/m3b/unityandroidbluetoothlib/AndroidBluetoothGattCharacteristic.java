package de.m3b.unityandroidbluetoothlib;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import de.m3b.unityandroidbluetoothlib.callbacks.IBluetoothGattCharacteristicCallback;
import de.m3b.unityandroidbluetoothlib.callbacks.IBluetoothGattDescriptorResultCallback;
import de.m3b.unityandroidbluetoothlib.callbacks.IBooleanResultCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ties a characteristic to its service. Value changes reach the listeners registered here only
 * while this wrapper is registered with the owning GATT device.
 */
public class AndroidBluetoothGattCharacteristic {
    private static final String TAG = "BLECharacteristic";

    private final AndroidBluetoothGattService m_Service;
    public AndroidBluetoothGattService getService() {
		return m_Service;
	}
	public BluetoothGattCharacteristic getCharacteristic() {
		return m_Characteristic;
	}

	private final BluetoothGattCharacteristic m_Characteristic;
    /**
     * This flag is true while the wrapper is in the GATT device's list. It ensures the wrapper is
     * added there once, however many listeners it has.
     */
    private boolean m_CallbackAddedToGattDevice;
    private final List<IBluetoothGattCharacteristicCallback> m_Listeners = new CopyOnWriteArrayList<IBluetoothGattCharacteristicCallback>();

    public AndroidBluetoothGattCharacteristic(AndroidBluetoothGattService service, BluetoothGattCharacteristic characteristic) {
        m_Service = service;
        m_Characteristic = characteristic;
    }

    public String getUuid() {
        return m_Characteristic.getUuid().toString();
    }

    /**
     * Returns the properties of this characteristic.
     * The returned value is a bitmask of the properties described in {@link BluetoothGattCharacteristic}:
     * <p>
     * {@link BluetoothGattCharacteristic#PROPERTY_BROADCAST}
     * <p>
     * {@link BluetoothGattCharacteristic#PROPERTY_EXTENDED_PROPS}
     * <p>
     * {@link BluetoothGattCharacteristic#PROPERTY_INDICATE}
     * <p>
     * {@link BluetoothGattCharacteristic#PROPERTY_NOTIFY}
     * <p>
     * {@link BluetoothGattCharacteristic#PROPERTY_READ}
     * <p>
     * {@link BluetoothGattCharacteristic#PROPERTY_SIGNED_WRITE}
     * <p>
     * {@link BluetoothGattCharacteristic#PROPERTY_WRITE}
     * <p>
     * {@link BluetoothGattCharacteristic#PROPERTY_WRITE_NO_RESPONSE}
     */
    public int getProperties() {
        return m_Characteristic.getProperties();
    }

    /**
     * Enables or disables notification/indication for a given characteristic.
     * This triggers the native {@link BluetoothGatt#setCharacteristicNotification(BluetoothGattCharacteristic, boolean)}.
     *
     * @param enable if <code>true</code>, enable notification.  False otherwise.
     * @return <code>true</code> if the requested notification status was set successfully,
     * <code>false</code> otherwise.
     * @see BluetoothGatt#setCharacteristicNotification(BluetoothGattCharacteristic, boolean)
     */
    public boolean setNotification(boolean enable) {
        // Needs a non-null GATT on the device, so the connection must have been made first. This
        // only changes Android's local notification state. Turning notifications on at the remote
        // side is done separately by writing the client configuration descriptor.
        return m_Service.getDevice().getGatt().setCharacteristicNotification(m_Characteristic, enable);
    }

    /**
     * Gets a list of wrapped {@link BluetoothGattDescriptor} objects contained in the characteristic.
     *
     * @param callback {@link IBluetoothGattDescriptorResultCallback} on which the result will be reported
     */
    public void getDescriptors(IBluetoothGattDescriptorResultCallback callback) {
        // Builds a fresh wrapper array on every call. A characteristic with no descriptors yields
        // a zero-length array. The callback runs synchronously on the caller's thread.
        List<BluetoothGattDescriptor> nativeDescriptors = m_Characteristic.getDescriptors();
        int descriptorsCount = nativeDescriptors.size();
        AndroidBluetoothGattDescriptor[] bleDescriptors = new AndroidBluetoothGattDescriptor[descriptorsCount];
        for (int i = 0; i < descriptorsCount; ++i) {
            bleDescriptors[i] = new AndroidBluetoothGattDescriptor(this, nativeDescriptors.get(i));
        }
        callback.onResult(bleDescriptors);
    }

    /**
     * Write the value of the characteristic.
     *
     * @param value value to write
     * @param callback {@link IBooleanResultCallback} on which the result will be reported
     */
    public void write(byte[] value, IBooleanResultCallback callback) {
        // The bytes are stored in the native characteristic first because the queued write sends
        // whatever value it holds. If setValue fails, nothing is queued and a non-null callback
        // gets false at once.
        if (m_Characteristic.setValue(value)) {
            m_Service.getDevice().writeCharacteristic(m_Characteristic, callback);
        } else {
            Log.e(TAG, "Failed to write value to local characteristic!");
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Called by the GATT device when a change arrives. It reads the current value from the native
     * characteristic.
     */
    public void onValueChanged() {
        notifyValueChanged(m_Characteristic.getValue());
    }

    /**
     * The first listener registers this wrapper with the GATT device. Later listeners only join
     * the local list.
     */
    public void addCallbackListener(IBluetoothGattCharacteristicCallback callback) {
        m_Listeners.add(callback);
        if (!m_CallbackAddedToGattDevice) {
            m_CallbackAddedToGattDevice = true;
            m_Service.getDevice().addCharacteristicCallbackListener(this);
        }
    }

    /**
     * The wrapper is unregistered from the GATT device only when the flag is set and the last
     * listener is gone.
     */
    public void removeCallbackListener(IBluetoothGattCharacteristicCallback callback) {
        m_Listeners.remove(callback);
        if (m_CallbackAddedToGattDevice && m_Listeners.size() == 0) {
            m_CallbackAddedToGattDevice = false;
            m_Service.getDevice().removeCharacteristicCallbackListener(this);
        }
    }

    public void notifyValueChanged(byte[] value) {
        for (IBluetoothGattCharacteristicCallback callback : m_Listeners)
            callback.onValueChanged(value);
    }
}
