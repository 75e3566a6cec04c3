/*
 * onNoCard can come while polling finds nothing. The tests see onError(-1003) when an IC search
 * finds no card within its time limit.
 */
package com.fentavel.sdk.listener;

import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderTypeEnum;

/**
 * What a card search reports, on the search's thread.
 */
public interface OnSearchCardListener {

    void onCardInfo(CardInfoEntity cardInfoEntity);

    void onNoCard(CardReaderTypeEnum cardReaderType, boolean noCard);

    void onError(int error);
}
