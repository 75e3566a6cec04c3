/*
 * Passed to onEmvStatus: an OK and an ERR for each of the two flows.
 */
package com.fentavel.sdk.bluetooth.emv;

/**
 * The outcome of the reader's PBOC (contact) or QPBOC (contactless) EMV flow.
 */
public enum EmvStatusEnum {
	PBOC_OK,
	PBOC_ERR,
	QPBOC_OK,
	QPBOC_ERR
}
