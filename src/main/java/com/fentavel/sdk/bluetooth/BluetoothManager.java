/*
 * Drives a card reader over Bluetooth SPP as a process-wide singleton. Callers set a Context and
 * BluetoothListener, call init, then discover and bond, and startConnect opens an RFCOMM socket
 * and starts a ReadThread and a WriteThread. Outgoing APDUs are wrapped by buildCommand and framed
 * by sendFrame as STX, length, data and an XOR check byte. Incoming frames go through
 * handleReceived: event codes are posted to a main-looper handler and passed to the static
 * emvListener, while any other frame becomes lastResponse, which recv and sendAndReceive poll,
 * resending on timeout. disconnect tears down the threads and socket, and close also unregisters
 * the receiver.
 */
package com.fentavel.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.bluetooth.emv.CardDetectedEnum;
import com.fentavel.sdk.bluetooth.emv.EmvStatusEnum;
import com.fentavel.sdk.bluetooth.emv.OnBlePayEmvListener;
import com.fentavel.sdk.bluetooth.emv.OnBluetoothEmvListener;
import com.fentavel.sdk.util.LogUtils;
import com.fentavel.sdk.util.StringUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class BluetoothManager {
	
	private static final String TAG = "BluetoothManager"; 
	
	/**
	 * Well-known Serial Port Profile UUID; startConnect opens an RFCOMM socket to the service
	 * record with this id.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothListener listener;
	private BluetoothReceiver receiver;
	/**
	 * Volatile because the polling loops in recv and sendAndReceive read it on caller threads
	 * while connect and disconnect write it.
	 */
	private volatile boolean connected = false;	 // 蓝牙连接状态
	private Context context;
	/**
	 * Counts retries after the first attempt: sendAndReceive sends retryCount + 1 times, and recv
	 * resends retryCount times, so the default of 2 gives three waits.
	 */
	private int retryCount = 2; 		 // 蓝牙spp数据交换失败最大重试次数
	private BluetoothSocket socket;
	private ReadThread reader;
	private WriteThread writer;
	/**
	 * Milliseconds per wait, used by sendAndReceive and by the recv call in both exchange methods;
	 * with the default retry count a call can block for about 9000 ms.
	 */
	private int timeout = 3000;
	private SppConnection connection;

	/**
	 * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, and class
	 * initialization makes this thread-safe.
	 */
	private static class InstanceHolder {
		private static final BluetoothManager INSTANCE = new BluetoothManager();
	}

	private BluetoothManager() {
		
	}
	
	public static BluetoothManager getInstance() {
		return InstanceHolder.INSTANCE;
	}
	
	/**
	 * Bound to the main looper, so dispatchCode and every emvListener callback run on the main
	 * thread, whatever thread received the frame.
	 */
	static class MessageHandler extends Handler {
		public MessageHandler(Looper mainLooper) {
			super(mainLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESPONSE:
				String code = (String) msg.obj;
				if(code != null) dispatchCode(code);
				break;
			}
		}
	}
	
	/**
	 * Shared static slot: startConnect replaces it and disconnect sets it to null.
	 */
	static MessageHandler handler;
	
	/**
	 * Signal strength from the most recent ACTION_FOUND broadcast, written by BluetoothReceiver
	 * for any device found, not only readers.
	 */
	public static int Rssi;

	private final static String CODE_INSERTED = "49";
	private final static String CODE_REMOVED = "4f";
	private final static String CODE_SWIPED = "4d";
	private final static String CODE_CONTACTLESS = "50";
	private final static String CODE_EMV_TIMEOUT = "51";
	private final static String CODE_PIN_TIMEOUT = "52";
	private final static String CODE_KEY_ENTER = "53";
	private final static String CODE_KEY_CANCEL = "43";
	private static final String CODE_PBOC_OK = "5400";
	private static final String CODE_PBOC_ERR = "55";
	private static final String CODE_QPBOC_OK = "5600";
	private static final String CODE_QPBOC_ERR = "57";
	private static final String CODE_CANCEL_SEARCH = "58";

	private static final String CMD_CONTACT_EXCHANGE = "0154";
	private static final String CMD_RF_EXCHANGE = "5004";

	/**
	 * Data equal to an entry, or starting with a PBOC or QPBOC error code as dispatchCode matches
	 * them, is treated as an event, never as a reply. Matching is case-sensitive, so codes must
	 * arrive as lowercase hex. dispatchCode ignores the two command headers.
	 */
	private static final String[] KNOWN_CODES = {
			CODE_INSERTED, CODE_REMOVED, CODE_SWIPED, CODE_CONTACTLESS,
			CODE_EMV_TIMEOUT, CODE_PIN_TIMEOUT, CODE_KEY_ENTER, CODE_KEY_CANCEL,
			CODE_PBOC_OK, CODE_PBOC_ERR, CODE_QPBOC_OK, CODE_QPBOC_ERR,
			CMD_CONTACT_EXCHANGE, CMD_RF_EXCHANGE, CODE_CANCEL_SEARCH,
	};

	public static OnBluetoothEmvListener emvListener;
	private static final int MSG_RESPONSE = 9001;
	private String toHexByte(int num) {
		return StringUtils.convertBytesToHex(StringUtils.intToBytes2Byte(num));
	}

	/**
	 * Target 0 gives "0154" + two-hex command + length + data; target 1 gives "5004" + length +
	 * data and ignores command; any other target gives an empty string. The length is
	 * data.length() / 2, so "00A4" counts as 2 bytes.
	 */
	private String buildCommand(int target_type, int command, String data) {
		StringBuffer buf = new StringBuffer();
		String len = toHexByte(data.length() / 2);
		if (target_type == 0)
			buf.append(CMD_CONTACT_EXCHANGE).append(toTwoDigitHex(command)).append(len).append(data);
		else if (target_type == 1)
			buf.append(CMD_RF_EXCHANGE).append(len).append(data);
		return buf.toString();
	}

	/**
	 * Pads to two characters for 0 to 255, e.g. 5 gives "05"; larger values come back longer.
	 */
	private String toTwoDigitHex(int num) {
		String hex = Integer.toHexString(num);
		if (hex.length() == 1) hex = "0" + hex;
		return hex;
	}
	
	/**
	 * Most codes must match exactly, but the PBOC and QPBOC error codes match by prefix, so "5501"
	 * reports PBOC_ERR. Codes that match nothing, including the two command headers, are dropped.
	 */
	private static void dispatchCode(String code) {
		if(code.equals(CODE_INSERTED)) {
			emvListener.onCardDetect(CardDetectedEnum.INSERTED);
		} else if(code.equals(CODE_REMOVED)) {
			emvListener.onCardDetect(CardDetectedEnum.REMOVED);
		} else if(code.equals(CODE_SWIPED)) {
			emvListener.onCardDetect(CardDetectedEnum.SWIPED);
		} else if(code.equals(CODE_CONTACTLESS)) {
			emvListener.onCardDetect(CardDetectedEnum.CONTACTLESS_FR);
		} else if(code.equals(CODE_PBOC_OK)) {
			emvListener.onEmvStatus(EmvStatusEnum.PBOC_OK);
		} else if(code.startsWith(CODE_PBOC_ERR)) {
			emvListener.onEmvStatus(EmvStatusEnum.PBOC_ERR);
		} else if(code.equals(CODE_KEY_ENTER)) {
			emvListener.onKeyEnter();
		} else if(code.equals(CODE_KEY_CANCEL)) {
			emvListener.onKeyCancel();
		} else if(code.equals(CODE_QPBOC_OK)) {
			emvListener.onEmvStatus(EmvStatusEnum.QPBOC_OK);
		} else if(code.startsWith(CODE_QPBOC_ERR)) {
			emvListener.onEmvStatus(EmvStatusEnum.QPBOC_ERR);
		} else if(code.equals(CODE_PIN_TIMEOUT)) {
			emvListener.onEnterPasswordTimeout();
		} else if(code.equals(CODE_EMV_TIMEOUT)) {
			emvListener.onEmvTimeout();
		}else if(code.equals(CODE_CANCEL_SEARCH)) {

			// Only a BLE pay listener reacts: card search is cancelled first, then a
			// ReaderResetTask is queued on the shared single-thread executor, off the main thread.
			if (emvListener instanceof OnBlePayEmvListener) {
				// 取消寻卡
				DriverManager.getInstance().getCardReadManager().cancelSearchCard();

				DriverManager.getInstance().getSingleThreadExecutor().execute(new ReaderResetTask());
			}

		}
	}

	/**
	 * One slot for the latest non-event frame: handleReceived sets it, send clears it, and recv
	 * and sendAndReceive poll it. Because there is one slot, overlapping exchanges would read each
	 * other's replies.
	 */
	private static volatile String lastResponse = null;

	protected void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * 用于向蓝牙设备发送数据
	 */
	protected boolean sendFrame(String apdu) {
		if (!isConnected() || writer == null) return false;
		
		// Spaces are removed so callers may pass spaced hex; len then counts hex characters, two
		// per byte.
		apdu = apdu.replaceAll(" ", "");
		
		StringBuffer cmd_data = new StringBuffer();
		int len = apdu.length();
		
		// 数据内容长度（两字节）跟在STX后
		String hex_len = toHexByte(len / 2);
		
		String spp_cmd = hex_len + apdu;
		
		// 计算crc校验值
		int crc = 0;
		// XORs each byte of length plus data; the loop covers len + 4 hex characters, which
		// assumes a four-character length. Example: with a length of "0002" and apdu "0102", crc =
		// 00^02^01^02 = 01, so the frame is "020002010201".
		for (int i = 0; i < len + 4; i+= 2) {
			if (i == 0) {
				crc = Integer.parseInt(spp_cmd.substring(i, i + 2), 16);
			} else {
				crc = crc ^ Integer.parseInt(spp_cmd.substring(i, i + 2), 16);
			}
		}
		
		// 0x02为表示数据包开始的控制信号字符STX
		// 控制字符+数据内容长度+数据内容+CRC校验值
		cmd_data.append("02").append(spp_cmd).append(toTwoDigitHex(crc));
		// Through send, the framed string is stored as lastSent, so a resend in recv repeats the
		// exact frame.
		return send(cmd_data.toString());
	}

	/**
	 * Sorts incoming frames. For example, "49" becomes a card-inserted event, "5501" a PBOC error,
	 * and "9000" the reply that a waiting caller picks up.
	 */
	protected void handleReceived(String data) {
		if (data == null) return;

		if (Arrays.asList(KNOWN_CODES).contains(data) || data.startsWith(CODE_PBOC_ERR) || data.startsWith(CODE_QPBOC_ERR)) {
			Message msg = Message.obtain();
			msg.what = MSG_RESPONSE;
			msg.obj = data;
			// disconnect may clear the handler while the reader still delivers a frame.
			MessageHandler current = handler;
			if (current != null) current.sendMessage(msg);
		} else {
			lastResponse = data;
		}
	}

	/**
	 * Returns false only when a bond can't be started. A started bond reaches the listener later,
	 * through BluetoothReceiver on BOND_BONDED. A device already bonding or bonded is handed to
	 * listener.startedConnect at once.
	 */
	public boolean bondDevice(BluetoothDevice device) {
		if (device.getBondState() == BluetoothDevice.BOND_NONE) {
			//没配对 配对成功后，广播会收到
			boolean createBondResult = BluetoothUtils.createBond(device);
			if (!createBondResult) {
				// Start pairing failed!
				LogUtils.d(TAG, "CreateBond failed!");
				return false;
			}
			LogUtils.d(TAG, "CreateBond: " + device.getName() + " " + createBondResult);
		} else if (listener != null) {
			// Bonding or bonded, ready to connect
			listener.startedConnect(device);
		}
		return true;
	}

	/**
	 * Each attempt clears lastResponse, frames and sends data, then polls every 100 ms up to
	 * timeout. It returns the first reply, or null after all attempts or on disconnect.
	 */
	protected String sendAndReceive(String data) {
		int max_count = retryCount + 1;
		while (max_count > 0) {
			if (!isConnected()) return null;
			
			lastResponse = null;
			sendFrame(data);

			int waited = 0;
			while (lastResponse == null && waited < timeout) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// The interrupt flag is restored and whatever arrived so far, possibly null,
					// is returned.
					Thread.currentThread().interrupt();
					return lastResponse;
				}
				waited += 100;
			}
			if (lastResponse != null) break;
			max_count--;
		}
		
		return lastResponse;
	}
	
	/**
	 * unregister also restores the adapter to the on/off state saved when the receiver was first
	 * registered.
	 */
	public synchronized void close() {
		disconnect();
		
		if (receiver != null) {
			receiver.unregister();
		}
	}

	/**
	 * Only stops discovery and bonds; the socket itself is opened by startConnect.
	 */
	public synchronized boolean connect(BluetoothDevice device) {
		stopDiscovery();
		
		return bondDevice(device);
	}
	
	public synchronized void disconnect() {
		handler = null;
		try {
			// Each teardown step has its own try so one failure doesn't stop the rest, and each
			// field is set to null regardless.
			if (reader != null) reader.stopReading();
		} catch (Exception ignored) {
			
		}
		this.reader = null;
		
		try {
			if (writer != null) writer.stopWriting();
		} catch (Exception ignored) {
		}
		this.writer = null;

		try {
			if (socket != null) socket.close();
		} catch (Exception ignored) {
		}
		socket = null;

		try {
			if (connection != null) connection.close();
		} catch (Exception ignored) {
		}
		connection = null;

		// The listener hears disConnect only when the state goes from connected to not connected,
		// so repeated calls notify it once.
		if (connected) {
			connected = false;
			
			listener.disConnect();
		}
	}

	/**
	 * Requires init, since receiver is created there; register also turns the adapter on.
	 */
	public void discovery() {
		receiver.register();
		receiver.startScan();
	}
	
	public BluetoothListener getBluetoothListener() {
		return listener;
	}

	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * Sends a contact-card exchange (target 0, command 0) and waits through recv. A reply is
	 * accepted only if it is longer than 3 bytes and starts with "00"; its first 3 bytes are then
	 * removed, so "0000029000" returns "9000".
	 */
	public String icExchangeAPDU(String apdu) {
		String cmd = buildCommand(0, 0, apdu);
		sendFrame(cmd);
		String data = recv(timeout);
		if (data == null) {
			return null;
		} else if (data.length() / 2 > 3 && data.startsWith("00")) {
			return data.substring(6);
		} else {
			return null;
		}
	}

	/**
	 * setContext and setBluetoothListener must be called first. discovery, stopDiscovery and close
	 * use the receiver created here.
	 */
	public BluetoothManager init() {
		if (context == null || listener == null) {
			throw new RuntimeException("BluetoothManager must set Context or BluetoothListener");
		}
		
		receiver = new BluetoothReceiver(context, listener);
		
		return this;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isDiscovering() {
		return BluetoothUtils.isDiscovering();
	}
	
	/**
	 * The first pass only waits; each later pass resends lastSent. Polling is at 10 ms, and
	 * retryCount + 1 passes are made in all.
	 */
	public String recv(int ms_timeout) {
		int retry_count = retryCount;
		while (retry_count >= 0) {
			if (!isConnected()) return null;
			
			// send clears lastResponse before writing, so a late reply to the earlier send is
			// discarded.
			if (retry_count != retryCount) {
				// resend
				send(lastSent);
			}

			int waited = 0;
			while (lastResponse == null && waited < ms_timeout) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return lastResponse;
				}
				waited += 10;
			}
			if (lastResponse != null) break;
			
			retry_count--;

			LogUtils.e("Spp recv", "Time out, retry count = " + retry_count);
		}
		
		return lastResponse;
	}
	
	/**
	 * RF exchange: buildCommand ignores the command value 5 for target 1; the reply is checked and
	 * trimmed as in icExchangeAPDU.
	 */
	public String rfExchangeAPDU(String apdu) {
		String cmd = buildCommand(1, 5, apdu);
		sendFrame(cmd);
		String data = recv(timeout);
		if (data == null) {
			return null;
		} else if (data.length() / 2 > 3 && data.startsWith("00")) {
			return data.substring(6);
		} else {
			return null;
		}
	}

	private volatile String lastSent;

	public boolean send(String data) {
		// Cleared and recorded even when not connected, so recv can still find lastSent.
		lastResponse = null;
		
		lastSent = data;

		if (!isConnected() || writer == null) return false;

		writer.write(data);
		
		return true;
	}
	
	public BluetoothManager setBluetoothListener(BluetoothListener listener) {
		this.listener = listener;
		return this;
	}
	
	public BluetoothManager setContext(Context context) {
		// The application context is kept, so the singleton doesn't hold on to an activity.
		this.context = context.getApplicationContext();
		
		return this;
	}
	
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	
	/**
	 * Opens the socket and connects. On failure it returns false with connected set to false, and
	 * a failed connect also closes the connection.
	 */
	public synchronized boolean startConnect(BluetoothDevice bd) {
		stopDiscovery();

		try {
			socket = bd.createRfcommSocketToServiceRecord(SPP_UUID);
			connection = new RfcommConnection(socket);
		} catch (Exception e) {
			connected = false;
			Log.e(TAG, "CreateRfcommSocket failed!", e);
			return false;
		}

		try {
			connection.connect();
		} catch (IOException e) {
			connected = false;
			Log.e(TAG, "Connection failed", e);
			try {
				connection.close();
			} catch (IOException ignored) {
			}
			return false;
		}

		try {
			// The handler exists before the reader starts, so an event in the first frame is not
			// dropped.
			handler = new MessageHandler(Looper.getMainLooper());

			reader = new ReadThread(this, connection.getInputStream());
			reader.startReading();

			writer = new WriteThread(connection.getOutputStream());
			writer.startWriting();

			// listener.connected fires only on a change from not connected to connected.
			if (listener != null && !connected) {
				connected = true;
				listener.connected(bd);
			}
			connected = true;
			return true;
		} catch (IOException e2) {
			connected = false;
			Log.e(TAG, "Connection failed", e2);
			return false;
		}
	}
	
	/**
	 * Requires init, since receiver is null until then.
	 */
	public void stopDiscovery() {
		receiver.stopScan();
	}
}
