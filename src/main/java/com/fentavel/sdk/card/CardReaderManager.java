package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.ConnectTypeEnum;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.listener.OnSearchAndRecvListener;
import com.fentavel.sdk.listener.OnSearchCardListener;
import com.fentavel.sdk.util.LogUtils;

import java.util.concurrent.ExecutorService;

/**
 * Single shared card-reader manager. Searches are handed to the executor from DriverManager and
 * report only through their listener.
 */
public class CardReaderManager {

    private static SmartPosJni smartPosJni;
    private static CardReaderManager instance = null;
    /**
     * Stop flag for the search loop. After its setup a task sets it true, or false if a cancel came
     * since the search was asked for; the task clears it when it finishes, and cancelSearchCard
     * clears it.
     */
    volatile boolean searching = true;
    /** Counts cancelSearchCard calls, so a search queued or in setup at a cancel does not run. */
    volatile int cancels;
    /**
     * These stay null until a search task runs. closeCard skips null handles, but configureSlots
     * dereferences all three.
     */
    MagCard magCard;
    ICCard icCard;
    RfCard rfCard;
    private final ExecutorService executor;

    private CardReaderManager() {
        this.executor = DriverManager.getInstance().getSingleThreadExecutor();
    }

    /**
     * The JNI handle is stored only when the instance is first created. Arguments passed on later
     * calls are ignored.
     */
    public static CardReaderManager getInstance(SmartPosJni smartPosJni) {
        if (instance == null) {
            synchronized (CardReaderManager.class) {
                if (instance == null) {
                    CardReaderManager.smartPosJni = smartPosJni;
                    instance = new CardReaderManager();
                }
            }
        }
        return instance;
    }

    /**
     * 搜卡
     * @param cardReaderType
     *            卡流程类型
     * @param timeOut
     *            超时时间 单位毫秒 0为不设超时
     * @param listener
     *            寻卡监听
     */
    public void searchCard(CardReaderTypeEnum cardReaderType, int timeOut, OnSearchCardListener listener){
        searchCard(cardReaderType, timeOut, (byte) 0x0B, listener);
    }

    /**
     * 搜卡
     * @param cardReaderType
     *            卡流程类型
     * @param timeOut
     *            超时时间 单位毫秒 0为不设超时
     * @param  rfSearchType  非接寻卡类型
     * @param listener
     *            寻卡监听
     */
    public void searchCard(CardReaderTypeEnum cardReaderType, int timeOut, byte rfSearchType, OnSearchCardListener listener){
        // Returns at once. The result, timeout (-1003) or error arrives on the executor's thread
        // through the listener.
        this.executor.execute(new CardSearchTask(this, cardReaderType, timeOut, listener, rfSearchType));
    }

    /**
     * 搜卡和接收外部串口
     * @param cardReaderType
     *            卡流程类型
     * @param timeOut
     *            超时时间 单位毫秒 0为不设超时
     * @param listener
     *            寻卡监听
     */
    public void searchCardAndRecv(CardReaderTypeEnum cardReaderType, int timeOut, OnSearchAndRecvListener listener){
        searchCardAndRecv(cardReaderType, timeOut, (byte) 0x0B, listener);
    }

    /**
     * 搜卡和接收外部串口
     * @param cardReaderType
     *            卡流程类型
     * @param timeOut
     *            超时时间 单位毫秒 0为不设超时
     * @param  rfSearchType  非接寻卡类型
     * @param listener
     *            寻卡和接收外部串口
     */
    public void searchCardAndRecv(CardReaderTypeEnum cardReaderType, int timeOut, byte rfSearchType, OnSearchAndRecvListener listener){
        this.executor.execute(new CardSearchAndRecvTask(this, cardReaderType, timeOut, listener, rfSearchType));
    }
	
	/**
     * 获取IC卡
     */
    public ICCard getICCard() {
        return ICCard.getInstance(smartPosJni);
    }

    /**
     * 获取身份证
     */
    public IDCard getIDCard() {
        return IDCard.getInstance(smartPosJni);
    }

    /**
     * 获取磁条卡
     */
    public MagCard getMAGCard() {
        return MagCard.getInstance(smartPosJni);
    }

    /**
     * 获取非接卡
     */
    public RfCard getRFCard() {
        return RfCard.getInstance(smartPosJni);
    }

    /**
     * 获取SLE4428卡
     */
    public SLE4428Card getSLE4428Card() {
        return SLE4428Card.getInstance(smartPosJni);
    }

    /**
     * 获取SLE4442卡
     */
    public SLE4442Card getSLE4442Card() {
        return SLE4442Card.getInstance(smartPosJni);
    }

	/**
     * 取消寻卡
     */
    public void cancelSearchCard(){
        // Only clears the flag and counts the cancel, and no callback follows. A detect call already
        // in progress finishes first, and the loop exits at its next check.
        this.searching = false;
        cancels++;
    }

    /**
     * 关闭相关卡口
     */
    public void closeCard() {
        //关所有psam
        if (Sys.getConnectType() == ConnectTypeEnum.SPI){
            // PSAM slots are powered down only on an SPI connection. Other connections power down
            // only the magnetic, RF and user IC slots.
            if (null != icCard) {
                icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_SAM1);
                LogUtils.debug("关闭sam1卡");

                icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_SAM2);
                LogUtils.debug("关闭sam2卡");

                icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_SAM3);
                LogUtils.debug("关闭sam3卡");
            }
        }
        //关磁卡
        if (magCard != null){
            magCard.magCardClose();
            LogUtils.debug("关闭磁卡");
        }
        //关非接卡
        if (rfCard != null){
            rfCard.rfCardPowerDown();
            LogUtils.debug("关闭非接卡");
        }
        //关IC卡
        if (null != icCard){
            // The user IC slot is powered down on every connection type.
            icCard.icCardPowerDown(CardSlotNoEnum.SDK_ICC_USERCARD);
            LogUtils.debug("关闭ic卡");
        }
    }

    /**
     * 根据类型配置相关卡口
     * @param cardReaderType 卡流程类型
     */
    final void configureSlots(CardReaderTypeEnum cardReaderType){
        // All three card handles must already be set, which each search task does before calling
        // this. Every PSAM is disabled first, so at most one PSAM stays enabled per search.
        boolean icSlot = false;
        boolean rfSlot = false;
        boolean magSlot = false;

        //先关闭psam1~psam3卡口
        icCard.setPsam1Enabled(false);
        icCard.setPsam2Enabled(false);
        icCard.setPsam3Enabled(false);

        // Any type not listed here leaves the magnetic, IC and RF slots all disabled.
        switch (cardReaderType){
            case PSIM1:
                icCard.setPsam1Enabled(true);
                break;
            case PSIM2:
                icCard.setPsam2Enabled(true);
                break;
            case PSIM3:
                icCard.setPsam3Enabled(true);
                break;
            case MAG_CARD:
                magSlot = true;
                break;
            case RF_CARD:
                rfSlot = true;
                break;
            case IC_CARD:
                icSlot = true;
                break;
            case MAG_IC_CARD:
                magSlot = true;
                icSlot = true;
                break;
            case MAG_RF_CARD:
                magSlot = true;
                rfSlot = true;
                break;
            case IC_RF_CARD:
                icSlot = true;
                rfSlot = true;
                break;
            case MAG_IC_RF_CARD:
                rfSlot = true;
                icSlot = true;
                magSlot = true;
                break;
        }

        //磁条卡总配置
        magCard.setMagEnabled(magSlot);
        //ic卡总配置
        icCard.setIcEnabled(icSlot);
        //非接卡总配置
        rfCard.setRfEnabled(rfSlot);
    }
}
