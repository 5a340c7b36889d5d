/*
 * Checks the GATT side of the library against RemoteBluetoothDevice. It covers connecting, which
 * is deferred to the main looper, the retry after status 133, disconnecting and reconnecting, and
 * service, characteristic and descriptor discovery. It also covers queued writes that report
 * failure and notification delivery. Connected wrappers, states and callback results are collected
 * in three lists. The helpers connect first, and the discovery callbacks answer before their calls
 * return.
 */
package de.m3b.unityandroidbluetoothlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Looper;

import de.m3b.unityandroidbluetoothlib.callbacks.IBluetoothGattCharacteristicCallback;
import de.m3b.unityandroidbluetoothlib.stubs.RemoteBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GattTest extends RemoteDeviceTestBase {
    /**
     * Holds one entry per answered connect. A retry or a reconnect adds another entry.
     */
    private final List<AndroidBluetoothGattDevice> m_Connected = new ArrayList<>();
    private final List<Integer> m_States = new ArrayList<>();
    private final List<Object> m_Results = new ArrayList<>();

    private void startConnect() {
        m_Info.connectGatt(m_Context, device -> {
            m_Connected.add(device);
            device.addCallbackListener(m_States::add);
        });
    }

    /**
     * Idles the main looper so the connection is answered, then nests the discovery calls, which
     * answer synchronously. Removing the array afterwards leaves m_Results empty for the test's
     * own entries.
     */
    private AndroidBluetoothGattCharacteristic connectAndGetCharacteristic() {
        startConnect();
        shadowOf(Looper.getMainLooper()).idle();
        m_Connected.get(0).getServices(services -> services[0].getCharacteristics(m_Results::add));
        return ((AndroidBluetoothGattCharacteristic[]) m_Results.remove(0))[0];
    }

    @Test
    public void connectRunsOnMainLooperAndAnswersOnce() {
        startConnect();
        // No GATT is opened until the looper runs, which shows the connect itself is posted there.
        assertTrue(shadowOf(m_Remote.getDevice()).getBluetoothGatts().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, m_Connected.size());
        assertSame(m_Remote.getGatt(), m_Connected.get(0).getGatt());
        assertEquals(Arrays.asList(BluetoothProfile.STATE_CONNECTED), m_States);
    }

    @Test
    public void status133ClosesAndConnectsAgainAfter600ms() {
        m_Info.connectGatt(m_Context, m_Connected::add);
        m_Remote.refuseNextConnection();
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothGatt refused = m_Remote.getGatt();
        assertTrue(shadowOf(refused).isClosed());
        assertTrue(m_Connected.isEmpty());
        // After 599 ms the refused GATT is still the latest. One more millisecond, at 600 ms,
        // opens a second GATT, and only that one answers the callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(599));
        assertSame(refused, m_Remote.getGatt());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, shadowOf(m_Remote.getDevice()).getBluetoothGatts().size());
        assertEquals(1, m_Connected.size());
        assertSame(m_Remote.getGatt(), m_Connected.get(0).getGatt());
    }

    @Test
    public void otherFailingStatusDisconnectsAndListenersHearEveryState() {
        connectAndGetCharacteristic();
        BluetoothGatt gatt = m_Remote.getGatt();
        // Status 8 with DISCONNECTED is not 133, so the GATT is closed without a retry. Listeners
        // hear that last state.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(BluetoothProfile.STATE_CONNECTED, (int) m_States.get(0));
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, (int) m_States.get(m_States.size() - 1));
    }

    @Test
    public void disconnectClosesGatt() {
        connectAndGetCharacteristic();
        m_Connected.get(0).disconnect();
        assertTrue(shadowOf(m_Remote.getGatt()).isClosed());
        assertEquals(Arrays.asList(BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED), m_States);

        // the same wrapper connects again, over a new GATT
        m_Connected.get(0).connect(m_Connected::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, m_Connected.size());
        assertFalse(shadowOf(m_Remote.getGatt()).isClosed());
        assertSame(m_Remote.getGatt(), m_Connected.get(0).getGatt());
    }

    @Test
    public void getServicesAnswersOneWrapperPerServiceOrNull() {
        startConnect();
        shadowOf(Looper.getMainLooper()).idle();
        m_Connected.get(0).getServices(m_Results::add);
        AndroidBluetoothGattService[] services = (AndroidBluetoothGattService[]) m_Results.get(0);
        assertEquals(1, services.length);
        assertEquals(RemoteBluetoothDevice.SERVICE_UUID.toString(), services[0].getUuid());

        // With no service left to discover, the callback is still answered, but with null instead
        // of an empty array.
        shadowOf(m_Remote.getGatt()).removeDiscoverableService(m_Remote.getService());
        m_Connected.get(0).getServices(m_Results::add);
        assertEquals(2, m_Results.size());
        assertNull(m_Results.get(1));
    }

    @Test
    public void characteristicsCarryUuidAndProperties() {
        AndroidBluetoothGattCharacteristic characteristic = connectAndGetCharacteristic();
        assertEquals(RemoteBluetoothDevice.CHARACTERISTIC_UUID.toString(), characteristic.getUuid());
        // The value is the two flags ORed together, matching how RemoteBluetoothDevice builds its
        // characteristic.
        assertEquals(BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                characteristic.getProperties());
    }

    @Test
    public void writesReachDeviceInOrderEachToItsCallback() {
        AndroidBluetoothGattCharacteristic characteristic = connectAndGetCharacteristic();
        characteristic.write(new byte[] {1, 2}, ok -> m_Results.add(ok + Arrays.toString(m_Remote.getLatestWrittenBytes())));
        characteristic.write(new byte[] {3}, ok -> m_Results.add(ok + Arrays.toString(m_Remote.getLatestWrittenBytes())));
        // Each entry is built inside its callback, so it shows what the device held when that
        // write completed.
        assertEquals(Arrays.asList("true[1, 2]", "true[3]"), m_Results);
    }

    @Test
    public void failingOrRefusedWriteAnswersFalse() {
        AndroidBluetoothGattCharacteristic characteristic = connectAndGetCharacteristic();
        BluetoothGatt gatt = m_Remote.getGatt();
        BluetoothGattCallback library = shadowOf(gatt).getGattCallback();
        // the radio takes the write and answers later
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {});
        characteristic.write(new byte[] {1}, m_Results::add);
        assertTrue(m_Results.isEmpty());
        library.onCharacteristicWrite(gatt, characteristic.getCharacteristic(), BluetoothGatt.GATT_FAILURE);
        assertEquals(Arrays.asList(false), m_Results);

        // the radio refuses the write, and the next one still goes out
        shadowOf(gatt).setGattCallback(library);
        // A write refused with ERROR_UNKNOWN answers false straight away. The queue still sends
        // the next write, whose bytes reach the device.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        characteristic.write(new byte[] {2}, m_Results::add);
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        characteristic.write(new byte[] {3}, m_Results::add);
        assertEquals(Arrays.asList(false, false, true), m_Results);
        assertArrayEquals(new byte[] {3}, m_Remote.getLatestWrittenBytes());
    }

    @Test
    public void notificationsReachListenersUntilTheLastIsRemoved() {
        AndroidBluetoothGattCharacteristic characteristic = connectAndGetCharacteristic();
        assertTrue(characteristic.setNotification(true));
        IBluetoothGattCharacteristicCallback first = value -> m_Results.add("first" + Arrays.toString(value));
        IBluetoothGattCharacteristicCallback second = value -> m_Results.add("second" + Arrays.toString(value));
        characteristic.addCallbackListener(first);
        characteristic.addCallbackListener(second);
        m_Remote.notifyValue(new byte[] {7});
        // Removing one listener leaves the other receiving. After both are removed, value 9
        // reaches nobody.
        characteristic.removeCallbackListener(first);
        m_Remote.notifyValue(new byte[] {8});
        characteristic.removeCallbackListener(second);
        m_Remote.notifyValue(new byte[] {9});
        assertEquals(Arrays.asList("first[7]", "second[7]", "second[8]"), m_Results);
    }

    @Test
    public void notificationReachesOnlyMatchingUuid() {
        AndroidBluetoothGattCharacteristic characteristic = connectAndGetCharacteristic();
        // This wrapper shares the service but has a random UUID, so notifications for the device's
        // characteristic never reach it.
        AndroidBluetoothGattCharacteristic other = new AndroidBluetoothGattCharacteristic(characteristic.getService(),
                new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        other.addCallbackListener(value -> m_Results.add("other"));
        characteristic.addCallbackListener(value -> m_Results.add("matching"));
        m_Remote.notifyValue(new byte[] {1});
        assertEquals(Arrays.asList("matching"), m_Results);
    }

    @Test
    public void descriptorsAndDescriptorWrite() {
        AndroidBluetoothGattCharacteristic characteristic = connectAndGetCharacteristic();
        characteristic.getDescriptors(m_Results::add);
        AndroidBluetoothGattDescriptor[] descriptors = (AndroidBluetoothGattDescriptor[]) m_Results.remove(0);
        assertEquals(1, descriptors.length);
        assertEquals(RemoteBluetoothDevice.CLIENT_CONFIG_UUID.toString(), descriptors[0].getUuid());
        // a descriptor on no characteristic is refused, and the next write still goes out
        new AndroidBluetoothGattDescriptor(characteristic, new BluetoothGattDescriptor(UUID.randomUUID(), 0))
                .write(new byte[] {2}, m_Results::add);
        descriptors[0].write(new byte[] {1, 0}, m_Results::add);
        assertEquals(Arrays.asList(false, true), m_Results);
        assertArrayEquals(new byte[] {1, 0}, m_Remote.getLatestWrittenBytes());
    }
}
