/*
 * Static helpers around the default BluetoothAdapter: on a device with no adapter they return
 * false or null, or do nothing. Bond, pairing-input and PIN calls are looked up by name through
 * reflection; any failure is logged and returns false. wasAdapterEnabled links
 * rememberAdapterState and restoreAdapterState, so the adapter can be switched back to its state
 * from before registration.
 */
package com.fentavel.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class BluetoothUtils {
	
	private static final String TAG = "BTUtils";
	
	/**
	 * Static, so one saved state serves every receiver; it stays false until rememberAdapterState
	 * runs.
	 */
	private static boolean wasAdapterEnabled = false;

	/**
	 * Same reflective pattern as createBond, removeBond and setPin: look up by name, invoke, and
	 * return false on any exception.
	 */
	public static boolean cancelBond(BluetoothDevice device) {
		try {
			Method m = BluetoothDevice.class.getMethod("cancelBondProcess");
			return (Boolean) m.invoke(device);
		} catch (Exception e) {
			Log.e(TAG, "CancelBondProcess failed!", e);
		}
		return false;
	}

	public static boolean cancelDiscovery() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return (adapter != null && adapter.cancelDiscovery());
	}

	public static boolean cancelPairingInput(BluetoothDevice device) {
		try {
			Method m = BluetoothDevice.class.getMethod("cancelPairingUserInput");
			return (Boolean) m.invoke(device);
		} catch (Exception e) {
			Log.e(TAG, "CancelPairingUserInput failed!", e);
		}
		return false;
	}

	/**
	 * true means a bond was started, not completed; completion is announced by
	 * ACTION_BOND_STATE_CHANGED.
	 */
	public static boolean createBond(BluetoothDevice device) {
		try {
			Method m = BluetoothDevice.class.getMethod("createBond");
			return (Boolean) m.invoke(device);
		} catch (Exception e) {
			Log.e(TAG, "CreateBond failed!", e);
		}
		return false;
	}
	
	/**
	 * Returns null for a malformed address, for no adapter, or when a needed bond can't be
	 * started; otherwise it returns the device, which may still be pairing.
	 */
	public static BluetoothDevice getDeviceByAddress(String address, String pin) {
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.d(TAG, "Bluetooth address is invalid!");
			return null;
		}
		
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) return null;
		// BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)返回指定地址的device对象
		BluetoothDevice bd = adapter.getRemoteDevice(address);
		if (pairDevice(bd, pin)) return bd;
		return null;
	}

	public static boolean isAdapterEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) return false;
		return adapter.isEnabled();
	}

	public static boolean isDiscovering() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return (adapter != null && adapter.isDiscovering());
	}

	/**
	 * Returns true without action for a device already bonding or bonded. setPin's result doesn't
	 * affect the return value.
	 */
	public static boolean pairDevice(BluetoothDevice bd, String pin) {
		if (bd.getBondState() == BluetoothDevice.BOND_NONE) {
			try {
				Log.d(TAG, "Try to bond");
				// The bond is started first, since the PIN can be set only during pairing.
				boolean bonding = createBond(bd);
				if (bonding) setPin(bd, pin);
				return bonding;
			} catch (Exception e) {
				Log.e(TAG, "Pair failed!", e);
				return false;
			}
		}
		return true;
	}

	public static void rememberAdapterState() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		wasAdapterEnabled = adapter != null ? adapter.isEnabled() : false;
	}

	public static boolean removeBond(BluetoothDevice device) {
		try {
			Method m = BluetoothDevice.class.getMethod("removeBond");
			return (Boolean) m.invoke(device);
		} catch (Exception e) {
			Log.e(TAG, "RemoveBond failed!", e);
		}
		return false;
	}

	/**
	 * Changes the adapter only when states differ: for example, off before register, which enabled
	 * it, means it is turned off again here.
	 */
	public static void restoreAdapterState() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			if (wasAdapterEnabled && !adapter.isEnabled()) {
				adapter.enable();
			} else if (!wasAdapterEnabled && adapter.isEnabled()) {
				adapter.disable();
			}
		}
	}

	public static boolean setPin(BluetoothDevice device, String pin) {
		try {
			Method m = BluetoothDevice.class.getMethod("setPin", byte[].class);
			// getBytes uses the platform default charset.
			return (Boolean) m.invoke(device, pin.getBytes());
		} catch (Exception e) {
			Log.e(TAG, "SetPin failed!", e);
		}
		return false;
	}
	
	/**
	 * 开启蓝牙适配器
	 */
	public static boolean enableAdapter() {
		// A false result can mean no adapter, already enabled, or refused, so it doesn't show that
		// the adapter is off.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && !adapter.isEnabled()) {
			return adapter.enable();
		} else {
			return false;
		}
	}

	/**
	 * 禁用蓝牙适配器
	 */
	public static boolean disableAdapter() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.isEnabled()) {
			return adapter.disable();
		} else {
			return false;
		}
	}


	/**
	 * 扫描蓝牙设备
	 */
	public static boolean startDiscovery(){
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return (adapter != null && adapter.startDiscovery());
	}
	/**
	 * Copies the bonded set into a new list; returns null, not an empty list, when there is no
	 * adapter.
	 */
	public static List<BluetoothDevice> getBondedDevices() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) return null;
		Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
		return new ArrayList<BluetoothDevice>(pairedDevices);
	}

}
