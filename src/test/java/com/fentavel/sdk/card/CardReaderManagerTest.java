/*
 * Drives CardReaderManager's card search against the SmartPosJni terminal model from
 * DriverManager, placing cards, swipes and port bytes and then checking which callbacks
 * SearchEvents recorded. Manager and terminal are singletons shared by every test, so
 * emptyTerminal clears the cards before each test. endSearchAndLink cancels and drains the search
 * executor and drops the Bluetooth link after each test. Several tests act from inside a callback,
 * via whenNoCard or whenPortBytes, so that the world changes while the search is polling. Two
 * tests connect ReaderPeer to compare the behaviour over the Bluetooth link with the behaviour
 * without it.
 */
package com.fentavel.sdk.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.bluetooth.BluetoothManager;
import com.fentavel.sdk.bluetooth.ReaderPeer;
import com.fentavel.sdk.util.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CardReaderManagerTest {

    /**
     * The enum's ordinal is used directly as the slot index the terminal model takes.
     */
    private static final int USER = CardSlotNoEnum.SDK_ICC_USERCARD.ordinal();

    /**
     * Both come from the DriverManager singleton, so card and power state carry over from one test
     * to the next unless cleared.
     */
    private final SmartPosJni terminal = DriverManager.getInstance().getSmartPosJni();
    private final CardReaderManager manager = DriverManager.getInstance().getCardReadManager();

    @Before
    public void emptyTerminal() {
        // Only presence is cleared, for all four contact slots, the RF field and the swiped data.
        // The enable flags are left as earlier tests set them.
        for (int slot = 0; slot < 4; slot++) terminal.removeIcCard(slot);
        terminal.clearRfField();
        terminal.magClearData();
    }

    @After
    public void endSearchAndLink() throws Exception {
        manager.cancelSearchCard();
        // Waiting for the executor after the cancel keeps a search that is still ending from
        // calling into the next test.
        SearchEvents.drainSearches();
        // Dropping the link returns the manager to its non-Bluetooth behaviour, which the other
        // tests expect.
        BluetoothManager.getInstance().disconnect();
    }

    private static byte[] hex(String hex) {
        return StringUtils.convertHexToBytes(hex);
    }

    @Test
    public void searchCardFindsAnRfCardWithItsUidAndAtsTrimmed() throws Exception {
        terminal.putRfCard((byte) 0x41, hex("04a1b2c3"), hex("0578807002"));

        SearchEvents events = new SearchEvents();
        manager.searchCard(CardReaderTypeEnum.RF_CARD, 5000, events);
        events.await();

        assertEquals(Collections.singletonList("card RF_CARD"), events.events);
        assertEquals(0x41, events.card.getRfCardType());
        assertArrayEquals(hex("04a1b2c3"), events.card.getRFuid());
        // The expected UID and ATR are exactly the bytes put in the field, so the card info must
        // be cut to the reported lengths, not to the size of the buffers polled into.
        assertArrayEquals(hex("0578807002"), events.card.getAtr());
    }

    @Test
    public void searchCardPollsOnlyTheSlotsItsTypeAllows() throws Exception {
        terminal.putRfCard((byte) 0x41, hex("04a1b2c3"), hex("0578807002"));
        SearchEvents magOnly = new SearchEvents();
        // The RF card in the field is ignored by a magnetic-only search, which times out after 300
        // ms with -1003 and never raises a no-card prompt.
        manager.searchCard(CardReaderTypeEnum.MAG_CARD, 300, (byte) 0x0B, magOnly);
        assertEquals(Collections.singletonList("error -1003"), magOnly.await().events);
        assertTrue(magOnly.noCards.isEmpty());

        SearchEvents swiped = new SearchEvents()
                .whenNoCard(() -> terminal.swipeMagCard("6222020000000000=2512".getBytes(StandardCharsets.US_ASCII)));
        manager.searchCard(CardReaderTypeEnum.MAG_IC_CARD, 5000, swiped);
        assertEquals(Collections.singletonList("card MAG_CARD"), swiped.await().events);
    }

    @Test
    public void eachPsamTypeFindsItsOwnSlot() throws Exception {
        // All three PSAM slots hold a card for the whole loop, so each PSIM type must report its
        // own slot and not merely the first card found.
        for (int slot = 1; slot <= 3; slot++) terminal.insertIcCard(slot);
        for (CardReaderTypeEnum psam : Arrays.asList(CardReaderTypeEnum.PSIM1, CardReaderTypeEnum.PSIM2, CardReaderTypeEnum.PSIM3)) {
            SearchEvents events = new SearchEvents();
            manager.searchCard(psam, 2000, events);
            assertEquals(Collections.singletonList("card " + psam), events.await().events);
        }
    }

    @Test
    public void nothingPresentGivesNoCardPromptsThenTimeout() throws Exception {
        SearchEvents events = new SearchEvents();
        manager.searchCard(CardReaderTypeEnum.IC_RF_CARD, 300, events);

        assertEquals(Collections.singletonList("error -1003"), events.await().events);
        // Both RF and IC prompts must have come before the 300 ms timeout, so each type in the
        // search was polled at least once.
        assertTrue(events.noCards.containsAll(Arrays.asList(CardReaderTypeEnum.RF_CARD, CardReaderTypeEnum.IC_CARD)));
    }

    @Test
    public void twoRfCardsEndTheSearchWithAnErrorAndNoCard() throws Exception {
        terminal.putRfCard((byte) 0x41, hex("04a1b2c3"), hex("05"));
        // Two cards in the field make the terminal return -1304, which must end the search as an
        // error with no card reported.
        terminal.putRfCard((byte) 0x42, hex("08d4e5f6"), hex("06"));

        SearchEvents events = new SearchEvents();
        manager.searchCard(CardReaderTypeEnum.RF_CARD, 5000, events);

        assertEquals(Collections.singletonList("error -1304"), events.await().events);
    }

    @Test
    public void anIcCardWinsOverAnRfCardOnlyOnBluetooth() throws Exception {
        terminal.insertIcCard(USER);
        terminal.putRfCard((byte) 0x41, hex("04a1b2c3"), hex("05"));
        SearchEvents spi = new SearchEvents();
        manager.searchCard(CardReaderTypeEnum.IC_RF_CARD, 5000, spi);
        // With both a user IC card and an RF card present and no link, the RF card is reported.
        assertEquals(Collections.singletonList("card RF_CARD"), spi.await().events);

        // The same two cards after connecting the reader give the IC card instead.
        ReaderPeer.connected();
        SearchEvents bluetooth = new SearchEvents();
        manager.searchCard(CardReaderTypeEnum.IC_RF_CARD, 5000, bluetooth);
        assertEquals(Collections.singletonList("card IC_CARD"), bluetooth.await().events);
    }

    @Test
    public void searchAndRecvDeliversPortBytesUntilACardAndThenClosesThePort() throws Exception {
        SearchEvents events = new SearchEvents()
                .whenNoCard(() -> terminal.sendToExternalPort("PING".getBytes(StandardCharsets.US_ASCII)))
                .whenPortBytes(() -> terminal.insertIcCard(USER));
        manager.searchCardAndRecv(CardReaderTypeEnum.IC_CARD, 5000, events);

        assertEquals(Arrays.asList("port PING", "card IC_CARD"), events.await().events);
        assertFalse(terminal.isExternalPortOpen());
    }

    @Test
    public void searchAndRecvNeverPollsPsam3AndClosesThePortOnTimeout() throws Exception {
        terminal.insertIcCard(CardSlotNoEnum.SDK_ICC_SAM3.ordinal());
        SearchEvents events = new SearchEvents();
        // A card sits in the PSAM3 slot, yet the search runs the whole 500 ms to -1003.
        manager.searchCardAndRecv(CardReaderTypeEnum.PSIM3, 500, (byte) 0x0B, events);

        assertEquals(Collections.singletonList("error -1003"), events.await().events);
        assertFalse(terminal.isExternalPortOpen());
    }

    @Test
    public void cancelEndsARunningSearchAndThoseQueuedBehindItWithNoCallback() throws Exception {
        // Cancelling from inside the first prompt must stop the search with neither a card nor an
        // error callback.
        SearchEvents events = new SearchEvents().whenNoCard(manager::cancelSearchCard);
        manager.searchCard(CardReaderTypeEnum.IC_CARD, 3000, events);
        SearchEvents.drainSearches();

        assertTrue(events.events.isEmpty());

        CountDownLatch polling = new CountDownLatch(1);
        // The latch shows the first search is polling before the two more searches are queued
        // behind it on the single search thread.
        SearchEvents running = new SearchEvents().whenNoCard(polling::countDown);
        manager.searchCard(CardReaderTypeEnum.IC_CARD, 3000, running);
        SearchEvents queued = new SearchEvents();
        SearchEvents queuedRecv = new SearchEvents();
        manager.searchCard(CardReaderTypeEnum.IC_CARD, 1000, queued);
        manager.searchCardAndRecv(CardReaderTypeEnum.IC_CARD, 1000, queuedRecv);
        assertTrue(polling.await(5, TimeUnit.SECONDS));
        // One cancel must end the running search and both queued ones, with no callback from any
        // of them.
        manager.cancelSearchCard();
        SearchEvents.drainSearches();

        assertEquals(Collections.emptyList(), running.events);
        assertEquals(Collections.emptyList(), queued.events);
        assertEquals(Collections.emptyList(), queuedRecv.events);
    }

    @Test
    public void closeCardPowersDownThePsamsOnlyOnSpi() throws Exception {
        int sam1 = CardSlotNoEnum.SDK_ICC_SAM1.ordinal();
        SearchEvents first = new SearchEvents();
        // One short IC search is run to its end before the loop.
        manager.searchCard(CardReaderTypeEnum.IC_CARD, 100, first);
        first.await();
        for (boolean bluetooth : new boolean[] {false, true}) {
            if (bluetooth) ReaderPeer.connected();
            for (int slot : new int[] {USER, sam1}) {
                terminal.insertIcCard(slot);
                terminal.iccSetEnabled(slot, true);
                terminal.iccDetect(slot);
            }
            terminal.rfSetEnabled(true);
            terminal.putRfCard((byte) 0x41, hex("04"), hex("05"));
            // With exactly one card in the field this powers the RF side. The buffers only need
            // room for the copied type, lengths, UID and ATS.
            terminal.rfDetect((byte) 0x0B, new byte[1], new byte[1], new byte[300], new byte[1], new byte[300]);
            terminal.magOpen();

            manager.closeCard();

            // SAM1 stays powered after closeCard only in the Bluetooth pass. The user slot, RF and
            // magnetic reader are shut down in both passes.
            assertEquals(bluetooth, terminal.isIccPowered(sam1));
            assertFalse(terminal.isIccPowered(USER));
            assertFalse(terminal.isRfPowered());
            assertFalse(terminal.isMagOpen());
            // Clearing the field keeps the second pass to one card, since two would make rfDetect
            // return -1304 and leave RF unpowered.
            terminal.clearRfField();
        }
        // Getting the manager again from DriverManager must give the same IC card handle.
        assertSame(manager.getICCard(), DriverManager.getInstance().getCardReadManager().getICCard());
        for (Object handle : Arrays.asList(manager.getIDCard(), manager.getMAGCard(), manager.getRFCard(),
                manager.getSLE4428Card(), manager.getSLE4442Card())) {
            assertNotNull(handle);
        }
    }
}
