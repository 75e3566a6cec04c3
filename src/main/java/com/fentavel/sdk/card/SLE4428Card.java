/*
 * Only a per-process singleton holding the driver; it exposes no card calls.
 */
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

/**
 * The handle for the SLE4428 memory card, bound to the driver.
 */
public class SLE4428Card {

    private static SLE4428Card instance;
    private final SmartPosJni smartPosJni;

    private SLE4428Card(SmartPosJni smartPosJni) {
        this.smartPosJni = smartPosJni;
    }

    /**
     * Synchronized, so two first calls made at the same time still build only one instance. Later
     * smartPosJni arguments are ignored.
     */
    public static synchronized SLE4428Card getInstance(SmartPosJni smartPosJni) {
        if (instance == null) {
            instance = new SLE4428Card(smartPosJni);
        }
        return instance;
    }
}
