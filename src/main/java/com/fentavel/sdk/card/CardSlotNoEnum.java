/*
 * ICCard passes ordinal() to the driver, so reordering these constants changes which slot each one
 * addresses.
 */
package com.fentavel.sdk.card;

/**
 * The contact card slots, numbered by the driver in this order from 0.
 */
public enum CardSlotNoEnum {
    SDK_ICC_USERCARD,
    SDK_ICC_SAM1,
    SDK_ICC_SAM2,
    SDK_ICC_SAM3
}
