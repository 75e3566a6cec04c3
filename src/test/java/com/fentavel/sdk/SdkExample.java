package com.fentavel.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.bluetooth.BluetoothManager;
import com.fentavel.sdk.bluetooth.ReaderPeer;
import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderManager;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.card.CardSlotNoEnum;
import com.fentavel.sdk.card.SearchEvents;
import com.fentavel.sdk.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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

    @Test
    public void bluetoothReader() throws Exception {
        System.out.println("== Bluetooth reader (Robolectric's adapter; the reader plays the socket's far side)");
        BluetoothManager bluetooth = BluetoothManager.getInstance();
        ReaderPeer app = ReaderPeer.init();
        shadowOf(app.reader).setBondState(BluetoothDevice.BOND_BONDED);
        bluetooth.discovery();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, app.reader).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -58));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("reader found by discovery: listener got " + app.calls + ", connected " + bluetooth.isConnected());

        String apdu = "00A404000E315041592E5359532E4444463031";
        FutureTask<String> exchange = ReaderPeer.inBackground(() -> bluetooth.icExchangeAPDU(apdu));
        System.out.println("icExchangeAPDU(" + apdu + "): the reader receives frame " + app.receiveFrame());
        app.sendFrame("0000006f10840e315041592e5359532e44444630319000");
        System.out.println("  the reader answers 0000006f10...9000; icExchangeAPDU returns " + exchange.get(10, TimeUnit.SECONDS));

        ReaderPeer.EmvEvents emv = new ReaderPeer.EmvEvents();
        BluetoothManager.emvListener = emv;
        app.sendFrame("49");
        ReaderPeer.idleUntil(() -> !emv.events.isEmpty());
        System.out.println("reader sends event 49: the EMV listener got " + emv.events + " on the main thread");

        app.calls.clear();
        bluetooth.close();
        System.out.println("close(): listener got " + app.calls + ", connected " + bluetooth.isConnected());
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
