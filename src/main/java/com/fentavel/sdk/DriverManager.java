/*
 * Holds the one driver object for the process and hands it to Sys and to the card reader manager,
 * so every device call goes through the same SmartPosJni. getInstance builds the single instance
 * lazily, using double-checked locking on the volatile field. The executor runs submitted tasks
 * one at a time, in the order they were submitted.
 */
package com.fentavel.sdk;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.card.CardReaderManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry to the terminal: one per process, holding the native driver and the single-thread
 * executor on which card searches and the reader reset run.
 */
public class DriverManager {

    private static volatile DriverManager instance;

    private final SmartPosJni smartPosJni = new SmartPosJni();
    private final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Field initializers run from top to bottom, so smartPosJni is already set here; if this line
     * moved above it, Sys would get a null driver.
     */
    private final Sys sys = new Sys(smartPosJni);

    private DriverManager() {
    }

    public static DriverManager getInstance() {
        if (instance == null) {
            synchronized (DriverManager.class) {
                if (instance == null) {
                    instance = new DriverManager();
                }
            }
        }
        return instance;
    }

    public ExecutorService getSingleThreadExecutor() {
        return singleThreadExecutor;
    }

    public CardReaderManager getCardReadManager() {
        return CardReaderManager.getInstance(smartPosJni);
    }

    public Sys getBaseSysDevice() {
        return sys;
    }

    public SmartPosJni getSmartPosJni() {
        return smartPosJni;
    }
}
