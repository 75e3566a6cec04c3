/*
 * Set as the static BluetoothManager.emvListener, as the tests do; each reader event code leads to
 * one of these calls.
 */
package com.fentavel.sdk.bluetooth.emv;

/**
 * The reader's events, called on the main thread.
 */
public interface OnBluetoothEmvListener {

	void onCardDetect(CardDetectedEnum cardDetected);

	void onEmvStatus(EmvStatusEnum emvStatus);

	void onKeyEnter();

	void onKeyCancel();

	void onEnterPasswordTimeout();

	void onEmvTimeout();
}
