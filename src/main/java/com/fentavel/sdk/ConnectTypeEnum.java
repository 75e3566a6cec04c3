/*
 * Sys.getConnectType picks one of these from the state of the Bluetooth link.
 */
package com.fentavel.sdk;

/**
 * How the card reader is reached: the terminal's own reader over SPI, or a reader over Bluetooth.
 */
public enum ConnectTypeEnum {
    SPI,
    BLUETOOTH
}
