/*
 * Passed to onCardDetect; there is one constant for each kind of card event the reader reports.
 */
package com.fentavel.sdk.bluetooth.emv;

/**
 * How the reader saw a card: inserted, removed, swiped, or held to the contactless field.
 */
public enum CardDetectedEnum {
	INSERTED,
	REMOVED,
	SWIPED,
	CONTACTLESS_FR
}
