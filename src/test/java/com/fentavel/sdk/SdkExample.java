package com.fentavel.sdk;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderManager;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.card.CardSlotNoEnum;
import com.fentavel.sdk.card.SearchEvents;
import com.fentavel.sdk.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * The SDK's example, as an app calls it, on Robolectric and the terminal stand-in:
 * mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    private final SmartPosJni terminal = DriverManager.getInstance().getSmartPosJni();

    @Test
    public void cardReader() throws Exception {
        CardReaderManager cards = DriverManager.getInstance().getCardReadManager();

        System.out.println("== Card reader (terminal stand-in)");
        terminal.putRfCard((byte) 0x41, StringUtils.convertHexToBytes("04a1b2c3d4e5f6"),
                StringUtils.convertHexToBytes("0578807002"));
        SearchEvents rf = new SearchEvents();
        cards.searchCard(CardReaderTypeEnum.RF_CARD, 5000, rf);
        print("RF card in the field, searchCard(RF_CARD)", rf.await());
        terminal.clearRfField();

        SearchEvents mag = new SearchEvents().whenNoCard(() -> terminal.swipeMagCard(
                "6222020000000000=25121010000000".getBytes(StandardCharsets.US_ASCII)));
        cards.searchCard(CardReaderTypeEnum.MAG_IC_CARD, 5000, mag);
        print("magnetic card swiped, searchCard(MAG_IC_CARD)", mag.await());

        SearchEvents recv = new SearchEvents()
                .whenNoCard(() -> terminal.sendToExternalPort("HELLO".getBytes(StandardCharsets.US_ASCII)))
                .whenPortBytes(() -> terminal.insertIcCard(CardSlotNoEnum.SDK_ICC_USERCARD.ordinal()));
        cards.searchCardAndRecv(CardReaderTypeEnum.IC_CARD, 5000, recv);
        print("port bytes, then an IC card inserted, searchCardAndRecv(IC_CARD)", recv.await());
        System.out.println("  external port open after the search: " + terminal.isExternalPortOpen());
        terminal.removeIcCard(CardSlotNoEnum.SDK_ICC_USERCARD.ordinal());

        SearchEvents none = new SearchEvents();
        cards.searchCard(CardReaderTypeEnum.IC_RF_CARD, 300, none);
        print("nothing present, searchCard(IC_RF_CARD, 300 ms)", none.await());
    }

    private static void print(String what, SearchEvents events) {
        System.out.println(what + ":");
        if (!events.noCards.isEmpty()) System.out.println("  no-card prompts for " + events.noCards);
        for (String event : events.events) System.out.println("  " + event);
        CardInfoEntity card = events.card;
        if (card != null && card.getCardExistslot() == CardReaderTypeEnum.RF_CARD) {
            System.out.println("  card type 0x" + Integer.toHexString(card.getRfCardType())
                    + ", UID " + StringUtils.convertBytesToHex(card.getRFuid())
                    + ", ATS " + StringUtils.convertBytesToHex(card.getAtr()));
        }
    }
}
