/*
 * Callers on any thread queue frames with write. This thread takes them one at a time and writes
 * and flushes each, so frames leave in queue order and never interleave. stopWriting interrupts a
 * take that is waiting, which ends the loop. An IOException also ends the loop, and any frames
 * still queued are not sent.
 */
package com.fentavel.sdk.bluetooth;

import com.fentavel.sdk.util.LogUtils;
import com.fentavel.sdk.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes queued hex (whole frames from send) to the reader as bytes, in order.
 */
class WriteThread extends Thread {

	private static final String TAG = "WriteThread";

	private final OutputStream out;
	private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
	private volatile boolean writing;

	WriteThread(OutputStream out) {
		super("BluetoothWriteThread");
		this.out = out;
	}

	public void startWriting() {
		writing = true;
		start();
	}

	public void stopWriting() {
		writing = false;
		interrupt();
	}

	public void write(String hex) {
		// The hex is converted on the caller's thread, so malformed hex throws there and is never
		// queued.
		queue.add(StringUtils.convertHexToBytes(hex));
	}

	@Override
	public void run() {
		try {
			while (writing) {
				out.write(queue.take());
				out.flush();
			}
		} catch (InterruptedException | IOException e) {
			LogUtils.d(TAG, "Write ended: " + e.getMessage());
		}
	}
}
