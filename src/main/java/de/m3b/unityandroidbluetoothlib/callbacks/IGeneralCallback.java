/*
 * Generic one-shot result callback that the typed result interfaces extend.
 */
package de.m3b.unityandroidbluetoothlib.callbacks;

public interface IGeneralCallback<T>
{
	void onResult(T result);
}
