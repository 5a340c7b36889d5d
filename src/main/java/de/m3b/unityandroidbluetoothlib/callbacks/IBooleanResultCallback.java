/*
 * Single-method callback that reports a boolean outcome.
 */
package de.m3b.unityandroidbluetoothlib.callbacks;

public interface IBooleanResultCallback
{
	void onResult(boolean result);
}
