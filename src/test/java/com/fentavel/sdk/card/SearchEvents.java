/*
 * Listener that records a card search's callbacks as strings for the assertions in
 * CardReaderManagerTest. It lets a test act at two moments of the search: whenNoCard runs at the
 * first no-card prompt only, and whenPortBytes runs on every port delivery. await blocks until
 * onCardInfo or onError counts down the latch. It then queues an empty task on the DriverManager
 * single-thread executor and waits for it, so the search task that made the callback has itself
 * finished.
 */
package com.fentavel.sdk.card;

import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.listener.OnSearchAndRecvListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Records what a card search reports, for the tests and the example. whenNoCard runs once, at the
 * first no-card prompt (the search is then polling); whenPortBytes runs after port bytes arrive.
 */
public class SearchEvents implements OnSearchAndRecvListener {

    /**
     * Synchronized collections and a volatile card field, because the callbacks arrive on the
     * search thread while the test reads on its own.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public final Set<CardReaderTypeEnum> noCards = Collections.synchronizedSet(EnumSet.noneOf(CardReaderTypeEnum.class));
    public volatile CardInfoEntity card;
    /**
     * Only onCardInfo and onError count this down. Prompts and port bytes leave it alone.
     */
    private final CountDownLatch ended = new CountDownLatch(1);
    private Runnable whenNoCard;
    private Runnable whenPortBytes;

    public SearchEvents whenNoCard(Runnable action) {
        whenNoCard = action;
        return this;
    }

    public SearchEvents whenPortBytes(Runnable action) {
        whenPortBytes = action;
        return this;
    }

    @Override
    public void onCardInfo(CardInfoEntity cardInfoEntity) {
        card = cardInfoEntity;
        events.add("card " + cardInfoEntity.getCardExistslot());
        ended.countDown();
    }

    @Override
    public void onNoCard(CardReaderTypeEnum cardReaderType, boolean noCard) {
        noCards.add(cardReaderType);
        Runnable action = whenNoCard;
        // The field is cleared before the action runs, so later prompts, including any the action
        // itself causes, do not run it again.
        whenNoCard = null;
        if (action != null) action.run();
    }

    @Override
    public void onError(int error) {
        events.add("error " + error);
        ended.countDown();
    }

    @Override
    public void onExternalPortRcv(int len, byte[] data) {
        events.add("port " + new String(data, 0, len, StandardCharsets.US_ASCII));
        // Unlike whenNoCard, this runs on every delivery of port bytes.
        if (whenPortBytes != null) whenPortBytes.run();
    }

    /** Waits for the card or an error, then for the search task itself to end. */
    public SearchEvents await() throws Exception {
        // The result of the timed wait is ignored. After 10 seconds with no end, the test goes on
        // and its assertions on events fail instead.
        ended.await(10, TimeUnit.SECONDS);
        drainSearches();
        return this;
    }

    /** Returns once every search queued so far has ended. */
    public static void drainSearches() throws Exception {
        // The executor runs tasks one at a time in order, so the empty task finishes only after
        // every earlier search. get throws TimeoutException after 10 seconds.
        DriverManager.getInstance().getSingleThreadExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
    }
}
