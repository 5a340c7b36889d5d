package de.m3b.unityandroidbluetoothlib.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the remote Bluetooth device, played through Robolectric's Bluetooth shadows. It is
 * no Bluetooth stack: it advertises a raw record it is given to the LE scans running on the
 * adapter, serves one primary GATT service with one characteristic (write, notify) and its client
 * configuration descriptor, notifies values, and echoes what the host writes to an RFCOMM socket.
 * RFCOMM needs {@link RfcommShadow} in the test's or the example's {@code @Config(shadows = ...)}.
 */
public class RemoteBluetoothDevice {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Status with which a radio refuses a connection that is to be tried again. */
    public static final int GATT_ERROR = 133;

    private final BluetoothAdapter m_Adapter;
    private final BluetoothDevice m_Device;
    private final BluetoothGattService m_Service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic m_Characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private BluetoothGatt m_Gatt;
    private boolean m_RefuseNextConnection;

    public RemoteBluetoothDevice(BluetoothAdapter adapter, String address, String name) {
        m_Adapter = adapter;
        m_Device = adapter.getRemoteDevice(address);
        shadowOf(m_Device).setName(name);
        m_Characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        m_Service.addCharacteristic(m_Characteristic);
        shadowOf(m_Device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public BluetoothDevice getDevice() {
        return m_Device;
    }

    public BluetoothGattService getService() {
        return m_Service;
    }

    /** The GATT of the latest connection. */
    public BluetoothGatt getGatt() {
        return m_Gatt;
    }

    /**
     * Hands the raw advertisement record to every scan running on the adapter's LE scanner.
     */
    public void advertise(byte[] record) {
        ScanResult result = new ScanResult(m_Device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(m_Adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The next connection attempt is answered with status 133. */
    public void refuseNextConnection() {
        m_RefuseNextConnection = true;
    }

    /** Sets the characteristic's value and notifies it over the latest connection. */
    public void notifyValue(byte[] value) {
        m_Characteristic.setValue(value);
        shadowOf(m_Gatt).getGattCallback().onCharacteristicChanged(m_Gatt, m_Characteristic, value);
    }

    /** The bytes of the latest characteristic or descriptor write that reached this device. */
    public byte[] getLatestWrittenBytes() {
        return shadowOf(m_Gatt).getLatestWrittenBytes();
    }

    private void onNewGattConnection(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(m_Service);
        shadow.allowCharacteristicNotification(m_Characteristic);
        m_Gatt = gatt;
        final boolean refuse = m_RefuseNextConnection;
        m_RefuseNextConnection = false;
        // A radio answers later than connectGatt returns.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (refuse) {
                shadow.getGattCallback().onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                shadow.notifyConnection(m_Device.getAddress());
            }
        });
    }

    /**
     * Hands out a new RFCOMM socket for each insecure connection the host opens, keeps it, and
     * echoes what the host writes to it until the host closes its end.
     */
    @Implements(BluetoothDevice.class)
    public static class RfcommShadow extends ShadowBluetoothDevice {
        private final List<BluetoothSocket> m_Sockets = new ArrayList<>();

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            m_Sockets.add(socket);
            final ShadowBluetoothSocket shadow = shadowOf(socket);
            Thread echo = new Thread(() -> {
                byte[] buffer = new byte[256];
                try {
                    int count;
                    while ((count = shadow.getOutputStreamSink().read(buffer)) != -1) {
                        shadow.getInputStreamFeeder().write(buffer, 0, count);
                        shadow.getInputStreamFeeder().flush();
                    }
                } catch (IOException e) {
                    // the host's end is gone
                }
            }, "rfcomm-echo");
            echo.setDaemon(true);
            echo.start();
            return socket;
        }

        public List<BluetoothSocket> getSockets() {
            return m_Sockets;
        }
    }
}
