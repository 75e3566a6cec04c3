/*
 * Keeps no state: it looks up the card manager through DriverManager only when it runs, on
 * whatever thread runs it.
 */
package com.fentavel.sdk.bluetooth;

import com.fentavel.sdk.DriverManager;

/**
 * Queued after the reader's cancel-search event: resets the terminal's reader by closing its card
 * slots.
 */
class ReaderResetTask implements Runnable {

	@Override
	public void run() {
		DriverManager.getInstance().getCardReadManager().closeCard();
	}
}
