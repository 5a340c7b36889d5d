package de.m3b.unityandroidbluetoothlib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import de.m3b.unityandroidbluetoothlib.callbacks.IBluetoothDeviceCallback;
import de.m3b.unityandroidbluetoothlib.callbacks.IBluetoothDeviceConnectionCallback;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Wraps a BluetoothDevice for classic Bluetooth. connect() opens no link; only createRfcommSocket
 * opens an RFCOMM socket, and each call opens a new one.
 */
public class AndroidBluetoothDevice {
    private static final String TAG = "BluetoothDevice";

    private final List<IBluetoothDeviceCallback> m_Listeners = new ArrayList<>();

    private final Context m_Context;
    private final BluetoothDevice m_Device;
    private IBluetoothDeviceConnectionCallback m_CallbackConnect;

    public AndroidBluetoothDevice(Context context, BluetoothDevice device) {
        m_Context = context;
        m_Device = device;
    }

    /**
     * <p>Reports this device via the given callback and notifies the listeners that it is connected.</p>
     *
     * @param callback {@link IBluetoothDeviceConnectionCallback} to report connection result via
     */
    public synchronized void connect(final IBluetoothDeviceConnectionCallback callback) {
        m_CallbackConnect = callback;
        connect();
    }

    /**
     * The stored callback gets this wrapper before listeners hear STATE_CONNECTED, so it must not
     * be null here.
     */
    private synchronized void connect() {
        m_CallbackConnect.onResult(this);
        notifyConnectionStateChanged(BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * Notifies the listeners that the device is disconnected.
     */
    public void disconnect() {
        notifyConnectionStateChanged(BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * Returns a connected stream, or null if the socket could not be created or connected.
     * Failures are logged and never thrown. A malformed uuid string makes UUID.fromString throw,
     * which is caught, so the result is null.
     */
    public AndroidBluetoothSocketStream createRfcommSocket(String uuid) {
        BluetoothSocket socket = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                socket = m_Device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(uuid));
            } else {
                // Below API 10 the createRfcommSocket(int) method is looked up by reflection and
                // called with channel 1.
                Class<?> clazz = m_Device.getClass();
                Class<?>[] paramTypes = new Class[] {Integer.TYPE};

                Method m = clazz.getMethod("createRfcommSocket", paramTypes);
                Object[] params = new Object[] {Integer.valueOf(1)};

                socket = (BluetoothSocket) m.invoke(m_Device, params);
            }
        } catch (Exception e) {
            Log.e(TAG, "createRfcommSocket() failed", e);
        }

        if (socket != null) {
            try {
                // BluetoothSocket.connect() blocks the calling thread until the link is up or
                // fails.
                socket.connect();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    socket.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
                return null;
            }
            return new AndroidBluetoothSocketStream(socket);
        }

        return null;
    }

    public void addCallbackListener(IBluetoothDeviceCallback callback) {
        m_Listeners.add(callback);
    }

    public void removeCallbackListener(IBluetoothDeviceCallback callback) {
        m_Listeners.remove(callback);
    }

    /**
     * Listeners run in registration order on the caller's thread.
     */
    private void notifyConnectionStateChanged(int newState) {
        for (IBluetoothDeviceCallback c : m_Listeners)
            c.onConnectionStateChanged(newState);
    }
}
