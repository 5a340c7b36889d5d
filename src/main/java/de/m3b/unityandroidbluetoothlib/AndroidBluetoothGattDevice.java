package de.m3b.unityandroidbluetoothlib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.m3b.unityandroidbluetoothlib.callbacks.IBluetoothGattDeviceCallback;
import de.m3b.unityandroidbluetoothlib.callbacks.IBluetoothGattDeviceConnectionCallback;
import de.m3b.unityandroidbluetoothlib.callbacks.IBluetoothGattServiceResultCallback;
import de.m3b.unityandroidbluetoothlib.callbacks.IBooleanResultCallback;
import de.m3b.unityandroidbluetoothlib.utils.bluetoothactionqueues.BluetoothGattCharacteristicWriteQueue;
import de.m3b.unityandroidbluetoothlib.utils.bluetoothactionqueues.BluetoothGattDescriptorWriteQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GATT client wrapper. Characteristic and descriptor writes go through separate queues. The write
 * callbacks below mark each queued write finished.
 */
public class AndroidBluetoothGattDevice {
    private static final String TAG = "BLEDevice";

    /**
     * This stays null until the connect posted to the main looper runs, and is null again after
     * disconnect, so a later connect opens a new client.
     */
    private BluetoothGatt m_BluetoothGatt;
    public BluetoothGatt getGatt() {
		return m_BluetoothGatt;
	}

	private final BluetoothGattCharacteristicWriteQueue m_CharacteristicWriteQueue = new BluetoothGattCharacteristicWriteQueue();
    private final BluetoothGattDescriptorWriteQueue m_DescriptorWriteQueue = new BluetoothGattDescriptorWriteQueue();
    private final List<IBluetoothGattServiceResultCallback> m_CallbacksServiceResult = new ArrayList<IBluetoothGattServiceResultCallback>();
    private final List<AndroidBluetoothGattCharacteristic> m_CharacteristicListeners = new CopyOnWriteArrayList<AndroidBluetoothGattCharacteristic>();
    private final List<IBluetoothGattDeviceCallback> m_Listeners = new ArrayList<IBluetoothGattDeviceCallback>();

