/*
 * Checks the device watcher and scan results. Every listener receives each advertisement until
 * scanStop. Repeated start and stop calls leave at most one active scan, and below Lollipop no
 * scan runs at all. Manufacturer data is the 16 bytes at offset 32 of the record, or null. Lookup
 * by address is checked too.
 */
package de.m3b.unityandroidbluetoothlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import de.m3b.unityandroidbluetoothlib.utils.BluetoothDeviceScanResult21;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest extends RemoteDeviceTestBase {
    private AndroidBluetoothDeviceWatcher m_Watcher;
    private final List<AndroidBluetoothDeviceInfo> m_First = new ArrayList<>();
    private final List<AndroidBluetoothDeviceInfo> m_Second = new ArrayList<>();

    @Before
    public void setUp() {
        m_Watcher = new AndroidBluetoothDeviceWatcher(m_Adapter);
        // Two listeners are added, so the test can show that each result reaches both.
        m_Watcher.addCallbackListener(m_First::add);
        m_Watcher.addCallbackListener(m_Second::add);
    }

    /**
     * Byte i holds value i, so for example record(62) holds 0 to 61 and its bytes 32 to 47 hold
     * those same values.
     */
    private static byte[] record(int length) {
        byte[] record = new byte[length];
        for (int i = 0; i < length; i++) {
            record[i] = (byte) i;
        }
        return record;
    }

    @Test
    public void advertisementsReachEveryListenerUntilScanStop() {
        m_Watcher.scanStart();
        m_Remote.advertise(record(62));
        m_Remote.advertise(record(47));
        m_Watcher.scanStop();
        // This advertisement comes after scanStop, so each list stays at the two results from
        // before.
        m_Remote.advertise(record(62));

        assertEquals(2, m_First.size());
        assertEquals(m_First, m_Second);
        assertEquals("Lamp", m_First.get(0).getName());
        assertEquals(ADDRESS, m_First.get(0).getBluetoothAddress());
        assertArrayEquals(Arrays.copyOfRange(record(62), 32, 48), m_First.get(0).getAdvertisedManufacturerData());
        assertNull(m_First.get(1).getAdvertisedManufacturerData());
    }

    @Test
    public void repeatedStartOrStopIsIgnored() {
        m_Watcher.scanStart();
        // A second scanStart while scanning adds no second scan. After a double stop, one start
        // again gives exactly one scan.
        m_Watcher.scanStart();
        assertEquals(1, shadowOf(m_Adapter.getBluetoothLeScanner()).getActiveScans().size());
        m_Watcher.scanStop();
        m_Watcher.scanStop();
        m_Watcher.scanStart();
        assertEquals(1, shadowOf(m_Adapter.getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void belowLollipopTheWatcherIsMadeAndScansNothing() {
        // Lowers the reported SDK level before the watcher is built, so the watcher takes its
        // pre-Lollipop path and starts no LE scan.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        AndroidBluetoothDeviceWatcher watcher = new AndroidBluetoothDeviceWatcher(m_Adapter);
        watcher.scanStart();
        watcher.scanStop();
        assertTrue(shadowOf(m_Adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void scanResultKeepsSixteenBytesAtOffset32() {
        assertArrayEquals(Arrays.copyOfRange(record(48), 32, 48), new BluetoothDeviceScanResult21(
                new ScanResult(m_Remote.getDevice(), ScanRecord.parseFromBytes(record(48)), -50, 0)).getScanRecord());
        // A result with no scan record gives null instead of throwing.
        assertNull(new BluetoothDeviceScanResult21(new ScanResult(m_Remote.getDevice(), null, -50, 0)).getScanRecord());
    }

    @Test
    public void lookupByAddress() {
        // A lookup by address reports the address as its name and carries no advertisement data.
        assertEquals(ADDRESS, m_Info.getName());
        assertEquals(ADDRESS, m_Info.getBluetoothAddress());
        assertNull(m_Info.getAdvertisedManufacturerData());
        assertThrows(IllegalArgumentException.class, () -> new AndroidBluetoothDeviceInfo(m_Adapter, "12:34"));
    }
}
