/*
 * Only a per-process singleton holding the driver; it exposes no card calls.
 */
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

/**
 * The handle for the SLE4442 memory card, bound to the driver.
 */
public class SLE4442Card {

    private static SLE4442Card instance;
    private final SmartPosJni smartPosJni;

    private SLE4442Card(SmartPosJni smartPosJni) {
        this.smartPosJni = smartPosJni;
    }

    /**
     * Synchronized, so two first calls made at the same time still build only one instance. Later
     * smartPosJni arguments are ignored.
     */
    public static synchronized SLE4442Card getInstance(SmartPosJni smartPosJni) {
        if (instance == null) {
            instance = new SLE4442Card(smartPosJni);
        }
        return instance;
    }
}
