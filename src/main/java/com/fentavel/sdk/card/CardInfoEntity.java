/*
 * A plain mutable holder that a card search hands to onCardInfo. Fields stay null or 0 until they
 * are set. The array setters keep the caller's array by reference without copying it, so later
 * changes to that array show through the getters.
 */
package com.fentavel.sdk.card;

/**
 * A found card: its slot and, for an RF card, its type, UID and ATS.
 */
public class CardInfoEntity {

    private CardReaderTypeEnum cardExistslot;
    private byte rfCardType;
    private byte[] atr;
    private byte[] rFuid;

    public CardReaderTypeEnum getCardExistslot() {
        return cardExistslot;
    }

    public void setCardExistslot(CardReaderTypeEnum cardExistslot) {
        this.cardExistslot = cardExistslot;
    }

    public byte getRfCardType() {
        return rfCardType;
    }

    public void setRfCardType(byte rfCardType) {
        this.rfCardType = rfCardType;
    }

    public byte[] getAtr() {
        return atr;
    }

    public void setAtr(byte[] atr) {
        this.atr = atr;
    }

    public byte[] getRFuid() {
        return rFuid;
    }

    public void setRFuid(byte[] rFuid) {
        this.rFuid = rFuid;
    }
}
