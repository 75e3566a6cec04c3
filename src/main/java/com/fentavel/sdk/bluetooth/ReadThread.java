/*
 * Runs on its own thread over the link's input stream. startReading sets the flag before start, so
 * the loop runs; stopReading clears the flag and interrupts the thread. Bytes other than STX
 * between frames are skipped. Any IOException, such as the stream closing, ends the thread.
 */
package com.fentavel.sdk.bluetooth;

import com.fentavel.sdk.util.LogUtils;
import com.fentavel.sdk.util.StringUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the reader's frames, laid out as sendFrame writes them (0x02, two length bytes, payload,
 * one XOR byte over length and payload), and hands each payload as lowercase hex to
 * handleReceived. A frame whose XOR does not match is dropped.
 */
class ReadThread extends Thread {

	private static final String TAG = "ReadThread";
	private static final int STX = 0x02;

	private final BluetoothManager manager;
	private final DataInputStream in;
	private volatile boolean reading;

	ReadThread(BluetoothManager manager, InputStream in) {
		super("BluetoothReadThread");
		this.manager = manager;
		this.in = new DataInputStream(in);
	}

	public void startReading() {
		reading = true;
		start();
	}

	public void stopReading() {
		reading = false;
		interrupt();
	}

	@Override
	public void run() {
		try {
			while (reading) {
				if (in.readUnsignedByte() != STX) continue;
				// The length is read big-endian, so bytes 00 02 mean a 2-byte payload. A length of
				// 0 gives an empty payload, and its check byte must then be 0.
				int len = in.readUnsignedShort();
				byte[] payload = new byte[len];
				in.readFully(payload);
				// Worked frame 02 0002 0102 01: the check starts at 00^02 = 02, then ^01 = 03,
				// then ^02 = 01, which matches the last byte. Masking each term keeps the result
				// in 0..255, the same range readUnsignedByte returns.
				int crc = (len >> 8) ^ (len & 0xFF);
				for (byte b : payload) {
					crc ^= b & 0xFF;
				}
				if (in.readUnsignedByte() != crc) {
					LogUtils.e(TAG, "Bad frame check, dropped");
					continue;
				}
				// The flag is checked again because stopReading may have been called while this
				// frame was being read; a payload that completes after that is not delivered.
				if (reading) manager.handleReceived(StringUtils.convertBytesToHex(payload));
			}
		} catch (IOException e) {
			LogUtils.d(TAG, "Read ended: " + e.getMessage());
		}
	}
}
