/*
 * Checks the classic (non-GATT) connection through AndroidBluetoothDevice: the order of the
 * connect callback and state events, an RFCOMM stream that echoes what it writes, null for a
 * malformed UUID, and disconnect closing the socket once only.
 */
package de.m3b.unityandroidbluetoothlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;

import de.m3b.unityandroidbluetoothlib.stubs.RemoteBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteBluetoothDevice.RfcommShadow.class)
public class ClassicTest extends RemoteDeviceTestBase {
    private static final String SERIAL_PORT_UUID = "00001101-0000-1000-8000-00805f9b34fb";

    private AndroidBluetoothDevice m_Device;
    /**
     * Collects the device wrapper and every state in one list, so the tests can assert on their
     * order.
     */
    private final List<Object> m_Events = new ArrayList<>();

    /**
     * No looper idle is needed here, because m_Device is set before connect returns.
     */
    private void connect() {
        m_Info.connect(m_Context, device -> {
            m_Events.add(device);
            m_Device = device;
            device.addCallbackListener(m_Events::add);
        });
    }

    @Test
    public void callbackComesBeforeConnectedAndDisconnectIsHeard() {
        connect();
        m_Device.disconnect();
        // The callback's device comes first, followed by CONNECTED and then DISCONNECTED.
        assertEquals(Arrays.asList(m_Device, BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED), m_Events);
    }

    @Test
    public void rfcommStreamWritesAndReadsTheAnswer() throws Exception {
        connect();
        AndroidBluetoothSocketStream stream = m_Device.createRfcommSocket(SERIAL_PORT_UUID);
        stream.write(new byte[] {1, 2, 3});
        byte[] buffer = new byte[8];
        // The RfcommShadow echo thread feeds the three written bytes back, so the read reports
        // exactly 3.
        assertEquals(3, stream.read(buffer));
        assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOf(buffer, 3));
    }

    @Test
    public void malformedUuidGivesNull() {
        connect();
        assertNull(m_Device.createRfcommSocket("not-a-uuid"));
    }

    @Test
    public void disconnectClosesSocketAndSecondCallDoesNothing() throws Exception {
        connect();
        AndroidBluetoothSocketStream stream = m_Device.createRfcommSocket(SERIAL_PORT_UUID);
        // This is the first socket RfcommShadow handed out, which is the one behind the stream.
        BluetoothSocket socket = ((RemoteBluetoothDevice.RfcommShadow) Shadow.extract(m_Remote.getDevice())).getSockets().get(0);
        stream.disconnect();
        assertFalse(socket.isConnected());
        stream.disconnect();
        // Once the stream is disconnected, a read gives 0 bytes.
        assertEquals(0, stream.read(new byte[8]));
    }
}
