/*
 * Runs before each subclass's @Before, since JUnit runs superclass @Before methods first. It
 * enables the adapter, adds one RemoteBluetoothDevice and looks that device up by its address, as
 * a host does.
 */
package de.m3b.unityandroidbluetoothlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import de.m3b.unityandroidbluetoothlib.stubs.RemoteBluetoothDevice;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Puts the stand-in device on the enabled adapter, and looks it up by address as the host does.
 */
public abstract class RemoteDeviceTestBase {
    /**
     * The device and the lookup must use this same address, or m_Info would describe a different
     * device.
     */
    protected static final String ADDRESS = "12:34:56:78:9A:BC";

    protected Context m_Context;
    protected BluetoothAdapter m_Adapter;
    protected RemoteBluetoothDevice m_Remote;
    protected AndroidBluetoothDeviceInfo m_Info;

    @Before
    public void setUpRemoteDevice() {
        m_Context = RuntimeEnvironment.getApplication();
        m_Adapter = ((BluetoothManager) m_Context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        m_Adapter.enable();
        // The remote is created before the lookup so that the device under that address is already
        // named and hooked.
        m_Remote = new RemoteBluetoothDevice(m_Adapter, ADDRESS, "Lamp");
        m_Info = new AndroidBluetoothDeviceInfo(m_Adapter, ADDRESS);
    }
}
