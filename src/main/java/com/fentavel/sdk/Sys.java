/*
 * A thin front over the shared driver: each instance method makes one SmartPosJni call and returns
 * its status unchanged. getConnectType asks the Bluetooth manager instead and needs no driver. The
 * constructor is package-private, so DriverManager builds the instance and passes in the driver it
 * holds.
 */
package com.fentavel.sdk;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.bluetooth.BluetoothManager;

/**
 * The terminal's system device: how the reader is connected, and its external serial port.
 */
public class Sys {

    private final SmartPosJni smartPosJni;

    Sys(SmartPosJni smartPosJni) {
        this.smartPosJni = smartPosJni;
    }

    /**
     * BLUETOOTH while the Bluetooth reader link is up, else SPI (the terminal's own reader).
     */
    public static ConnectTypeEnum getConnectType() {
        return BluetoothManager.getInstance().isConnected() ? ConnectTypeEnum.BLUETOOTH : ConnectTypeEnum.SPI;
    }

    /**
     * Opens (1) or closes (0) the external serial port. 0 on success.
     */
    public int setExternalPort(byte open, int baudRate, byte[] param) {
        return smartPosJni.externalPortSet(open, baudRate, param);
    }

    /**
     * Reads what the port received into out, its count into len[0]. 0 on success.
     */
    public int externalPortRcv(int[] len, byte[] out) {
        return smartPosJni.externalPortRcv(len, out);
    }
}