    private final Context m_Context;
    private final BluetoothDevice m_Device;
    private IBluetoothGattDeviceConnectionCallback m_CallbackConnect;
    private BluetoothGattCallback m_GattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only GATT_SUCCESS is handled as a real state change. Status 133 triggers a
            // reconnect, and any other status triggers a disconnect. Listeners receive newState in
            // every case.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothGatt.STATE_CONNECTED: {
                        Log.d(TAG, "onConnectionStateChange: STATE_CONNECTED");
                        // Notify whoever is listening
                        if (m_CallbackConnect != null) {
                            m_CallbackConnect.onResult(AndroidBluetoothGattDevice.this);
                            m_CallbackConnect = null;
                        }
                        break;
                    }
                    case BluetoothGatt.STATE_CONNECTING:
                        Log.d(TAG, "onConnectionStateChange: STATE_CONNECTING");
                        break;
                    case BluetoothGatt.STATE_DISCONNECTING:
                        Log.d(TAG, "onConnectionStateChange: STATE_DISCONNECTING");
                        break;
                    case BluetoothGatt.STATE_DISCONNECTED:
                        Log.d(TAG, "onConnectionStateChange: STATE_DISCONNECTED");
                        break;
                }
            } else if (status == 133) {
                // status 133: reconnect, repeat as many times as necessary
                reconnect();
            } else {
                // something else happened, manual disconnect
                Log.d(TAG, "onConnectionStateChange: newState = " + newState + "; status = " + status);
                disconnect();
            }

            // all events are forwarded as-is to the listeners
            notifyConnectionStateChanged(newState);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicRead: status = " + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicWrite: status = " + status);
            // The pending queued write is marked finished with its outcome.
            m_CharacteristicWriteQueue.commandCompleted(characteristic, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged: " + characteristic.getValue().length);
            UUID changedUUID = characteristic.getUuid();
            // Every registered wrapper whose UUID matches is told. For example, two
            // characteristics with the same UUID in different services both receive the change.
            for (AndroidBluetoothGattCharacteristic c: m_CharacteristicListeners) {
                if (c.getCharacteristic().getUuid().equals(changedUUID)) {
                    c.onValueChanged();
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorRead: status = " + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite: status = " + status);
            m_DescriptorWriteQueue.commandCompleted(descriptor, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered: status = " + status);
            // Callback all the pending requests
            synchronized (m_CallbacksServiceResult) {
                // If discovery failed, bleServices stays null and every pending caller gets null.
                AndroidBluetoothGattService[] bleServices = null;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    List<BluetoothGattService> nativeServices = gatt.getServices();
                    int servicesCount = nativeServices.size();
                    bleServices = new AndroidBluetoothGattService[servicesCount];
                    for (int i = 0; i < servicesCount; ++i) {
                        bleServices[i] = new AndroidBluetoothGattService(AndroidBluetoothGattDevice.this, nativeServices.get(i));
                    }
                }
                // Call-back to anyone who asked for this information
                for (IBluetoothGattServiceResultCallback m : m_CallbacksServiceResult) {
                    m.onResult(bleServices);
                }
                // Clearing the list means each pending getServices request is answered exactly
                // once.
                m_CallbacksServiceResult.clear();
            }
        }

    };

    public AndroidBluetoothGattDevice(Context context, BluetoothDevice device) {
        m_Context = context;
        m_Device = device;
    }


    /**
     * <p>Initiate GATT client connection to the device.</p>
     * <p>Connection status will be reported to the registered {@link IBluetoothGattDeviceCallback} listeners.</p>
     * <p><i>Does nothing if a GATT connection already exists.</i></p>
     *
     * @param callback {@link IBluetoothGattDeviceConnectionCallback} to report connection result via
     */
    public synchronized void connect(final IBluetoothGattDeviceConnectionCallback callback) {
        // The GATT field is set only by the posted task, so a call made before that task runs
        // still passes this check; its posted task then opens no second client.
        if (m_BluetoothGatt != null) // Already connected or connecting
            return;

        m_CallbackConnect = callback;
        connect();
    }

    private void connect() {
        synchronized (this) {
            Log.d(TAG, "Connecting to the device...");
            // connectGatt runs on the main looper. getGatt() can therefore still be null right
            // after connect() returns.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {

                @Override
                public void run() {
                    if (m_BluetoothGatt != null) // an earlier posted connect opened the client
                        return;
                    // Pre-21 devices connect with autoConnect enabled.
                    boolean autoconnect = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
                    // The result becomes the current GATT used by the writes, service discovery
                    // and disconnect.
                    m_BluetoothGatt = m_Device.connectGatt(m_Context, autoconnect, m_GattCallback);
                    Log.d(TAG, "connect: GATT = " + (m_BluetoothGatt != null ? "ready" : "null"));
                }
            });
        }
    }

    /**
     * The current GATT is closed first. A fresh connectGatt is posted 600 ms later. This repeats
     * every time status 133 arrives.
     */
    private void reconnect() {
        Log.d(TAG, "The connection failed. Reconnecting to the device...");
        disconnect();

        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                connect();
            }
        }, 600);
    }

    /**
     * Disconnects an established connection, or cancels a connection attempt currently in progress.
     */
    public void disconnect() {
        synchronized (this) {
            if (m_BluetoothGatt != null) {
                Log.d(TAG, "Disconnecting from the device...");
                // disconnect() ends the link and close() releases the client. After close, no
                // further callbacks are delivered for that GATT object.
                m_BluetoothGatt.disconnect();
                m_BluetoothGatt.close();
                m_BluetoothGatt = null;
            }
        }
    }

    /**
     * Write the value of a given characteristic.
     *
     * @param characteristic  characteristic to write value of (must have param value changed)
     * @param operationCallback {@link IBooleanResultCallback} on which the result will be reported
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, IBooleanResultCallback operationCallback) {
        // This passes the current GATT, which is null until the posted connect has run and after
        // disconnect.
        m_CharacteristicWriteQueue.enqueue(m_BluetoothGatt, characteristic, operationCallback);
    }

    /**
     * Write the value of a given descriptor.
     *
     * @param descriptor  descriptor to write value of (must have param value changed)
     * @param operationCallback {@link IBooleanResultCallback} on which the result will be reported
     */
    public void writeDescriptor(BluetoothGattDescriptor descriptor, IBooleanResultCallback operationCallback) {
        m_DescriptorWriteQueue.enqueue(m_BluetoothGatt, descriptor, operationCallback);
    }

    /**
     * Get a list of GATT services offered by this device.
     *
     * @param callback {@link IBluetoothGattServiceResultCallback} on which the result will be reported
     */
    public void getServices(IBluetoothGattServiceResultCallback callback) {
        // The callback is queued before discovery starts, as the result can arrive before
        // discoverServices returns. When discovery could not start, it is taken out again and
        // gets null synchronously.
        synchronized (m_CallbacksServiceResult) {
            m_CallbacksServiceResult.add(callback);
        }
        if (!m_BluetoothGatt.discoverServices()) {
            synchronized (m_CallbacksServiceResult) {
                m_CallbacksServiceResult.remove(callback);
            }
            callback.onResult(null);
        }
    }

    /**
     * Called by AndroidBluetoothGattCharacteristic when it gains its first listener.
     */
    public void addCharacteristicCallbackListener(AndroidBluetoothGattCharacteristic characteristic) {
        m_CharacteristicListeners.add(characteristic);
    }

    public void removeCharacteristicCallbackListener(AndroidBluetoothGattCharacteristic characteristic) {
        m_CharacteristicListeners.remove(characteristic);
    }

    public void addCallbackListener(IBluetoothGattDeviceCallback callback) { m_Listeners.add(callback); }

    public void removeCallbackListener(IBluetoothGattDeviceCallback callback) {
        m_Listeners.remove(callback);
    }

    private void notifyConnectionStateChanged(int newState) {
        for (IBluetoothGattDeviceCallback c : m_Listeners) {
            c.onConnectionStateChanged(newState);
        }
    }
}
