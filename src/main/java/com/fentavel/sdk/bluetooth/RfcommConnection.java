/*
 * Adapts a BluetoothSocket to SppConnection by forwarding each call. connect blocks until the
 * socket links or throws IOException. Both streams come from the same socket, so they belong to
 * this one link.
 */
package com.fentavel.sdk.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SPP link over an RFCOMM socket.
 */
class RfcommConnection implements SppConnection {

	private final BluetoothSocket socket;

	RfcommConnection(BluetoothSocket socket) {
		this.socket = socket;
	}

	@Override
	public void connect() throws IOException {
		socket.connect();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
