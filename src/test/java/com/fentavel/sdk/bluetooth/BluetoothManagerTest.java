/*
 * Drives the singleton BluetoothManager against Robolectric's Bluetooth adapter, with ReaderPeer
 * playing the reader on the far side of the socket. The tests cover discovery and bonding,
 * connecting, frame layout and APDU exchanges, retries, reader events on the main thread, the BLE
 * pay cancel event, and disconnect and close. The manager, its static emvListener and the card
 * reader manager are shared by all tests, so closeLink resets them after each one.
 */
package com.fentavel.sdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.bluetooth.emv.OnBlePayEmvListener;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.card.SearchEvents;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {

    /**
     * 38 hex digits, so 19 bytes, which is why the exchange frames carry the length 0013 in front
     * of it.
     */
    private static final String PPSE = "00a404000e315041592e5359532e4444463031";

    private final BluetoothManager manager = BluetoothManager.getInstance();

    @After
    public void closeLink() throws Exception {
        // Puts the retry count back to 2 after the tests that set it to 0 or 1.
        manager.setRetryCount(2);
        BluetoothManager.emvListener = null;
        manager.close();
        // Cancels any search a test left running, then drains the queued searches so that none
        // reports into the next test.
        DriverManager.getInstance().getCardReadManager().cancelSearchCard();
        SearchEvents.drainSearches();
    }

    @Test
    public void discoveryFindsTheReaderAndConnectsIt() {
        ReaderPeer peer = ReaderPeer.init();
        // Bonded up front, so finding the reader goes straight to startedConnect and connected
        // with no bonding step.
        shadowOf(peer.reader).setBondState(BluetoothDevice.BOND_BONDED);
        manager.discovery();
        ReaderPeer.found(peer.reader);

        assertEquals(Arrays.asList("startedConnect " + peer.reader.getAddress(), "connected " + peer.reader.getAddress()), peer.calls);
        assertTrue(manager.isConnected());
    }

    /**
     * Builds the bond-state broadcast that the receiver reads, carrying the device and its new
     * state as extras.
     */
    private static Intent bondStateChanged(BluetoothDevice device, int state) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
    }

    @Test
    public void discoveryBondsOrConnectsOnlyReadersAndFollowsBondBroadcasts() {
        // init with no listener throws, so a listener has to be set first.
        assertThrows(RuntimeException.class, () -> manager.setBluetoothListener(null).init());
        ReaderPeer peer = ReaderPeer.init();
        // With this false, the calls stop at startedConnect, as the assertion further down shows.
        peer.connectWhenStarted = false;
        manager.discovery();

        BluetoothDevice headphones = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        // A device that isReader rejects is neither bonded nor connected, even when its bond
        // broadcast says BONDED, so the calls stay empty.
        ReaderPeer.found(headphones);
        ReaderPeer.broadcast(bondStateChanged(headphones, BluetoothDevice.BOND_BONDED));
        assertEquals(Collections.emptyList(), peer.calls);
        // A receiver given null still handles the non-reader's BOND_NONE broadcast without
        // throwing.
        new BluetoothReceiver(RuntimeEnvironment.getApplication(), null)
                .onReceive(RuntimeEnvironment.getApplication(), bondStateChanged(headphones, BluetoothDevice.BOND_NONE));

        // setCreatedBond lets createBond succeed, so the unbonded reader found by discovery ends
        // up BONDED and gets one startedConnect.
        shadowOf(peer.reader).setCreatedBond(true);
        ReaderPeer.found(peer.reader);
        assertEquals(BluetoothDevice.BOND_BONDED, peer.reader.getBondState());
        assertEquals(Collections.singletonList("startedConnect " + ReaderPeer.READER_ADDRESS), peer.calls);

        peer.calls.clear();
        // The discovery broadcasts map to startedDiscovery and finishedDiscovery. The reader's
        // BONDED broadcast starts a connect, and its BOND_NONE broadcast reports disConnect.
        ReaderPeer.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        ReaderPeer.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        for (int state : new int[] {BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE}) {
            ReaderPeer.broadcast(bondStateChanged(peer.reader, state));
        }
        assertEquals(Arrays.asList("startedDiscovery", "finishedDiscovery",
                "startedConnect " + ReaderPeer.READER_ADDRESS, "disConnect"), peer.calls);
    }

    @Test
    public void connectGoesThroughStartedConnectAndASocketThatFailsGivesFalse() throws Exception {
        ReaderPeer peer = ReaderPeer.init();
        shadowOf(peer.reader).setBondState(BluetoothDevice.BOND_BONDED);
        // connect on a bonded reader returns true after startedConnect and connected.
        assertTrue(manager.connect(peer.reader));
        assertEquals(Arrays.asList("startedConnect " + ReaderPeer.READER_ADDRESS, "connected " + ReaderPeer.READER_ADDRESS), peer.calls);

        manager.disconnect();
        // A socket whose connect throws makes startConnect return false and leaves the manager
        // disconnected.
        shadowOf(peer.socket()).setConnectException(new IOException("refused"));
        assertFalse(manager.startConnect(peer.reader));
        assertFalse(manager.isConnected());
    }

    @Test
    public void apduExchangesAreFramedAndTheReplyHeaderIsStripped() throws Exception {
        ReaderPeer peer = ReaderPeer.connected();
        assertTrue(manager.sendFrame("0102"));
        // The frame for payload 0102 is STX 02, length 0002, the payload, then the check
        // 00^02^01^02 = 01.
        assertEquals("020002010201", peer.receiveFrame());

        FutureTask<String> ic = ReaderPeer.inBackground(() -> manager.icExchangeAPDU(PPSE));
        String frame = peer.receiveFrame();
        // substring(6, length - 2) drops STX and the two length bytes (6 hex digits) and the check
        // byte (2 digits). What is left is the request: 0154, 00, the APDU length 0013, and the
        // APDU.
        assertEquals("0154" + "00" + "0013" + PPSE, frame.substring(6, frame.length() - 2));
        // A reply whose first byte is 00 loses its three-byte header, so 0000006f1a9000 gives
        // 6f1a9000.
        peer.sendFrame("0000006f1a9000");
        assertEquals("6f1a9000", ic.get(10, TimeUnit.SECONDS));

        FutureTask<String> rf = ReaderPeer.inBackground(() -> manager.rfExchangeAPDU(PPSE));
        frame = peer.receiveFrame();
        // Unlike the IC request, the RF request has no 00 byte between its code and the length.
        assertEquals("5004" + "0013" + PPSE, frame.substring(6, frame.length() - 2));
        // A header-only reply leaves nothing, and the exchange returns null.
        peer.sendFrame("000000");
        assertNull(rf.get(10, TimeUnit.SECONDS));

        FutureTask<String> refused = ReaderPeer.inBackground(() -> manager.icExchangeAPDU(PPSE));
        peer.receiveFrame();
        // A first byte of 01 makes the exchange return null, even though data follows the header.
        peer.sendFrame("0100006a82");
        assertNull(refused.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void sendAndReceiveGivesUpAfterEachTryAndRecvResendsOnARetry() throws Exception {
        ReaderPeer peer = ReaderPeer.connected();
        // With a retry count of 0, one unanswered try gives null, and the whole call ends well
        // under 5 s.
        manager.setRetryCount(0);
        long start = System.currentTimeMillis();
        FutureTask<String> unanswered = ReaderPeer.inBackground(() -> manager.sendAndReceive("0102"));
        assertEquals("020002010201", peer.receiveFrame());
        assertNull(unanswered.get(10, TimeUnit.SECONDS));
        assertTrue(System.currentTimeMillis() - start < 5000);

        // With a retry count of 1, the same frame is sent twice, and the answer that follows the
        // second one gives 9000.
        manager.setRetryCount(1);
        FutureTask<String> retried = ReaderPeer.inBackground(() -> manager.icExchangeAPDU(PPSE));
        String first = peer.receiveFrame();
        assertEquals(first, peer.receiveFrame());
        peer.sendFrame("0000009000");
        assertEquals("9000", retried.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void readerEventsReachTheListenerOnTheMainThread() throws Exception {
        ReaderPeer peer = ReaderPeer.connected();
        ReaderPeer.EmvEvents emv = new ReaderPeer.EmvEvents();
        BluetoothManager.emvListener = emv;
        // Fourteen codes sent back to back. The last two repeat 55 and 57 with an extra byte, and
        // they still give PBOC_ERR and QPBOC_ERR.
        String[] codes = {"49", "4f", "4d", "50", "5400", "55", "5600", "57", "53", "43", "52", "51", "5501", "5702"};
        for (String code : codes) peer.sendFrame(code);

        // The callbacks come on the main thread, so idleUntil waits until all 14 have arrived; the
        // list then holds each code's event in the order the codes were sent.
        assertTrue(ReaderPeer.idleUntil(() -> emv.events.size() == codes.length));
        assertEquals(Arrays.asList("cardDetect INSERTED", "cardDetect REMOVED", "cardDetect SWIPED",
                "cardDetect CONTACTLESS_FR", "emvStatus PBOC_OK", "emvStatus PBOC_ERR", "emvStatus QPBOC_OK",
                "emvStatus QPBOC_ERR", "keyEnter", "keyCancel", "enterPasswordTimeout", "emvTimeout",
                "emvStatus PBOC_ERR", "emvStatus QPBOC_ERR"), emv.events);
    }

    /**
     * The same recorder, but marked as a BLE pay listener, which is what turns on the cancel
     * handling.
     */
    static class BlePayEvents extends ReaderPeer.EmvEvents implements OnBlePayEmvListener {
    }

    @Test
    public void cancelSearchEventCancelsAndResetsOnlyForABlePayListener() throws Exception {
        SmartPosJni terminal = DriverManager.getInstance().getSmartPosJni();
        ReaderPeer peer = ReaderPeer.connected();
        // Runs once with a BLE pay listener and once with a plain one, so the listener's type is
        // the only difference between the two runs.
        for (ReaderPeer.EmvEvents emv : Arrays.asList(new BlePayEvents(), new ReaderPeer.EmvEvents())) {
            BluetoothManager.emvListener = emv;
            CountDownLatch polling = new CountDownLatch(1);
            // Waits for the first no-card prompt, so the search is already polling when the
            // reader's event arrives.
            SearchEvents search = new SearchEvents().whenNoCard(polling::countDown);
            DriverManager.getInstance().getCardReadManager().searchCard(CardReaderTypeEnum.IC_CARD, 2000, search);
            assertTrue(polling.await(5, TimeUnit.SECONDS));
            // Opens the mag reader so that the reset's closeCard shows up as isMagOpen turning
            // false.
            terminal.magOpen();

            // 58 gives the listener nothing, while 53 gives keyEnter. Frames are handled in order,
            // so once that one event arrives, 58 has been handled too.
            peer.sendFrame("58");
            peer.sendFrame("53");
            assertTrue(ReaderPeer.idleUntil(() -> emv.events.size() == 1));
            SearchEvents.drainSearches();

            boolean blePay = emv instanceof OnBlePayEmvListener;
            // With the BLE pay listener, the search is cancelled without reporting anything and
            // the reset closes the mag reader. With the plain listener, the search runs to its
            // 2000 ms limit, reports error -1003, and the mag reader stays open.
            assertEquals(blePay ? Collections.emptyList() : Collections.singletonList("error -1003"), search.events);
            assertEquals(!blePay, terminal.isMagOpen());
        }
    }

    @Test
    public void disconnectReportsOnceAndCloseUnregistersAndRestoresTheAdapter() throws Exception {
        // Starts with the adapter off; discovery turns it on.
        BluetoothAdapter.getDefaultAdapter().disable();
        ReaderPeer peer = ReaderPeer.connected();
        manager.discovery();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        // disconnect followed by close gives a single disConnect after connected.
        manager.disconnect();
        manager.close();
        assertEquals(Collections.singletonList("disConnect"),
                peer.calls.subList(peer.calls.indexOf("connected " + ReaderPeer.READER_ADDRESS) + 1, peer.calls.size()));
        // close turns the adapter back off, since it was off before discovery.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // After close the receiver is unregistered, so a discovery broadcast reaches no listener.
        ReaderPeer.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertFalse(peer.calls.contains("startedDiscovery"));
    }
}
