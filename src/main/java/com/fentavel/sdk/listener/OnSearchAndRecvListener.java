/*
 * Given to searchCardAndRecv; port bytes can arrive before the card is reported.
 */
package com.fentavel.sdk.listener;

/**
 * A card search's reports, and the bytes that the external serial port received meanwhile.
 */
public interface OnSearchAndRecvListener extends OnSearchCardListener {

    void onExternalPortRcv(int len, byte[] data);
}
