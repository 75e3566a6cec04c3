/*
 * Forwards to the driver's RF calls and returns their statuses unchanged. It is a singleton bound
 * to the driver passed by the first getInstance call; later arguments are ignored.
 */
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

/**
 * The contactless (RF) reader, through the driver. Statuses: 0 found, -1303 no card, -1304 error
 * (such as two cards in the field).
 */
public class RfCard {

    private static RfCard instance;
    private final SmartPosJni smartPosJni;

    private RfCard(SmartPosJni smartPosJni) {
        this.smartPosJni = smartPosJni;
    }

    public static synchronized RfCard getInstance(SmartPosJni smartPosJni) {
        if (instance == null) {
            instance = new RfCard(smartPosJni);
        }
        return instance;
    }

    public int setRfEnabled(boolean enabled) {
        return smartPosJni.rfSetEnabled(enabled);
    }

    /**
     * Fills cardType[0], the UID and ATS and their lengths for the card found.
     */
    public int detectRfCard(byte type, byte[] cardType, byte[] lenUid, byte[] uid, byte[] lenAts, byte[] ats) {
        // The caller allocates all five arrays and they go straight to the driver, which writes
        // its results into them; nothing is copied or checked here.
        return smartPosJni.rfDetect(type, cardType, lenUid, uid, lenAts, ats);
    }

    public int rfCardPowerDown() {
        return smartPosJni.rfPowerDown();
    }
}
