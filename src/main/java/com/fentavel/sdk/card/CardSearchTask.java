/*
 * Runs one card search: it stores the IC, contactless and magnetic readers on the manager,
 * configures slots for the requested type, closes all slots and reopens the magnetic reader when
 * the type includes it, then polls with no pause between rounds. Each round probes the
 * contactless, contact, magnetic, PSAM1, PSAM2 and PSAM3 slots in that order and reports the first
 * card found through onCardInfo, or a timeout or contactless error through onError. The manager's
 * volatile searching flag, shared with cancelSearchCard, ends the loop, and a cancel stops the
 * search without any callback.
 */
package com.fentavel.sdk.card;

import com.fentavel.sdk.ConnectTypeEnum;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.listener.OnSearchCardListener;
import com.fentavel.sdk.util.LogUtils;

import java.util.Arrays;

class CardSearchTask implements Runnable {
    final CardReaderManager manager;
    final CardReaderTypeEnum readerType;
    final int timeout;
    final OnSearchCardListener listener;
    final byte rfSearchType;
    /**
     * Cancel count read when the search was asked for, compared in run so a cancel made while this
     * task is queued or in setup keeps the loop from starting.
     */
    final int cancels;

    CardSearchTask(CardReaderManager manager, CardReaderTypeEnum readerType, int timeout, OnSearchCardListener listener, byte rfSearchType){
        this.manager = manager;
        this.readerType = readerType;
        this.timeout = timeout;
        this.listener = listener;
        this.rfSearchType = rfSearchType;
        this.cancels = manager.cancels;
    }

