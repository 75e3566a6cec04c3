/*
 * Each method makes one driver call and returns its status unchanged. No open state is kept here,
 * so pairing magCardOpen with magCardClose is up to the caller. The single instance keeps the
 * driver from the first getInstance call, and later arguments are ignored.
 */
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

/**
 * The magnetic stripe reader, through the driver. detectMagCard gives 0 once a card was swiped.
 */
public class MagCard {

    private static MagCard instance;
    private final SmartPosJni smartPosJni;

    private MagCard(SmartPosJni smartPosJni) {
        this.smartPosJni = smartPosJni;
    }

    public static synchronized MagCard getInstance(SmartPosJni smartPosJni) {
        if (instance == null) {
            instance = new MagCard(smartPosJni);
        }
        return instance;
    }

    public int setMagEnabled(boolean enabled) {
        return smartPosJni.magSetEnabled(enabled);
    }

    public int magCardOpen() {
        return smartPosJni.magOpen();
    }

    public int magCardClose() {
        return smartPosJni.magClose();
    }

    public int magClearData() {
        return smartPosJni.magClearData();
    }

    public int detectMagCard() {
        return smartPosJni.magDetect();
    }
}
