package com.pritazo.linkaapikit.module.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pritazo.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.pritazo.linkaapikit.module.widget.LocksController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Callbacks run on the Robolectric main looper, so they fire only while a test idles it.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkaMerchantlockTest {

    /**
     * What one callback reported.
     */
    private static final class Result {
        LinkaMerchantlock.LinkaMerchantlockAccessKey key;
        boolean registered;
        int status;
    }

    /**
     * Callbacks append here. obtain clears it, and the checks read its size.
     */
    private final List<Result> results = new ArrayList<>();

    @Before
    public void setUp() {
        LinkaAPIServiceConfig.setApplicationContext(RuntimeEnvironment.getApplication());
    }

    /** Starts createAccessKey for each lock, then lets 30 s pass (pairing delays and the 24 s timeout). */
    private List<Result> obtain(Linka... locks) {
        // Clearing first keeps earlier calls out of the count.
        results.clear();
        for (Linka lock : locks)
            start(lock);
        // All locks are started before idling, so their pairings overlap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // A copy, so the next clear does not empty the list a caller holds.
        return new ArrayList<>(results);
    }

    private void start(Linka lock) {
        LinkaMerchantlock.createAccessKey(lock, (key, registered, isNew, status) -> {
            Result r = new Result();
            r.key = key;
            r.registered = registered;
            r.status = status;
            results.add(r);
        });
    }

    /**
     * The keys the lock proxy holds as written to this lock.
     */
    private static List<String> keysOnLock(String mac) {
        return LocksController.getInstance().lockBLEServiceProxy.getKeys(mac);
    }

    @Test
    public void newLockIsBondedPairedAndRegistered_thenItsKeyIsReused() {
        Linka lock = new Linka("AA:BB:CC:00:00:01");

        Result first = obtain(lock).get(0);
        // Each call reports exactly once.
        assertEquals(1, results.size());
        assertEquals(0, first.status);
        assertTrue(first.registered);
        // 32 lowercase hex characters, which is 16 bytes.
        assertTrue(first.key.getAdminKey_2().matches("[0-9a-f]{32}"));
        assertNotEquals(first.key.getAdminKey_2(), first.key.getV2_AdminKey_2());
        List<String> written = keysOnLock("AA:BB:CC:00:00:01");
        // A new lock gets two distinct keys written.
        assertEquals(2, written.size());
        assertNotEquals(written.get(0), written.get(1));

        Result second = obtain(lock).get(0);
        assertEquals(1, results.size());
        assertEquals(0, second.status);
        assertTrue(second.registered);
        assertEquals(first.key.getAdminKey_2(), second.key.getAdminKey_2());
        assertEquals(first.key.getV2_AdminKey_2(), second.key.getV2_AdminKey_2());
        // Reusing the key writes nothing new to the lock.
        assertEquals(written, keysOnLock("AA:BB:CC:00:00:01"));

        // two new locks paired one after the other: the second lock's first key write (answered
        // 1.9 s after its start) is under way when the first pairing's 24 s timeout falls due
        results.clear();
        start(new Linka("AA:BB:CC:00:00:03"));
        // The first lock's timeout falls due at 24000 ms. The second lock starts at 23950 ms, and
        // its key write is answered at 25850 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(23950));
        start(new Linka("AA:BB:CC:00:00:04"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The first pairing's timeout must not fail the second lock.
        assertEquals(Arrays.asList(0, 0), results.stream().map(r -> r.status).collect(Collectors.toList()));
    }

    @Test
    public void failuresReportTheirStatus() {
        // no MAC address: the request cannot be made (transport failure)
        Result noMac = obtain(new Linka(null)).get(0);
        assertNull(noMac.key);
        // -1 marks a failure before any HTTP response.
        assertEquals(-1, noMac.status);

        // unknown lock (507) whose address the server refuses to bond: the HTTP code
        assertEquals(400, obtain(new Linka("not-a-mac")).get(0).status);

        // two pairings of one new lock at once: the lock takes the first session's keys and
        // rejects the second session's first key (607); the lock then has a registered key
        Linka lock = new Linka("AA:BB:CC:00:00:02");
        // The same Linka passed twice starts two sessions at once.
        List<Result> both = obtain(lock, lock);
        int[] statuses = {both.get(0).status, both.get(1).status};
        // Sorted because the order of the callbacks is not fixed.
        Arrays.sort(statuses);
        assertEquals("[0, 607]", Arrays.toString(statuses));
        // Only the winning session's two keys are on the lock.
        assertEquals(2, keysOnLock("AA:BB:CC:00:00:02").size());
        Result winner = both.get(0).status == 0 ? both.get(0) : both.get(1);
        // A later call returns the winning session's key.
        assertEquals(winner.key.getAdminKey_2(), obtain(lock).get(0).key.getAdminKey_2());
    }
}
