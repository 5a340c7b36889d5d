/*
 * Thin read/write wrapper over a Bluetooth socket. Disconnect closes both streams and the socket,
 * then drops the reference so later calls do nothing.
 */
package de.m3b.unityandroidbluetoothlib;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

public class AndroidBluetoothSocketStream
{
	private static final String TAG = "BluetoothSocketStream";
	private BluetoothSocket m_Socket;

	public AndroidBluetoothSocketStream(final BluetoothSocket socket)
	{
		m_Socket = socket;
	}

	public void write(final byte[] data) throws IOException
	{
		// The local copy means a disconnect that clears the field mid-call cannot cause a null
		// dereference here.
		final BluetoothSocket socket = m_Socket;
		if(socket != null)
			socket.getOutputStream().write(data);
	}

	public int read(final byte[] buffer) throws IOException
	{
		final BluetoothSocket socket = m_Socket;
		if(socket != null)
			return socket.getInputStream().read(buffer);
		// After disconnect, a read reports 0 bytes rather than -1.
		return 0;
	}

	@SuppressWarnings("UnusedDeclaration")
	public synchronized void disconnect()
	{
		if(m_Socket != null)
		{
			try
			{
				m_Socket.getInputStream().close();
				m_Socket.getOutputStream().close();
				m_Socket.close();
			} catch(IOException e)
			{
				e.printStackTrace();
			}
			// Cleared even when a close throws, so later calls still become no-ops.
			m_Socket = null;
		}
	}
}
