package com.fentavel.sdk.bluetooth.emv;

/**
 * The reader's events for a BLE pay app: its cancel-search event also cancels the terminal's card
 * search and resets the reader.
 */
public interface OnBlePayEmvListener extends OnBluetoothEmvListener {
}
