/*
 * Each method makes one driver call for a slot and returns its status unchanged. The per-slot
 * methods fix the slot themselves, while getIcCardStatus and icCardPowerDown take it as a
 * CardSlotNoEnum. There is one instance per process, bound to the driver passed by the first
 * getInstance call.
 */
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

/**
 * The contact card slots (user card and PSAM1 to PSAM3), through the driver. Statuses: 0 found,
 * -1203 no card.
 */
public class ICCard {

    /**
     * Not volatile: it is only read and written inside the synchronized getInstance, and that is
     * what makes it visible across threads.
     */
    private static ICCard instance;
    private final SmartPosJni smartPosJni;

    private ICCard(SmartPosJni smartPosJni) {
        this.smartPosJni = smartPosJni;
    }

    /**
     * Later calls return the first instance and ignore their smartPosJni argument.
     */
    public static synchronized ICCard getInstance(SmartPosJni smartPosJni) {
        if (instance == null) {
            instance = new ICCard(smartPosJni);
        }
        return instance;
    }

    public int setIcEnabled(boolean enabled) {
        return smartPosJni.iccSetEnabled(CardSlotNoEnum.SDK_ICC_USERCARD.ordinal(), enabled);
    }

    public int setPsam1Enabled(boolean enabled) {
        return smartPosJni.iccSetEnabled(CardSlotNoEnum.SDK_ICC_SAM1.ordinal(), enabled);
    }

    public int setPsam2Enabled(boolean enabled) {
        return smartPosJni.iccSetEnabled(CardSlotNoEnum.SDK_ICC_SAM2.ordinal(), enabled);
    }

    public int setPsam3Enabled(boolean enabled) {
        return smartPosJni.iccSetEnabled(CardSlotNoEnum.SDK_ICC_SAM3.ordinal(), enabled);
    }

    public int detectIcCard() {
        return smartPosJni.iccDetect(CardSlotNoEnum.SDK_ICC_USERCARD.ordinal());
    }

    public int detectPsam1() {
        return smartPosJni.iccDetect(CardSlotNoEnum.SDK_ICC_SAM1.ordinal());
    }

    public int detectPsam2() {
        return smartPosJni.iccDetect(CardSlotNoEnum.SDK_ICC_SAM2.ordinal());
    }

    public int detectPsam3() {
        return smartPosJni.iccDetect(CardSlotNoEnum.SDK_ICC_SAM3.ordinal());
    }

    /**
     * The slot number sent is the ordinal, so SDK_ICC_SAM2 sends 2. A null slot throws
     * NullPointerException before the driver is reached.
     */
    public int getIcCardStatus(CardSlotNoEnum slot) {
        return smartPosJni.iccGetStatus(slot.ordinal());
    }

    public int icCardPowerDown(CardSlotNoEnum slot) {
        return smartPosJni.iccPowerDown(slot.ordinal());
    }
}
