/*
 * Drives RealTime as the app would: it starts a sync, pumps the main looper until the callback
 * prints the synced time and whether it is local, and then forces a resync. The only shared state
 * is the static flag, which the callback sets.
 */
package horror.clicker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's part, from the main thread: sync, read the time in the callback, then force a resync.
 * Run it with mvn -B -q test -Dtest=RealTimeExample
 */
@RunWith(RobolectricTestRunner.class)
public class RealTimeExample {
    private static boolean sSynced = false;

    @Test
    public void run() throws InterruptedException {
        // Sends Robolectric's captured log to standard output, so RealTime's log lines appear
        // beside the printed time.
        ShadowLog.stream = System.out;

        RealTime.syncTime(RealTimeExample::onSync);
        // The callback only runs when the main looper is idled, so this loop pumps it every 10 ms
        // until the flag is set.
        while (!sSynced) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        RealTime.timeHacked();
        // Nothing waits for this second callback, so the test can end before it prints.
        RealTime.syncTime(RealTimeExample::onSync);
    }

    private static void onSync() {
        System.out.println("Time: " + new Date(RealTime.getTime()) + ", local: " + RealTime.currentTimeIsLocal());
        sSynced = true;
    }
}
