/*
 * The app supplies this to the Bluetooth manager. The tests show startedConnect and then connected
 * for a reader that discovery finds, and no calls at all for a device that isReader rejects.
 */
package com.fentavel.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * The app's side of the reader link: which devices are readers, and how discovery and the
 * connection go.
 */
public interface BluetoothListener {

	void startedConnect(BluetoothDevice device);

	void connected(BluetoothDevice device);

	void disConnect();

	boolean isReader(BluetoothDevice device);

	void startedDiscovery();

	void finishedDiscovery();
}
