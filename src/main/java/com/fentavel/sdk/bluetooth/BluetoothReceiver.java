/*
 * Listens for system Bluetooth broadcasts while discovering and pairing card readers, and hands a
 * reader that is ready for a connection to BluetoothListener.startedConnect. When discovery finds
 * a reader, an unbonded one gets a bond started and a bonded one goes straight to connecting. In
 * direct mode the receiver stops after starting a bond and waits for the BOND_BONDED broadcast,
 * which resumes the connection for readers and, when an address is set, only for that address.
 * register saves and enables the adapter state, and unregister restores it through BluetoothUtils.
 */
package com.fentavel.sdk.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.fentavel.sdk.util.LogUtils;

class BluetoothReceiver extends BroadcastReceiver {

	// 蓝牙设备上下文环境，从上层蓝牙控制方法返回回传。
	private Context context = null;
	// 目标蓝牙设备的MAC地址。
	private String address = null;
	private static final String TAG = "BTReceiver";
	private BluetoothListener listener;
	/**
	 * Keeps registerReceiver and rememberAdapterState to once per register/unregister cycle.
	 */
	private boolean registered = false;
	/**
	 * In direct mode, starting a bond ends handling; connecting waits for the BOND_BONDED
	 * broadcast.
	 */
	private boolean directMode;

	public BluetoothReceiver(Context context, BluetoothListener listener) {
		super();
		this.context = context;
		this.address = null;
		directMode = false;
		this.listener = listener;
	}

	/**
	 * Sets direct mode and limits BOND_BONDED connections to this address, compared ignoring case.
	 */
	public BluetoothReceiver(Context context, String address, BluetoothListener listener) {
		super();
		this.context = context;
		this.address = address;
		directMode = true;
		this.listener = listener;
	}

	/**
	 * Repeated calls still enable the adapter but don't register twice or overwrite the saved
	 * state.
	 */
	public void register() {
		// The adapter state is saved before the first enabling so unregister can restore it.
		if (!registered) BluetoothUtils.rememberAdapterState();
		// 初始化发现时的广播，并且注册
		BluetoothUtils.enableAdapter();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

		filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		if (!registered) {
			context.registerReceiver(this, filter);
			registered = true;
		}
	}

	/**
	 * Unlike the ACTION_FOUND branch, it doesn't check isReader or stop discovery. It connects
	 * only with a listener, and only when bonded or when a bond was started outside direct mode.
	 */
	public void handleDevice(BluetoothDevice device) {
		if (device.getBondState() == BluetoothDevice.BOND_NONE) {
			//没配对 配对成功后，广播会收到
			boolean createBondResult = BluetoothUtils.createBond(device);
			if (!createBondResult) {
				// Start pairing failed!
				LogUtils.d(TAG, "CreateBond failed!");
				return;
			}
			LogUtils.d(TAG, "CreateBond: " + device.getName() + " " + createBondResult);
			if (directMode || listener == null) {
				// Pairing initiated
				return;
			}
		} else if (device.getBondState() == BluetoothDevice.BOND_BONDED && listener != null) {
			// Already paired, we're ready to connect
		} else {
			// Nothing we can do here, keep looking...
			return;
		}

		listener.startedConnect(device);
	}

	public void setListener(BluetoothListener listener) {
		this.listener = listener;
	}

	public void setDirectMode(boolean directMode) {
		this.directMode = directMode;
	}

	/**
	 * registered is cleared before unregisterReceiver runs, so a failing call is not retried;
	 * exceptions are logged and swallowed.
	 */
	public void unregister() {
		try {
			if (registered) {
				registered = false;
				context.unregisterReceiver(this);
				BluetoothUtils.restoreAdapterState();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public boolean isDirectMode() {
		return directMode;
	}

	public void startScan() {
		BluetoothUtils.startDiscovery();
	}
	
	public void stopScan() {
		BluetoothUtils.cancelDiscovery();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// 获取广播的ACTION类型
		String action = intent.getAction();

		LogUtils.d(TAG, "onReceive action:  " + action);

		if (BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action)) {
			BluetoothDevice bd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// The RSSI extra is read as a short; it is stored for every device found, even when no
			// listener is set.
			BluetoothManager.Rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
			LogUtils.d(TAG, "Bluetooth device: " + bd.getName() + " state: " + bd.getBondState()+ "rssi:" + BluetoothManager.Rssi);

			if (listener == null) return;
			
			// Only devices the listener accepts as readers are bonded or connected.
			if(listener.isReader(bd)) {
				if (bd.getBondState() == BluetoothDevice.BOND_NONE) {
					//没配对 配对成功后，广播会收到
					boolean createBondResult = BluetoothUtils.createBond(bd);
					if (!createBondResult) {
						// Start pairing failed!
						LogUtils.d(TAG, "CreateBond failed!");
						return;
					}
					LogUtils.d(TAG, "CreateBond: " + bd.getName() + " " + createBondResult);
					if (directMode) {
						// Pairing initiated
						return;
					}
				} else if (bd.getBondState() == BluetoothDevice.BOND_BONDED) {
					// Already paired, we're ready to connect
				} else {
					// Nothing we can do here, keep looking...
					return;
				}

				// Stop discovery and start connecting
				BluetoothUtils.cancelDiscovery();
				listener.startedConnect(bd);
			}
		} else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equalsIgnoreCase(action)) {
			// Discovery is cancelled while pairing is in progress.
			if (BluetoothUtils.isDiscovering()) {
				// Stop discovery while pairing
				BluetoothUtils.cancelDiscovery();
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equalsIgnoreCase(action)) {
			LogUtils.d(TAG, "Started Discovery");
			
			if (listener != null) {
				listener.startedDiscovery();
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equalsIgnoreCase(action)) {
			LogUtils.d(TAG, "Finished Discovery");
			
			if (listener != null) {
				listener.finishedDiscovery();
			}
		}else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equalsIgnoreCase(action)) {
			BluetoothDevice bd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			LogUtils.d(TAG,bd.getName()+"  "+bd.getAddress());
			LogUtils.d(TAG,""+intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0));
			LogUtils.d(TAG,""+intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,0));
			// A missing extra yields -1 and falls to default, which returns.
			switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
				case BluetoothDevice.BOND_NONE:
					Log.d(TAG, "BOND_NONE 删除配对");
					if (listener != null) listener.disConnect();
					return;
				case BluetoothDevice.BOND_BONDING:
					Log.d(TAG, "BOND_BONDING 正在配对");
					return;
				case BluetoothDevice.BOND_BONDED:
					Log.d(TAG, "BOND_BONDED 配对成功");
					// Only a reader, and in direct mode only the target address, goes on to connect.
					if (listener == null || !listener.isReader(bd)
							|| (address != null && !address.equalsIgnoreCase(bd.getAddress()))) return;
					break;
				default:
					return;
			}

			// Reached only on a reader's BOND_BONDED, so a bond started during discovery or by
			// bondDevice resumes connection here.
			listener.startedConnect(bd);
		}
	}
}
