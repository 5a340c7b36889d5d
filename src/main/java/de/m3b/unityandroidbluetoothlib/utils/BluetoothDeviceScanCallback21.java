/*
 * Adapts the platform LE scan callback to the scanner. Single and batch results both go, one at a
 * time, to the scanner's onScanResult, while scan failures are only logged and never reach
 * listeners.
 */
package de.m3b.unityandroidbluetoothlib.utils;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.util.List;

public class BluetoothDeviceScanCallback21 extends ScanCallback
{
	private static final String TAG = "BLEDeviceScanCallback21";

	private final BluetoothDeviceScanner21 m_Scanner;
	public BluetoothDeviceScanCallback21(final BluetoothDeviceScanner21 scanner)
	{
		m_Scanner = scanner;
	}

	@Override
	public void onScanResult(final int callbackType, final ScanResult result)
	{
		onScanResult(result);
	}

	@Override
	public void onBatchScanResults(final List<ScanResult> results)
	{
		// Batch results are forwarded in list order, so listeners see them exactly as they see
		// individual results.
		for(final ScanResult result : results)
		{
			onScanResult(result);
		}
	}

	@Override
	public void onScanFailed(final int errorCode)
	{
		Log.e(TAG, "The bluetooth le device scan failed: " + errorCode);
	}

	private void onScanResult(final ScanResult result)
	{
		m_Scanner.onScanResult(result);
	}
}
