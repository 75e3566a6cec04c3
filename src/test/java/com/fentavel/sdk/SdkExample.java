/*
 * Runs the SDK as an app would and prints what happens instead of asserting. It covers card
 * searches against cards placed on the driver object, a Bluetooth reader played through ReaderPeer
 * on Robolectric's adapter, and two AIDL interfaces called through RemoteBinder. Each card search
 * gets a SearchEvents listener whose await blocks until the search reports. Hooks such as
 * whenNoCard make a card or port bytes appear only after polling has begun.
 */
package com.fentavel.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import com.fentavel.base.SmartPosJni;
import com.fentavel.customized.RemoteBinder;
import com.fentavel.customized.Silence;
import com.fentavel.sdk.bluetooth.BluetoothManager;
import com.fentavel.sdk.bluetooth.ReaderPeer;
import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderManager;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.card.CardSlotNoEnum;
import com.fentavel.sdk.card.SearchEvents;
import com.fentavel.sdk.util.StringUtils;
import com.pos.sdk.accessory.IPosSPUpdateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's example, as an app calls it, on Robolectric and the terminal stand-in:
 * mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /**
     * The same driver object that DriverManager gives the card reader manager, so cards put on it
     * are what the searches find.
     */
    private final SmartPosJni terminal = DriverManager.getInstance().getSmartPosJni();

    @Test
    public void cardReader() throws Exception {
        CardReaderManager cards = DriverManager.getInstance().getCardReadManager();

        System.out.println("== Card reader (terminal stand-in)");
        // An RF card of type 0x41 with a 7-byte UID and a 5-byte ATS; print echoes them back as
        // lowercase hex.
        terminal.putRfCard((byte) 0x41, StringUtils.convertHexToBytes("04a1b2c3d4e5f6"),
                StringUtils.convertHexToBytes("0578807002"));
        SearchEvents rf = new SearchEvents();
        // A 5000 ms limit; the card is already in the field before the search starts.
        cards.searchCard(CardReaderTypeEnum.RF_CARD, 5000, rf);
        print("RF card in the field, searchCard(RF_CARD)", rf.await());
        // Cleared so that the later IC_RF_CARD search finds nothing in the field.
        terminal.clearRfField();

        // The swipe runs on the first no-card prompt, so the card appears while the search is
        // already polling the MAG and IC slots.
        SearchEvents mag = new SearchEvents().whenNoCard(() -> terminal.swipeMagCard(
                "6222020000000000=25121010000000".getBytes(StandardCharsets.US_ASCII)));
        cards.searchCard(CardReaderTypeEnum.MAG_IC_CARD, 5000, mag);
        print("magnetic card swiped, searchCard(MAG_IC_CARD)", mag.await());

        // Two chained hooks: the first no-card prompt puts bytes on the external port, and their
        // arrival at onExternalPortRcv inserts the IC card. The listener therefore sees the port
        // bytes before the card.
        SearchEvents recv = new SearchEvents()
                .whenNoCard(() -> terminal.sendToExternalPort("HELLO".getBytes(StandardCharsets.US_ASCII)))
                .whenPortBytes(() -> terminal.insertIcCard(CardSlotNoEnum.SDK_ICC_USERCARD.ordinal()));
        cards.searchCardAndRecv(CardReaderTypeEnum.IC_CARD, 5000, recv);
        print("port bytes, then an IC card inserted, searchCardAndRecv(IC_CARD)", recv.await());
        // Shows whether searchCardAndRecv left the port open once it finished.
        System.out.println("  external port open after the search: " + terminal.isExternalPortOpen());
        // Removed so that the next search finds no IC card.
        terminal.removeIcCard(CardSlotNoEnum.SDK_ICC_USERCARD.ordinal());

        SearchEvents none = new SearchEvents();
        // Nothing is present and the limit is 300 ms, so this search runs out of time quickly.
        cards.searchCard(CardReaderTypeEnum.IC_RF_CARD, 300, none);
        print("nothing present, searchCard(IC_RF_CARD, 300 ms)", none.await());
    }

    @Test
    public void bluetoothReader() throws Exception {
        System.out.println("== Bluetooth reader (Robolectric's adapter; the reader plays the socket's far side)");
        BluetoothManager bluetooth = BluetoothManager.getInstance();
        ReaderPeer app = ReaderPeer.init();
        // Marking the reader as bonded makes discovery connect to it straight away, so app.calls
        // gets startedConnect and connected with no bonding step.
        shadowOf(app.reader).setBondState(BluetoothDevice.BOND_BONDED);
        bluetooth.discovery();
        ReaderPeer.found(app.reader);
        System.out.println("reader found by discovery: listener got " + app.calls + ", connected " + bluetooth.isConnected());

        // 38 hex digits, so 19 bytes, sent as one framed request. receiveFrame shows that request
        // as lowercase hex, including STX, the length and the check byte.
        String apdu = "00A404000E315041592E5359532E4444463031";
        // Runs in the background because icExchangeAPDU blocks until the reader answers, and the
        // answer is sent from this thread below.
        FutureTask<String> exchange = ReaderPeer.inBackground(() -> bluetooth.icExchangeAPDU(apdu));
        System.out.println("icExchangeAPDU(" + apdu + "): the reader receives frame " + app.receiveFrame());
        // The first three bytes of the reply are a header. When the first byte is 00, the rest is
        // returned, here 6f10840e...9000; a first byte of 01 would give null, as the manager test
        // checks.
        app.sendFrame("0000006f10840e315041592e5359532e44444630319000");
        System.out.println("  the reader answers 0000006f10...9000; icExchangeAPDU returns " + exchange.get(10, TimeUnit.SECONDS));

        ReaderPeer.EmvEvents emv = new ReaderPeer.EmvEvents();
        // A static field that the manager reads when an event frame arrives.
        BluetoothManager.emvListener = emv;
        app.sendFrame("49");
        // The callbacks come on the main thread, so idleUntil waits for the first one; for 49 it
        // is INSERTED, per the manager test.
        ReaderPeer.idleUntil(() -> !emv.events.isEmpty());
        System.out.println("reader sends event 49: the EMV listener got " + emv.events + " on the main thread");

        // Cleared so the printed calls are only those that close causes.
        app.calls.clear();
        bluetooth.close();
        System.out.println("close(): listener got " + app.calls + ", connected " + bluetooth.isConnected());
    }

    /**
     * The terminal's silent-install service, played here: an APK path installs when the file
     * exists, as the package named by the file; the status is the last result.
     */
    static class InstallService extends Silence.Stub {
        /**
         * Installed package names. Installing the same name a second time fails because add
         * returns false.
         */
        private final Set<String> installed = new HashSet<>();
        /**
         * Stays -1 until the first install or uninstall call.
         */
        private int lastStatus = -1;

        public int runInstall(String apkPath) {
            File apk = new File(apkPath);
            // Succeeds only for an existing file whose name, with every ".apk" removed, is not yet
            // installed; "x.apk" is recorded as "x".
            lastStatus = apk.isFile() && installed.add(apk.getName().replace(".apk", "")) ? 0 : -1;
            return lastStatus;
        }

        public int runUninstall(String packageName) {
            // Gives -1 when the name was never installed or has already been removed.
            lastStatus = installed.remove(packageName) ? 0 : -1;
            return lastStatus;
        }

        public int queryInstallStatus() {
            return lastStatus;
        }

        public boolean isAppSignature() {
            return true;
        }
    }

    @Test
    public void binder() throws Exception {
        System.out.println("== Binder (the example plays the other process)");
        Silence silence = Silence.Stub.asInterface(new RemoteBinder(new InstallService()));
        // createTempFile puts random digits between the prefix and the suffix, so the package name
        // is worked out from the file name below, the same way InstallService does it.
        File apk = File.createTempFile("in.prilania.demo", ".apk");
        // runInstall checks only that the file exists, so any content will do.
        Files.write(apk.toPath(), new byte[] {0x50, 0x4b, 0x03, 0x04});
        String pkg = apk.getName().replace(".apk", "");
        // getSimpleName shows the Proxy class, so the call went through transact; the result is 0.
        System.out.println("Silence over " + silence.getClass().getSimpleName() + ": runInstall(" + apk + ") = " + silence.runInstall(apk.getPath()));
        // A missing file gives -1, and the status then reports -1 as well.
        System.out.println("  runInstall(/missing/app.apk) = " + silence.runInstall("/missing/app.apk")
                + ", queryInstallStatus() = " + silence.queryInstallStatus());
        // Uninstalling the name just installed gives 0, the status 0, and isAppSignature true.
        System.out.println("  runUninstall(" + pkg + ") = " + silence.runUninstall(pkg)
                + ", queryInstallStatus() = " + silence.queryInstallStatus() + ", isAppSignature() = " + silence.isAppSignature());
        apk.delete();

        IPosSPUpdateListener update = IPosSPUpdateListener.Stub.asInterface(new RemoteBinder(new IPosSPUpdateListener.Stub() {
            public void onProgressUpdate(String progress) {
                System.out.println("  app's listener: onProgressUpdate(" + progress + ")");
            }

            public void onSuccess(int component, int version) {
                System.out.println("  app's listener: onSuccess(component " + component + ", version " + version + ")");
            }

            public void onError(int component, int error) {
                System.out.println("  app's listener: onError(component " + component + ", error " + error + ")");
            }
        }));
        System.out.println("SP update service calls the app's listener over " + update.getClass().getSimpleName() + ":");
        // Each call is marshalled by the Proxy and printed by the anonymous Stub, in the order the
        // calls are made.
        update.onProgressUpdate("50%");
        update.onSuccess(1, 2);
        update.onError(1, -5);
    }

    /**
     * Prints the no-card prompts only if there were any, then every recorded event. Card details
     * are printed only for a card found in the RF slot.
     */
    private static void print(String what, SearchEvents events) {
        System.out.println(what + ":");
        if (!events.noCards.isEmpty()) System.out.println("  no-card prompts for " + events.noCards);
        for (String event : events.events) System.out.println("  " + event);
        CardInfoEntity card = events.card;
        if (card != null && card.getCardExistslot() == CardReaderTypeEnum.RF_CARD) {
            // toHexString widens the byte to an int first, so 0x41 prints as 41, and a byte above
            // 0x7f would print with six leading f's.
            System.out.println("  card type 0x" + Integer.toHexString(card.getRfCardType())
                    + ", UID " + StringUtils.convertBytesToHex(card.getRFuid())
                    + ", ATS " + StringUtils.convertBytesToHex(card.getAtr()));
        }
    }
}
