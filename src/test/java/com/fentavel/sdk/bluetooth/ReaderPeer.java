/*
 * Test double for both ends of the Bluetooth link. As the app's listener it logs each callback
 * into calls and, by default, answers startedConnect by calling BluetoothManager.startConnect. As
 * the reader it writes framed bytes into the Robolectric socket's input feeder and reads the
 * manager's frames from its output sink. init and connected set up the usual starting states on
 * the BluetoothManager singleton, and the static helpers deliver broadcasts and run the main
 * looper. Because the socket's pipes block, run an exchange the manager starts through
 * inBackground while the test thread calls sendFrame and receiveFrame.
 */
package com.fentavel.sdk.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.fentavel.sdk.bluetooth.emv.CardDetectedEnum;
import com.fentavel.sdk.bluetooth.emv.EmvStatusEnum;
import com.fentavel.sdk.bluetooth.emv.OnBluetoothEmvListener;
import com.fentavel.sdk.util.StringUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * The app's BluetoothListener, recording its calls, and the card reader on the far side of the
 * Robolectric socket: it reads the frames the manager writes and answers with frames of its own.
 */
public class ReaderPeer implements BluetoothListener {

    public static final String READER_ADDRESS = "00:11:22:33:44:55";

    /**
     * A synchronized list, so each add from whichever thread delivers a callback and each read by
     * the test takes the list's lock.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * The remote device at READER_ADDRESS; isReader accepts exactly this address, so this is the
     * device the manager treats as the reader.
     */
    public final BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(READER_ADDRESS);
    /** Whether startedConnect goes on to BluetoothManager.startConnect, as an app does. */
    public boolean connectWhenStarted = true;

    /** A peer whose listener is set and the manager initialised on the application. */
    public static ReaderPeer init() {
        ReaderPeer peer = new ReaderPeer();
        // The two runtime permissions are granted on the Robolectric application before init, so
        // checks made during init or later find them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        // The listener is set before init, so callbacks raised during init already reach this
        // peer.
        BluetoothManager.getInstance().setContext(RuntimeEnvironment.getApplication()).setBluetoothListener(peer).init();
        return peer;
    }

    /** A peer with the reader link connected. */
    public static ReaderPeer connected() {
        ReaderPeer peer = init();
        // A false return from startConnect fails the test at once rather than leaving a
        // half-connected peer.
        if (!BluetoothManager.getInstance().startConnect(peer.reader)) throw new AssertionError("not connected");
        return peer;
    }

    /** The socket the manager opened (Robolectric hands out one per test). */
    public BluetoothSocket socket() throws IOException {
        return reader.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** Sends one frame from the reader: STX, two length bytes, the payload, the XOR byte. */
    public void sendFrame(String payloadHex) throws IOException {
        // The length field takes the low 16 bits of the payload length, so the payload must stay
        // under 65536 bytes for the frame to describe itself.
        byte[] payload = StringUtils.convertHexToBytes(payloadHex);
        byte[] frame = new byte[payload.length + 4];
        frame[0] = 0x02;
        frame[1] = (byte) (payload.length >> 8);
        frame[2] = (byte) payload.length;
        // The XOR covers the two length bytes and the payload but not STX. For payload "0102":
        // length bytes 00 02, so crc = 0 ^ 2 = 2, then ^ 01 = 3, then ^ 02 = 1, and the frame is
        // 02 00 02 01 02 01.
        int crc = (frame[1] & 0xFF) ^ (frame[2] & 0xFF);
        for (int i = 0; i < payload.length; i++) {
            frame[3 + i] = payload[i];
            crc ^= payload[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) crc;
        // Bytes written to the feeder turn up on the socket's input stream, where the manager
        // reads them as coming from the reader.
        OutputStream feeder = shadowOf(socket()).getInputStreamFeeder();
        feeder.write(frame);
        feeder.flush();
    }

    /** Reads one whole frame that the manager wrote, as hex. */
    public String receiveFrame() throws IOException {
        // readFully blocks until enough bytes have been written to the sink and throws
        // EOFException if the stream ends first.
        DataInputStream in = new DataInputStream(shadowOf(socket()).getOutputStreamSink());
        byte[] head = new byte[3];
        in.readFully(head);
        // The head's two length bytes give the payload size, and one more byte is read for the
        // XOR. With head 02 00 02, three bytes follow.
        byte[] rest = new byte[(((head[1] & 0xFF) << 8) | (head[2] & 0xFF)) + 1];
        in.readFully(rest);
        return StringUtils.convertBytesToHex(head) + StringUtils.convertBytesToHex(rest);
    }

    /** Sends a broadcast as the system does and runs the main looper, where receivers run. */
    public static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs the receivers queued by sendBroadcast before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ACTION_FOUND broadcast of discovery for the device. */
    public static void found(BluetoothDevice device) {
        // RSSI goes in as a short, the type ACTION_FOUND carries it as.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
    }

    /**
     * Runs an exchange on another thread, so that this thread can play the reader meanwhile (the
     * socket's pipes want their reading and writing threads alive).
     */
    public static <T> FutureTask<T> inBackground(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        // The caller collects the result or the exception through the returned task's get.
        new Thread(task, "exchange").start();
        return task;
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // The condition is checked every 10 ms, and the main looper is idled each time so posted
        // work can make it true.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is evaluated once more, so this returns false only if it still fails after
        // the five seconds.
        return condition.getAsBoolean();
    }

    /** Records the reader's events, each marked with whether it came on the main thread. */
    public static class EmvEvents implements OnBluetoothEmvListener {
        public final List<String> events = Collections.synchronizedList(new ArrayList<>());

        private void record(String event) {
            // The suffix is added when the callback ran on a thread other than the main looper's,
            // which lets a test assert delivery on the main thread by exact string.
            events.add(event + (Looper.myLooper() == Looper.getMainLooper() ? "" : " (not on main)"));
        }

        @Override
        public void onCardDetect(CardDetectedEnum cardDetected) {
            record("cardDetect " + cardDetected);
        }

        @Override
        public void onEmvStatus(EmvStatusEnum emvStatus) {
            record("emvStatus " + emvStatus);
        }

        @Override
        public void onKeyEnter() {
            record("keyEnter");
        }

        @Override
        public void onKeyCancel() {
            record("keyCancel");
        }

        @Override
        public void onEnterPasswordTimeout() {
            record("enterPasswordTimeout");
        }

        @Override
        public void onEmvTimeout() {
            record("emvTimeout");
        }
    }

    @Override
    public void startedConnect(BluetoothDevice device) {
        calls.add("startedConnect " + device.getAddress());
        // With connectWhenStarted false, a test sees startedConnect logged and no connection
        // started, and can then drive startConnect itself.
        if (connectWhenStarted) BluetoothManager.getInstance().startConnect(device);
    }

    @Override
    public void connected(BluetoothDevice device) {
        calls.add("connected " + device.getAddress());
    }

    @Override
    public void disConnect() {
        calls.add("disConnect");
    }

    @Override
    public boolean isReader(BluetoothDevice device) {
        // Only the address is compared, so any device object with READER_ADDRESS counts as the
        // reader.
        return READER_ADDRESS.equals(device.getAddress());
    }

    @Override
    public void startedDiscovery() {
        calls.add("startedDiscovery");
    }

    @Override
    public void finishedDiscovery() {
        calls.add("finishedDiscovery");
    }
}
