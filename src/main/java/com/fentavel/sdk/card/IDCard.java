/*
 * Only a per-process singleton holding the driver; it exposes no reader calls.
 */
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

/**
 * The handle for the identity card reader, bound to the driver.
 */
public class IDCard {

    private static IDCard instance;
    private final SmartPosJni smartPosJni;

    private IDCard(SmartPosJni smartPosJni) {
        this.smartPosJni = smartPosJni;
    }

    /**
     * The driver from the first call is kept, and later arguments are ignored.
     */
    public static synchronized IDCard getInstance(SmartPosJni smartPosJni) {
        if (instance == null) {
            instance = new IDCard(smartPosJni);
        }
        return instance;
    }
}
