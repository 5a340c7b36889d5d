package de.m3b.unityandroidbluetoothlib.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import de.m3b.unityandroidbluetoothlib.AndroidBluetoothDevice;
import de.m3b.unityandroidbluetoothlib.AndroidBluetoothDeviceInfo;
import de.m3b.unityandroidbluetoothlib.AndroidBluetoothDeviceWatcher;
import de.m3b.unityandroidbluetoothlib.AndroidBluetoothGattCharacteristic;
import de.m3b.unityandroidbluetoothlib.AndroidBluetoothGattDescriptor;
import de.m3b.unityandroidbluetoothlib.AndroidBluetoothGattDevice;
import de.m3b.unityandroidbluetoothlib.AndroidBluetoothGattService;
import de.m3b.unityandroidbluetoothlib.AndroidBluetoothSocketStream;
import de.m3b.unityandroidbluetoothlib.stubs.RemoteBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The start: does what the game engine's scripts do with the library, job by job, against the
 * stand-in for the remote device, and prints what each step returns.
 * Run it with {@code mvn -q test -Dtest=HostExample}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteBluetoothDevice.RfcommShadow.class)
public class HostExample {
    private static final String ADDRESS = "12:34:56:78:9A:BC";
    private static final String OTHER_ADDRESS = "CB:A9:87:65:43:21";
    private static final String SERIAL_PORT_UUID = "00001101-0000-1000-8000-00805f9b34fb";

    private AndroidBluetoothGattDevice m_GattDevice;
    private AndroidBluetoothGattService[] m_Services;
    private AndroidBluetoothGattCharacteristic[] m_Characteristics;
    private AndroidBluetoothGattDescriptor[] m_Descriptors;
    private AndroidBluetoothDevice m_Device;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        RemoteBluetoothDevice remote = new RemoteBluetoothDevice(adapter, ADDRESS, "Lamp");
        RemoteBluetoothDevice other = new RemoteBluetoothDevice(adapter, OTHER_ADDRESS, "Sensor");

        System.out.println("Scan for devices");
        AndroidBluetoothDeviceWatcher watcher = new AndroidBluetoothDeviceWatcher(adapter);
        watcher.addCallbackListener(info -> System.out.println("  onDeviceAdded: " + info.getName() + " "
                + info.getBluetoothAddress() + " data=" + Arrays.toString(info.getAdvertisedManufacturerData())));
        watcher.scanStart();
        byte[] record = new byte[62];
        for (int i = 0; i < record.length; i++) {
            record[i] = (byte) i;
        }
        record[0] = 61; // one element that fills the record
        remote.advertise(record);
        other.advertise(new byte[] {2, 1, 6});
        watcher.scanStop();
        remote.advertise(record);
        System.out.println("  after scanStop: nothing more");

        System.out.println("Look a device up by address");
        AndroidBluetoothDeviceInfo info = new AndroidBluetoothDeviceInfo(adapter, ADDRESS);
        System.out.println("  name=" + info.getName() + " address=" + info.getBluetoothAddress()
                + " data=" + Arrays.toString(info.getAdvertisedManufacturerData()));
        try {
            new AndroidBluetoothDeviceInfo(adapter, "not an address");
        } catch (IllegalArgumentException e) {
            System.out.println("  malformed address: IllegalArgumentException");
        }

        System.out.println("Connect over GATT");
        info.connectGatt(context, device -> {
            System.out.println("  connected: " + device.getClass().getSimpleName());
            m_GattDevice = device;
            device.addCallbackListener(state -> System.out.println("  GATT state: " + state));
        });
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Discover services");
        m_GattDevice.getServices(services -> m_Services = services);
        for (AndroidBluetoothGattService service : m_Services) {
            System.out.println("  service " + service.getUuid());
        }

        System.out.println("List characteristics");
        m_Services[0].getCharacteristics(characteristics -> m_Characteristics = characteristics);
        AndroidBluetoothGattCharacteristic characteristic = m_Characteristics[0];
        System.out.println("  characteristic " + characteristic.getUuid() + " properties=" + characteristic.getProperties());

        System.out.println("Write a characteristic");
        characteristic.write(new byte[] {1, 2, 3}, ok -> System.out.println("  first write: " + ok
                + ", device got " + Arrays.toString(remote.getLatestWrittenBytes())));
        characteristic.write(new byte[] {4, 5}, ok -> System.out.println("  second write: " + ok
                + ", device got " + Arrays.toString(remote.getLatestWrittenBytes())));

        System.out.println("Receive notifications");
        System.out.println("  setNotification(true): " + characteristic.setNotification(true));
        characteristic.addCallbackListener(value -> System.out.println("  onValueChanged: " + Arrays.toString(value)));
        remote.notifyValue(new byte[] {42, 43});

        System.out.println("Descriptors");
        characteristic.getDescriptors(descriptors -> m_Descriptors = descriptors);
        System.out.println("  descriptor " + m_Descriptors[0].getUuid());
        m_Descriptors[0].write(new byte[] {1, 0}, ok -> System.out.println("  descriptor write: " + ok
                + ", device got " + Arrays.toString(remote.getLatestWrittenBytes())));

        System.out.println("Disconnect GATT");
        m_GattDevice.disconnect();
        System.out.println("  GATT closed: " + shadowOf(remote.getGatt()).isClosed());

        System.out.println("Classic connect");
        info.connect(context, device -> {
            System.out.println("  connected: " + device.getClass().getSimpleName());
            m_Device = device;
            device.addCallbackListener(state -> System.out.println("  state: " + state));
        });

        System.out.println("RFCOMM stream");
        AndroidBluetoothSocketStream stream = m_Device.createRfcommSocket(SERIAL_PORT_UUID);
        stream.write("ping".getBytes());
        byte[] buffer = new byte[16];
        int count = stream.read(buffer);
        System.out.println("  read " + count + " bytes: " + new String(buffer, 0, count));
        System.out.println("  malformed UUID: " + m_Device.createRfcommSocket("not a uuid"));
        stream.disconnect();
        stream.disconnect();
        m_Device.disconnect();
    }
}