    public void run() {
        /*寻卡开始时间*/
        long start = System.currentTimeMillis();
        // 设置寻卡类型
        manager.icCard = manager.getICCard();
        manager.rfCard = manager.getRFCard();
        manager.magCard = manager.getMAGCard();
        // The readers must be on the manager before configureSlots, which calls through those
        // fields.
        manager.configureSlots(readerType);
        // Every type closes all slots; only the magnetic types also clear stale track data and
        // reopen the magnetic reader afterwards, since closeCard shuts it.
        if (readerType == CardReaderTypeEnum.MAG_CARD || readerType == CardReaderTypeEnum.MAG_IC_CARD
                || readerType == CardReaderTypeEnum.MAG_RF_CARD || readerType == CardReaderTypeEnum.MAG_IC_RF_CARD){
            // 清除磁卡缓存
            manager.magCard.magClearData();
            LogUtils.debug("清除磁卡缓存");
            //关闭所有卡口
            manager.closeCard();
            //开磁条卡
            manager.magCard.magCardOpen();
            LogUtils.debug("打开磁条卡");
        }else {
            //关闭所有卡口
            manager.closeCard();
        }
        // Set only after setup, and only if no cancel came since the search was asked for.
        manager.searching = cancels == manager.cancels;
        /*循环寻卡*/
        while(manager.searching){
            // 当前时间
            long now = System.currentTimeMillis();
            // 寻卡超时
            if (timeout != 0 && now - start >= timeout) {
                // With timeout 5000 the first round where now - start reaches 5000 reports -1003
                // and returns; a timeout of 0 never expires.
                manager.searching = false;
                LogUtils.debug("寻卡超时");
                listener.onError(-1003);
                return;
            }

            // Output buffers are new each round so nothing from an earlier detect call ends up in
            // the entity.
            byte[] rfCardType = new byte[1];
            byte[] UID = new byte[300];
            byte[] Ats = new byte[300];
            byte[] lenUID = new byte[1];
            byte[] lenAts = new byte[1];
            // CPU卡、UID、Ats序列号

            final CardInfoEntity entity = new CardInfoEntity();

            LogUtils.debug("循环寻卡");
            // These checks between probes let a cancel that arrives during a detect call end the
            // task before the next probe, with no callback.
            if (!manager.searching) {
                return;
            }
            //非接
            int statusRf = manager.rfCard.detectRfCard(rfSearchType, rfCardType, lenUID, UID, lenAts, Ats);

            if(statusRf == 0){
                // Over a Bluetooth link a contactless hit is reported as an IC card instead when
                // the contact user slot already holds a card (status 0); -1203 only adds a no-card
                // notice and the contactless card is still reported.
                if (Sys.getConnectType() == ConnectTypeEnum.BLUETOOTH){
                    //判断ic卡口是否有卡了
                    int statusIC = manager.icCard.getIcCardStatus(CardSlotNoEnum.SDK_ICC_USERCARD);
                    if (statusIC == 0){
                        LogUtils.debug("ic卡寻卡成功");
                        manager.searching = false;
                        entity.setCardExistslot(CardReaderTypeEnum.IC_CARD);
                        listener.onCardInfo(entity);
                        return;
                    }else if (statusIC == -1203){
                        listener.onNoCard(CardReaderTypeEnum.IC_CARD, true);
                    }
                }
                LogUtils.debug("非接寻卡成功");
                manager.searching = false;
                entity.setRfCardType(rfCardType[0] );
                entity.setCardExistslot( CardReaderTypeEnum.RF_CARD );
                // Ats and UID are trimmed to the lengths the reader wrote into lenAts and lenUID.
                entity.setAtr( Arrays.copyOf(Ats, lenAts[0]) );
                entity.setRFuid( Arrays.copyOf(UID, lenUID[0]) );
            }else {
                // -1303 gives a no-card notice every round; -1304 clears the flag and is reported
                // as an error; other nonzero codes fall through to the contact probe.
                if (statusRf == -1303){
                    /*无卡提示*/
                    listener.onNoCard(CardReaderTypeEnum.RF_CARD, true);
                }else if (statusRf == -1304){
                    manager.searching = false;
                    listener.onError(statusRf);
                }
                // After -1304 the flag is already false, so this returns and no further probe
                // runs.
                if (!manager.searching) {
                    return;
                }
                //接触卡
                int statusIc = manager.icCard.detectIcCard();

                if(statusIc == 0){
                    LogUtils.debug("ic卡寻卡成功");
                    manager.searching = false;
                    entity.setCardExistslot( CardReaderTypeEnum.IC_CARD );

                }else {
                    if (statusIc == -1203){
                        /*无卡提示*/
                        listener.onNoCard(CardReaderTypeEnum.IC_CARD, true);
                    }
                    if (!manager.searching) {
                        return;
                    }
                    //磁条卡
                    if (manager.magCard.detectMagCard() == 0){
                        LogUtils.debug("磁卡寻卡成功");
                        manager.searching = false;
                        entity.setCardExistslot( CardReaderTypeEnum.MAG_CARD );
                    }else {
                        if (!manager.searching) {
                            return;
                        }
                        //psam1卡
                        if (manager.icCard.detectPsam1() == 0){
                            LogUtils.debug("Psim1寻卡成功");
                            manager.searching = false;
                            entity.setCardExistslot( CardReaderTypeEnum.PSIM1 );
                        }else {
                            if (!manager.searching) {
                                return;
                            }
                            //psam2卡
                            if (manager.icCard.detectPsam2() == 0){
                                LogUtils.debug("Psim2寻卡成功");
                                manager.searching = false;
                                entity.setCardExistslot( CardReaderTypeEnum.PSIM2 );
                            }else {
                                if (!manager.searching) {
                                    return;
                                }
                                //psam3卡
                                if (manager.icCard.detectPsam3() == 0){
                                    LogUtils.debug("Psim3寻卡成功");
                                    manager.searching = false;
                                    entity.setCardExistslot( CardReaderTypeEnum.PSIM3 );
                                }else {
                                    // No slot held a card: the next round starts at once, so the
                                    // pace of polling depends only on how long the detect calls
                                    // take.
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
            // Reached only after a probe succeeded: exactly one card result, then the loop ends.
            listener.onCardInfo(entity);
            break;
        }
    }
}
