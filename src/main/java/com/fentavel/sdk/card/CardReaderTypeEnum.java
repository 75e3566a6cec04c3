/*
 * The MAG, IC and RF combinations ask a single search to poll every slot they name.
 */
package com.fentavel.sdk.card;

/**
 * Which slots a card search polls, and in which slot a card was found.
 */
public enum CardReaderTypeEnum {
    MAG_CARD,
    IC_CARD,
    RF_CARD,
    MAG_IC_CARD,
    MAG_RF_CARD,
    IC_RF_CARD,
    MAG_IC_RF_CARD,
    PSIM1,
    PSIM2,
    PSIM3
}
