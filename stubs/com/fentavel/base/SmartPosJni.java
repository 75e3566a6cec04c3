/*
 * Every method is synchronized on the one instance, so a search thread polling the model and a
 * test thread inserting cards or reading state through it never interleave inside a call.
 */
package com.fentavel.base;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the terminal's native driver, which cannot be had here: a plain model of the
 * hardware behind it, with no native code. It keeps what the hardware would: a card or none in
 * each contact slot (0 user card, 1 to 3 PSAM1 to PSAM3) with each slot's enable and power; the RF
 * field (the cards in it, two at once being an error) and its power; the magnetic reader (open or
 * closed, a swiped card's data); the external serial port (open or closed, bytes waiting); and the
 * printer (what it printed). The calls under "the world" play what a person or a cable does: put a
 * card in a slot or the field, swipe a card, send bytes to the port.
 * Statuses: 0 found or done, -1203 no IC card, -1303 no RF card, -1304 RF error, NO_MAG_CARD,
 * SLOT_DISABLED for a slot or port that is disabled or closed; nothing detects on a disabled slot.
 */
public class SmartPosJni {

    public static final int OK = 0;
    public static final int NO_IC_CARD = -1203;
    public static final int NO_RF_CARD = -1303;
    public static final int RF_ERROR = -1304;
    public static final int SLOT_DISABLED = -1;
    public static final int NO_MAG_CARD = -2;

    private static final int SLOTS = 4;

    private final boolean[] iccPresent = new boolean[SLOTS];
    private final boolean[] iccEnabled = new boolean[SLOTS];
    private final boolean[] iccPowered = new boolean[SLOTS];

    private final List<RfTag> rfField = new ArrayList<>();
    private boolean rfEnabled;
    private boolean rfPowered;

    private boolean magEnabled;
    private boolean magOpen;
    private byte[] magData;

    private boolean portOpen;
    private final ByteArrayOutputStream portReceived = new ByteArrayOutputStream();

    private final List<Printout> printed = new ArrayList<>();

    /** A contactless card in the field. */
    private static final class RfTag {
        final byte cardType;
        final byte[] uid;
        final byte[] ats;

        RfTag(byte cardType, byte[] uid, byte[] ats) {
            this.cardType = cardType;
            this.uid = uid.clone();
            this.ats = ats.clone();
        }
    }

    /** One image the printer printed, as ARGB pixels row by row. */
    public static final class Printout {
        public final int width;
        public final int height;
        public final int[] pixels;

        Printout(int width, int height, int[] pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels.clone();
        }
    }

    // ---- contact slots ----

    public synchronized int iccSetEnabled(int slot, boolean enabled) {
        iccEnabled[slot] = enabled;
        if (!enabled) iccPowered[slot] = false;
        return OK;
    }

    /** Looks for a card in the slot and powers it up when found. */
    public synchronized int iccDetect(int slot) {
        int status = iccGetStatus(slot);
        if (status == OK) iccPowered[slot] = true;
        return status;
    }

    /** Whether a card sits in the slot, without powering it. */
    public synchronized int iccGetStatus(int slot) {
        if (!iccEnabled[slot]) return SLOT_DISABLED;
        return iccPresent[slot] ? OK : NO_IC_CARD;
    }

    public synchronized int iccPowerDown(int slot) {
        iccPowered[slot] = false;
        return OK;
    }

    // ---- RF field ----

    public synchronized int rfSetEnabled(boolean enabled) {
        rfEnabled = enabled;
        if (!enabled) rfPowered = false;
        return OK;
    }

    /**
     * Polls the field: one card gives its type, UID and ATS with their lengths and powers it;
     * none gives NO_RF_CARD; more than one collide and give RF_ERROR. The search type is the
     * caller's polling mode and changes nothing here.
     */
    public synchronized int rfDetect(byte searchType, byte[] cardType, byte[] lenUid, byte[] uid, byte[] lenAts, byte[] ats) {
        if (!rfEnabled) return SLOT_DISABLED;
        if (rfField.isEmpty()) return NO_RF_CARD;
        if (rfField.size() > 1) return RF_ERROR;
        RfTag tag = rfField.get(0);
        cardType[0] = tag.cardType;
        lenUid[0] = (byte) tag.uid.length;
        System.arraycopy(tag.uid, 0, uid, 0, tag.uid.length);
        lenAts[0] = (byte) tag.ats.length;
        System.arraycopy(tag.ats, 0, ats, 0, tag.ats.length);
        rfPowered = true;
        return OK;
    }

    public synchronized int rfPowerDown() {
        rfPowered = false;
        return OK;
    }

    // ---- magnetic reader ----

    public synchronized int magSetEnabled(boolean enabled) {
        magEnabled = enabled;
        return OK;
    }

    public synchronized int magOpen() {
        magOpen = true;
        return OK;
    }

    public synchronized int magClose() {
        magOpen = false;
        return OK;
    }

    public synchronized int magClearData() {
        magData = null;
        return OK;
    }

    /** 0 when the reader is enabled and open and a swiped card's data waits. */
    public synchronized int magDetect() {
        if (!magEnabled || !magOpen) return SLOT_DISABLED;
        return magData != null ? OK : NO_MAG_CARD;
    }

    // ---- external serial port ----

    /** open 1 opens the port (its buffer empty), 0 closes it. */
    public synchronized int externalPortSet(byte open, int baudRate, byte[] param) {
        portOpen = open == 1;
        portReceived.reset();
        return OK;
    }

    /** Moves the waiting bytes, as many as fit, into out and their count into len[0]. */
    public synchronized int externalPortRcv(int[] len, byte[] out) {
        if (!portOpen) return SLOT_DISABLED;
        byte[] waiting = portReceived.toByteArray();
        int n = Math.min(waiting.length, out.length);
        System.arraycopy(waiting, 0, out, 0, n);
        portReceived.reset();
        portReceived.write(waiting, n, waiting.length - n);
        len[0] = n;
        return OK;
    }

    // ---- printer ----

    public synchronized int printBitmap(int width, int height, int[] pixels) {
        printed.add(new Printout(width, height, pixels));
        return OK;
    }

    // ---- the world: cards, swipes and cables ----

    public synchronized void insertIcCard(int slot) {
        iccPresent[slot] = true;
    }

    public synchronized void removeIcCard(int slot) {
        iccPresent[slot] = false;
        iccPowered[slot] = false;
    }

    public synchronized void putRfCard(byte cardType, byte[] uid, byte[] ats) {
        rfField.add(new RfTag(cardType, uid, ats));
    }

    public synchronized void clearRfField() {
        rfField.clear();
        rfPowered = false;
    }

    /** A card swiped through the reader; only an open reader keeps its data. */
    public synchronized void swipeMagCard(byte[] trackData) {
        if (magOpen) magData = trackData.clone();
    }

    /** Bytes that arrive on the port's cable; a closed port loses them. */
    public synchronized void sendToExternalPort(byte[] bytes) {
        if (portOpen) portReceived.write(bytes, 0, bytes.length);
    }

    // ---- what the hardware shows ----

    public synchronized boolean isIccPowered(int slot) {
        return iccPowered[slot];
    }

    public synchronized boolean isRfPowered() {
        return rfPowered;
    }

    public synchronized boolean isMagOpen() {
        return magOpen;
    }

    public synchronized boolean isExternalPortOpen() {
        return portOpen;
    }

    public synchronized List<Printout> printed() {
        return new ArrayList<>(printed);
    }
}
