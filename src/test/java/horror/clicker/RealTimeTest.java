/*
 * Each test first moves the Robolectric clock past the wait after the latest failed sync. It then
 * syncs and counts error log lines to learn how many source requests were made: five per sync that
 * actually runs.
 */
package horror.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * RealTime's state is static and lasts for the whole test JVM, while Robolectric sets its clock
 * back before each test. With the NativeLoader stand-in no source answers, so every sync ends in
 * the fallback to the device clock.
 */
@RunWith(RobolectricTestRunner.class)
public class RealTimeTest {
    /**
     * Ten minutes in milliseconds (600000): the tests expect a sync started less than this long
     * after the last one to make no requests.
     */
    private static final long WAIT = 1000 * 60 * 10;
    /** The latest elapsed time any test reached, and so the latest failed sync. */
    private static long sLatest = 0;

    @After
    public void keepLatest() {
        // Kept across tests because Robolectric sets the clock back, while RealTime still
        // remembers its last sync.
        sLatest = Math.max(sLatest, SystemClock.elapsedRealtime());
    }

    @Test
    public void syncFallsBackToTheDeviceClockAndCallsBackOnTheMainThread() {
        // Moving the clock on after RealTime has its offset takes getTime off the device clock
        // until the fallback.
        assertTrue(RealTime.currentTimeIsLocal());
        pastTheWait();
        List<Thread> ranOn = new ArrayList<>();
        PrintStream log = new PrintStream(new ByteArrayOutputStream(), true);
        ShadowLog.stream = log;
        synchronized (log) {
            // Holds the sync's thread at its first log line, so the second callback comes while
            // it runs.
            RealTime.syncTime(() -> ranOn.add(Thread.currentThread()));
            RealTime.syncTime(() -> ranOn.add(Thread.currentThread()));
        }
        // Callbacks only run when the main looper is idled, so neither has run yet.
        assertTrue(ranOn.isEmpty());

        idleUntil(() -> ranOn.size() == 2);
        assertEquals(List.of(Thread.currentThread(), Thread.currentThread()), ranOn);
        // Five errors mean one sync ran for both calls, with each source failing once.
        assertEquals(5, requestErrors());
        assertTrue(RealTime.currentTimeIsLocal());
        // After the fallback, getTime follows the device clock, to within a second.
        assertEquals(System.currentTimeMillis(), RealTime.getTime(), 1000);
    }

    @Test
    public void insideTheWaitTheCallbackRunsAtOnceWithNoRequest() {
        pastTheWait();
        sync();
        // WAIT - 1 ms (599999) is still inside the wait, so the callback runs in place.
        ShadowSystemClock.advanceBy(Duration.ofMillis(WAIT - 1));
        boolean[] ran = {false};
        RealTime.syncTime(() -> ran[0] = true);
        assertTrue(ran[0]);
        assertEquals(5, requestErrors());

        // That one more millisecond reaches exactly WAIT, so the wait is over and the next sync
        // makes five more requests, ten in all.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        sync();
        assertEquals(10, requestErrors());
    }

    @Test
    public void getTimeMovesWithElapsedTime() {
        sync();
        long before = RealTime.getTime();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1234));
        // Expects exactly the 1234 ms added, with no drift.
        assertEquals(before + 1234, RealTime.getTime());
    }

    @Test
    public void timeHackedStartsASyncThatStartsTheWaitAgain() {
        pastTheWait();
        RealTime.timeHacked();
        sync();
        assertEquals(5, requestErrors());

        // The sync just started by timeHacked restarted the wait, so this one makes no requests
        // and the count stays at 5.
        RealTime.timeHacked();
        sync();
        assertEquals(5, requestErrors());
    }

    private static void pastTheWait() {
        // Moves to WAIT past the latest time reached: for example, with sLatest 700000 and the
        // clock at 100, it advances by 1299900 to reach 1300000.
        ShadowSystemClock.advanceBy(Duration.ofMillis(sLatest + WAIT - SystemClock.elapsedRealtime()));
    }

    /** Syncs as the app does, and returns once the callback has run. */
    private static void sync() {
        boolean[] ran = {false};
        RealTime.syncTime(() -> ran[0] = true);
        idleUntil(() -> ran[0]);
    }

    private static void idleUntil(BooleanSupplier done) {
        // A wall-clock limit of 10 s makes the final assert fail instead of hanging the test.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the sync's background thread a chance to run between idles.
            Thread.yield();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Each source that fails logs an error with its exception. */
    private static long requestErrors() {
        // Counts only error-level lines that carry a throwable.
        return ShadowLog.getLogs().stream().filter(l -> l.type == Log.ERROR && l.throwable != null).count();
    }
}
