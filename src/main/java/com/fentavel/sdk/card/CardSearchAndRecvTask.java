/*
 * Runs one card search while also relaying data from an external serial port. It stores the IC,
 * contactless and magnetic readers on the manager, configures their slots, opens the port, then
 * every 100 ms probes the contactless, contact, magnetic, PSAM1 and PSAM2 slots in that order.
 * Port data is forwarded only in rounds where no card is found. The manager's volatile searching
 * flag, shared with cancelSearchCard, runs the loop, so a cancel, a timeout or a found card ends
 * it, and the port is closed once the loop ends.
 */
package com.fentavel.sdk.card;

import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.listener.OnSearchAndRecvListener;
import com.fentavel.sdk.util.LogUtils;

import java.util.Arrays;

class CardSearchAndRecvTask implements Runnable {
    final CardReaderManager manager;
    final CardReaderTypeEnum readerType;
    final int timeout;
    final OnSearchAndRecvListener listener;
    final byte rfSearchType;
    /**
     * Cancel count read when the search was asked for; run compares it with the manager's count,
     * so a cancel that comes while this task waits in the queue or sets up stops it before the
     * first round.
     */
    final int cancels;

    CardSearchAndRecvTask(CardReaderManager manager, CardReaderTypeEnum readerType, int timeout, OnSearchAndRecvListener listener, byte rfSearchType){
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
        // The three readers must be stored on the manager first, because configureSlots calls
        // through those fields to enable only the slots the reader type asks for.
        manager.configureSlots(readerType);
        // Only the four magnetic types clear stale track data and close every slot before the
        // magnetic reader is opened; other types skip both steps here.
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
        }

        final Sys sys = DriverManager.getInstance().getBaseSysDevice();

        int[] lenInt = new int[1];
        byte[] rcvOut = new byte[2048];

        // The result is only logged; the search goes on even if the port did not open.
        if (sys.setExternalPort((byte) 1/*打开外部串口*/ , 0, new byte[5]) == 0){
            LogUtils.debug("ExternalPort打开成功");
        }

        // Armed only after the port is open; if the count changed, the loop never runs and no
        // listener callback follows, but the port is still closed below.
        manager.searching = cancels == manager.cancels;
        /*循环寻卡*/
        while(manager.searching){
            try {
                // Each round waits 100 ms first; an interrupt is printed and the round goes on.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 当前时间
            long now = System.currentTimeMillis();
            // 寻卡超时
            if (timeout != 0 && now - start >= timeout) {
                // With timeout 3000 and rounds about 100 ms apart, roughly the thirtieth round
                // finds now - start >= 3000 and reports -1003; a timeout of 0 never expires.
                // break, not return, so the port is still closed below.
                manager.searching = false;
                LogUtils.debug("寻卡超时");
                listener.onError(-1003);
                break;
            }

            byte[] rfCardType = new byte[1];
            byte[] UID = new byte[300];
            byte[] Ats = new byte[300];
            byte[] lenUID = new byte[1];
            byte[] lenAts = new byte[1];
            // CPU卡、UID、Ats序列号

            final CardInfoEntity entity = new CardInfoEntity();

            LogUtils.debug("循环寻卡");
            //非接
            int statusRf = manager.rfCard.detectRfCard(rfSearchType, rfCardType, lenUID, UID, lenAts, Ats);

            if(statusRf == 0){
                LogUtils.debug("非接寻卡成功");
                manager.searching = false;
                entity.setRfCardType(rfCardType[0] );
                entity.setCardExistslot( CardReaderTypeEnum.RF_CARD );
                // Ats and UID are trimmed to the lengths the reader wrote into lenAts and lenUID.
                entity.setAtr( Arrays.copyOf(Ats, lenAts[0]) );
                entity.setRFuid( Arrays.copyOf(UID, lenUID[0]) );
            }else {
                // -1303 gives a no-card notice every round; -1304 clears the flag and is reported
                // as an error; other nonzero codes fall silently through to the next probe.
                if (statusRf == -1303){
                    /*无卡提示*/
                    listener.onNoCard(CardReaderTypeEnum.RF_CARD, true);
                }else if (statusRf == -1304){
                    manager.searching = false;
                    listener.onError(statusRf);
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
                    //磁条卡
                    if (manager.magCard.detectMagCard() == 0){
                        LogUtils.debug("磁卡寻卡成功");
                        manager.searching = false;
                        entity.setCardExistslot( CardReaderTypeEnum.MAG_CARD );
                    }else {
                        if (manager.icCard.detectPsam1() == 0){
                            LogUtils.debug("Psim1寻卡成功");
                            manager.searching = false;
                            entity.setCardExistslot( CardReaderTypeEnum.PSIM1 );
                        }else {
                            if (manager.icCard.detectPsam2() == 0){
                                LogUtils.debug("Psim2寻卡成功");
                                manager.searching = false;
                                entity.setCardExistslot( CardReaderTypeEnum.PSIM2 );
                            }else {
                                //接收外部数据
                                if (sys.externalPortRcv(lenInt,rcvOut) == 0){
                                    // The same 2048-byte buffer is passed every time, so only its
                                    // first lenInt[0] bytes belong to this read.
                                    if (lenInt[0] > 0){
                                        listener.onExternalPortRcv(lenInt[0], rcvOut);
                                        LogUtils.debug("ExternalPort接收成功");
                                    }
                                }
                                // No slot held a card, so the round ends without a card result and
                                // the loop re-checks the flag.
                                continue;
                            }
                        }
                    }
                }
            }
            // Reached only after a probe succeeded: exactly one card result, then the loop ends.
            listener.onCardInfo(entity);
            break;
        }

        // Runs after every loop exit, including cancel and timeout, so the port opened above is
        // closed.
        if (sys.setExternalPort((byte) 0/*关闭外部串口*/ , 0, new byte[5]) == 0){
            LogUtils.debug("ExternalPort关闭成功");
        }
    }
}
