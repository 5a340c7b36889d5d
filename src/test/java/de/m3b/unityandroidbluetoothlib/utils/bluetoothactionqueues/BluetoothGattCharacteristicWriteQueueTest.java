/*
 * Checks BluetoothGattCharacteristicWriteQueue by itself. A shadow GATT takes each write and
 * records it. The test then completes writes by hand to show that only one write is out at a time,
 * that results arrive in order, and that a completion with nothing pending, or for another
 * characteristic, throws IllegalStateException.
 */
package de.m3b.unityandroidbluetoothlib.utils.bluetoothactionqueues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothGattCharacteristicWriteQueueTest {
    private final BluetoothGattCharacteristicWriteQueue m_Queue = new BluetoothGattCharacteristicWriteQueue();
    private final List<Object> m_Sent = new ArrayList<>();
    private final List<Boolean> m_Results = new ArrayList<>();
    /**
     * These are two distinct writable characteristics, each attached to a primary service of its
     * own.
     */
    private final BluetoothGattCharacteristic m_First = characteristic();
    private final BluetoothGattCharacteristic m_Second = characteristic();
    private BluetoothGatt m_Gatt;

    private static BluetoothGattCharacteristic characteristic() {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(characteristic);
        return characteristic;
    }

    @Before
    public void setUp() {
        // a radio that takes each write and answers only when the test completes it
        m_Gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("12:34:56:78:9A:BC"));
        // The shadow reports each write to this callback at the moment it is sent. m_Sent
        // therefore shows which writes have gone out, while the queue waits for commandCompleted.
        shadowOf(m_Gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                m_Sent.add(characteristic);
            }
        });
    }

    @Test
    public void writesGoOutOneAtATimeInOrder() {
        m_Queue.enqueue(m_Gatt, m_First, m_Results::add);
        // The second write stays queued until the first completes, so only the first has been
        // sent.
        m_Queue.enqueue(m_Gatt, m_Second, m_Results::add);
        assertEquals(Arrays.asList(m_First), m_Sent);
        // Completing the first write sends the next one.
        m_Queue.commandCompleted(m_First, true);
        assertEquals(Arrays.asList(m_First, m_Second), m_Sent);
        m_Queue.commandCompleted(m_Second, false);
        // Each enqueue's callback receives the status passed to its completion, in order.
        assertEquals(Arrays.asList(true, false), m_Results);
    }

    @Test
    public void unexpectedCompletionThrows() {
        // Completing a write when none is pending throws.
        assertThrows(IllegalStateException.class, () -> m_Queue.commandCompleted(m_First, true));
        m_Queue.enqueue(m_Gatt, m_First, m_Results::add);
        // Completing a characteristic other than the one in flight also throws.
        assertThrows(IllegalStateException.class, () -> m_Queue.commandCompleted(m_Second, true));
    }
}
