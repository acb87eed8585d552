/*
 * Keeps an estimate of real wall-clock time as an offset added to SystemClock.elapsedRealtime(),
 * so results do not follow later changes to the device clock. The offset starts from the device
 * clock. A background thread replaces it with a date read from HTTP response header fields, trying
 * a list of servers in order until one parses. syncTime lets only one such thread run at a time,
 * skips attempts within ten minutes of a failed one, and queues callbacks that are posted to the
 * main-thread Handler or run directly once the thread ends. getTime starts a sync while none has
 * succeeded, and timeHacked forces a fresh one even after success.
 */
package horror.clicker;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import horror.clicker.grannyhorror.grannygame.scarygranny.horrorgame.Runable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

class RealTime {
    static Object holder = null;
    /**
     * Endpoints tried in array order by requestRealTime: index 0 first, and each failure moves on
     * to the next.
     */
    private static String[] mTimeStampGetters = {
            NativeLoader.decode(1, NativeLoader.code(new Object[]{NativeLoader.some(97, 49, 83, 72, 82, 48, 99, 68, 111, 118, 76, 50, 100, 118, 98, 50, 100, 115, 90, 83, 53, 106, 98, 50, 48, 118)})),
            NativeLoader.decode(1, NativeLoader.code(new Object[]{NativeLoader.some(97, 49, 83, 72, 82, 48, 99, 68, 111, 118, 76, 50, 90, 104, 89, 50, 86, 105, 98, 50, 57, 114, 76, 109, 78, 118, 98, 83, 56, 61)})),
            NativeLoader.decode(1, NativeLoader.code(new Object[]{NativeLoader.some(97, 49, 83, 72, 82, 48, 99, 68, 111, 118, 76, 50, 108, 117, 99, 51, 82, 104, 90, 51, 74, 104, 98, 83, 53, 106, 98, 50, 48, 118)})),
            NativeLoader.decode(1, NativeLoader.code(new Object[]{NativeLoader.some(97, 49, 83, 72, 82, 48, 99, 68, 111, 118, 76, 51, 82, 51, 97, 88, 82, 48, 90, 88, 73, 117, 89, 50, 57, 116, 76, 119, 61, 61)})),
            NativeLoader.decode(1, NativeLoader.code(new Object[]{NativeLoader.some(97, 49, 83, 72, 82, 48, 99, 68, 111, 118, 76, 51, 70, 49, 90, 88, 74, 53, 76, 110, 108, 104, 97, 71, 57, 118, 89, 88, 66, 112, 99, 121, 53, 106, 98, 50, 48, 118)})),
    };

    /**
     * Offset in ms that turns elapsedRealtime into wall-clock time. It is volatile because the
     * sync thread writes it while other threads read it in getTime.
     */
    private static volatile long mDifferenceTFSandServerTime;
    /**
     * Set only when a server time was obtained and never cleared, so after that getTime stops
     * triggering syncs.
     */
    private static boolean mSuccessSynced = false;
    /**
     * Wall-clock estimate (elapsedRealtime plus offset) at the last failed attempt, or 0 until one
     * fails. syncTime measures its ten-minute back-off from this value.
     */
    private static long mLastFailedSync = 0;
    /**
     * Set by timeHacked to force a sync after success. It is cleared when a sync finishes or when
     * a call does not start one.
     */
    private static boolean mImmediatelySync = false;
    /**
     * Set on the calling thread before the sync thread starts and cleared by that thread, so at
     * most one sync runs at a time.
     */
    private static boolean mSynchronizationInProgress = false;
    /**
     * Synchronized because callers add to it while the sync thread drains it. The drain also
     * copies and clears under the list's lock.
     */
    private static List<Runnable> mOnSyncCallbacks = Collections.synchronizedList(new ArrayList<>());
    /**
     * Created only if syncTime is first reached on the main thread. Without it, callbacks run on
     * the sync thread.
     */
    private static Handler mHandler = null;

    static {
        // Until a sync succeeds, getTime returns device time: currentTimeMillis 1,000,000 with
        // elapsedRealtime 400 gives an offset of 999,600.
        mDifferenceTFSandServerTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * True while no server sync has succeeded, meaning getTime is derived from the device clock.
     */
    public static boolean currentTimeIsLocal()
    {
        return !mSuccessSynced;
    }

    public static long getTime()
    {
        // syncTime returns at once when a sync is running or the back-off applies, so this line
        // uses whatever offset is current.
        if (!mSuccessSynced) syncTime(null);

        // elapsedRealtime counts from boot and ignores clock changes, so editing the device time
        // does not shift this result.
        return SystemClock.elapsedRealtime() + mDifferenceTFSandServerTime;
    }

    /**
     * Returns server time in ms from the endpoint at the given index onward, moving to index+1 on
     * any exception. It returns -1 once the index runs past the end: with five endpoints all
     * failing, calls go 0 through 5, and index 5 yields -1.
     */
    private static long requestRealTime(int timeStampGetterIndex) {

        if (timeStampGetterIndex > -1 && timeStampGetterIndex < mTimeStampGetters.length) {

            String uri = mTimeStampGetters[timeStampGetterIndex];

            try {

                // Reads the values of one named header. If the header is absent, get returns null
                // and dates.get(0) throws, which lands in the catch and tries the next endpoint.
                List<String> dates = HTTP.getHeaderFields(uri)
                        .get(NativeLoader.decode(1, NativeLoader.code(new Object[]{NativeLoader.some(82, 49, 71, 71, 70, 48, 90, 81, 61, 61)})));

                holder = null;
                Runable.pull("requestRealTime");

                // Locale.US makes month and day names parse the same on any device locale. A
                // ParseException also falls through to the next endpoint.
                long realTime = new SimpleDateFormat(NativeLoader.decode(1, NativeLoader.code(new Object[]{NativeLoader.some(82, 104, 120, 83, 119, 103, 90, 71, 81, 103, 84, 85, 49, 78, 73, 72, 108, 53, 101, 88, 107, 103, 83, 69, 103, 54, 98, 87, 48, 54, 99, 51, 77, 103, 101, 103, 61, 61)})), Locale.US).parse(dates.get(0)).getTime();

                // A negative parsed time is treated as a failure, and the throw sends it to the
                // catch like any other error.
                if (realTime > -1) {

                    Debug.log(String.format(Locale.US, NativeLoader.decode(1, NativeLoader.code(new Object[]{NativeLoader.some(81, 120, 67, 88, 66, 119, 98, 72, 107, 103, 100, 71, 108, 116, 90, 83, 65, 108, 90, 67, 66, 109, 99, 109, 57, 116, 73, 67, 86, 122)})), realTime, uri));

                } else {

                    throw new Exception(NativeLoader.decode(1, NativeLoader.code(new Object[]{NativeLoader.some(85, 121, 87, 109, 86, 120, 100, 87, 86, 122, 100, 67, 66, 109, 99, 109, 57, 116, 73, 65, 61, 61)})) + uri + NativeLoader.decode(1, NativeLoader.code(new Object[]{NativeLoader.some(73, 97, 109, 71, 108, 122, 73, 71, 74, 104, 90, 67, 52, 103, 85, 109, 86, 120, 100, 87, 86, 122, 100, 67, 66, 117, 90, 88, 104, 48, 76, 103, 61, 61)})));
                }

                return realTime;

            } catch (Exception e) {

                Debug.error(String.format(Locale.US, NativeLoader.decode(1, NativeLoader.code(new Object[]{NativeLoader.some(82, 122, 75, 88, 74, 121, 98, 51, 73, 103, 90, 50, 86, 48, 73, 72, 74, 108, 89, 87, 119, 103, 100, 71, 108, 116, 90, 83, 66, 109, 99, 109, 57, 116, 73, 67, 86, 122)})), uri), e);

                // Recursion depth is bounded by the number of endpoints, since the index check
                // ends it.
                return requestRealTime(timeStampGetterIndex + 1);
            }
        }

        return -1;
    }

    /**
     * Starts at most one background sync and arranges for onSync to run when it ends. onSync may
     * instead run immediately on the calling thread, when no sync is needed or the back-off
     * applies.
     */
    public static void syncTime(final Runnable onSync) {
        // Proceeds only if there is no success yet or a sync was forced, and no sync is already
        // running.
        if(((mSuccessSynced == false) || (mImmediatelySync==true))  &&  (mSynchronizationInProgress==false)) {
            if (mSuccessSynced==false) {
                // The ten-minute back-off minus time elapsed since the failure. A failure at
                // 5,000,000 checked at 5,200,000 leaves 400,000 ms. With mLastFailedSync still 0
                // the value is negative, so the first attempt proceeds.
                long sleepForMs = (1000 * 60 * 10) - (SystemClock.elapsedRealtime() + mDifferenceTFSandServerTime) + mLastFailedSync;
                // Remaining wait before another attempt after a failed sync.
                if (    (sleepForMs > 0) ) {
                    holder = null;
                    Debug.log(NativeLoader.decode(1,NativeLoader.code(new Object[]{NativeLoader.some(81,118,71,50,70,117,74,51,81,103,99,51,108,117,89,121,66,48,97,87,49,108,76,105,66,69,90,87,120,104,101,83,66,105,90,88,82,51,90,87,86,117,73,71,90,104,97,87,120,108,90,67,66,122,101,87,53,106,76,105,66,85,97,87,49,108,73,71,120,108,90,110,81,103)})) + sleepForMs);
                    if (onSync != null) {
                        Runable.pull("syncTime");
                        Debug.log(NativeLoader.decode(1,NativeLoader.code(new Object[]{NativeLoader.some(85,118,109,51,108,117,89,121,66,48,97,87,49,108,73,72,100,112,100,71,103,103,90,71,86,115,89,88,107,117,73,69,82,118,73,71,78,104,98,71,120,105,89,87,78,114,73,71,53,118,100,119,61,61)})));
                        // During back-off the callback runs synchronously on the caller's thread
                        // and is not queued.
                        onSync.run();
                    }
                    // Dropping the forced flag here keeps it from carrying into a later call.
                    mImmediatelySync = false;
                    return;
                }
            }

            // A Handler on the main looper is made only from the main thread, and then reused for
            // every later callback.
            if (mHandler == null && Looper.getMainLooper().getThread() == Thread.currentThread()) {
                mHandler = new Handler(Looper.getMainLooper());
            }

            // Queued and flagged before the thread starts, so a call made before it runs queues its
            // callback behind this one.
            if (onSync != null) {
                mOnSyncCallbacks.add(onSync);
            }
            // Set before start() so a second call arriving before the thread runs sees it and
            // queues its callback.
            mSynchronizationInProgress=true;
            new Thread() {
                @Override public void run() {
                    {
                        try{
                            Debug.log(String.format(Locale.US, NativeLoader.decode(1,NativeLoader.code(new Object[]{NativeLoader.some(85,118,109,51,108,117,89,50,104,121,98,50,53,112,101,109,85,103,99,109,86,104,98,67,66,48,97,87,49,108,76,105,66,84,101,87,53,106,90,87,81,111,74,88,77,112,76,67,66,74,98,87,49,108,90,71,108,104,100,71,86,115,101,83,103,108,99,121,107,115,73,69,82,112,90,109,90,108,99,109,86,117,89,50,85,111,74,87,81,112)})),mSuccessSynced, mImmediatelySync,mDifferenceTFSandServerTime));
                            // Blocks this background thread while it works through the endpoints
                            // in turn.
                            long serverTime=requestRealTime(0);
                            if (serverTime>-1) {
                                // Server time minus elapsedRealtime when it returned: server
                                // 1,700,000 at elapsed 500 gives an offset of 1,699,500.
                                mDifferenceTFSandServerTime = serverTime - SystemClock.elapsedRealtime();
                                mSuccessSynced=true;
                                Runable.pull("run");
                                Debug.log(String.format(Locale.US, NativeLoader.decode(1,NativeLoader.code(new Object[]{NativeLoader.some(86,117,109,71,108,116,90,83,66,122,100,87,78,106,90,88,78,122,73,72,78,53,98,109,78,108,90,67,52,103,82,71,108,109,90,109,86,121,90,87,53,106,90,83,65,57,73,67,86,107)})),mDifferenceTFSandServerTime));
                            }
                            else if (mSuccessSynced==true) {
                                // An earlier success keeps its offset when this attempt fails.
                                Debug.log(String.format(Locale.US, NativeLoader.decode(1,NativeLoader.code(new Object[]{NativeLoader.some(86,117,109,71,108,116,90,83,66,117,98,51,81,103,99,51,108,117,89,50,86,107,76,105,66,67,100,88,81,103,99,72,74,108,100,109,108,118,100,88,78,115,101,83,66,122,101,87,53,106,73,71,108,122,73,72,78,49,89,50,78,108,99,51,77,117,73,69,78,104,98,71,77,103,100,50,108,48,97,67,66,118,98,71,81,103,90,71,70,48,89,83,52,103,82,71,108,109,90,109,86,121,90,87,53,106,90,83,65,57,73,67,86,107)})),mDifferenceTFSandServerTime));
                            }

                            else {
                                // With no success ever, the offset returns to the device clock.
                                // The failure time is recorded, which starts the ten-minute
                                // back-off.
                                mDifferenceTFSandServerTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
                                mLastFailedSync = SystemClock.elapsedRealtime() + mDifferenceTFSandServerTime;
                                Debug.log(String.format(Locale.US, NativeLoader.decode(1,NativeLoader.code(new Object[]{NativeLoader.some(86,117,109,71,108,116,90,83,66,117,98,51,81,103,99,51,108,117,89,50,86,107,76,105,66,68,89,87,120,106,73,71,82,112,90,109,90,108,99,109,86,117,89,50,85,103,100,50,108,48,97,67,66,48,97,87,49,108,73,71,90,121,98,50,48,103,90,71,86,50,97,87,78,108,76,105,66,69,97,87,90,109,90,88,74,108,98,109,78,108,73,68,48,103,74,87,81,61)})),mDifferenceTFSandServerTime));
                            }
                        }
                        catch (Throwable e){
                            // On any Throwable the flags are cleared and queued callbacks
                            // delivered before rethrowing. Waiting callers are still notified, and
                            // later calls can start a new sync.
                            mImmediatelySync = false;
                            mSynchronizationInProgress=false;
                            if (mOnSyncCallbacks.size() > 0) {
                                List<Runnable> tasks;
                                synchronized (mOnSyncCallbacks) {
                                    // The copy and clear happen under the list's lock, so a
                                    // callback added meanwhile is neither lost nor run twice. The
                                    // callbacks then run outside the lock.
                                    tasks = new ArrayList<>(mOnSyncCallbacks);
                                    mOnSyncCallbacks.clear();
                                }
                                Debug.log(NativeLoader.decode(1,NativeLoader.code(new Object[]{NativeLoader.some(85,118,109,51,108,117,89,121,66,48,97,87,49,108,73,72,66,121,98,50,78,108,99,51,77,103,90,71,57,117,90,83,52,103,84,71,70,49,98,109,78,111,73,65,61,61)})) + tasks.size() + NativeLoader.decode(1,NativeLoader.code(new Object[]{NativeLoader.some(73,105,79,71,78,104,98,71,120,105,89,87,78,114,99,121,66,105,97,87,53,107,90,87,81,103,100,71,56,103,100,71,104,112,99,121,66,119,99,109,57,106,90,88,78,122)})));
                                for (Runnable task : tasks) {
                                    if (task != null) {
                                        // With a Handler, callbacks run on the main thread;
                                        // otherwise they run here on the sync thread.
                                        if (mHandler != null) {
                                            mHandler.post(task);
                                        } else {
                                            task.run();
                                        }
                                    }
                                }
                            }
                            // Rethrowing ends the sync thread once cleanup is done.
                            throw e;
                        }
                        // The normal path clears the flags and delivers callbacks the same way as
                        // the error path.
                        mImmediatelySync = false;
                        mSynchronizationInProgress=false;
                        if (mOnSyncCallbacks.size() > 0) {
                            List<Runnable> tasks;
                            synchronized (mOnSyncCallbacks) {
                                tasks = new ArrayList<>(mOnSyncCallbacks);
                                mOnSyncCallbacks.clear();
                            }
                            Debug.log(NativeLoader.decode(1,NativeLoader.code(new Object[]{NativeLoader.some(85,118,109,51,108,117,89,121,66,48,97,87,49,108,73,72,66,121,98,50,78,108,99,51,77,103,90,71,57,117,90,83,52,103,84,71,70,49,98,109,78,111,73,65,61,61)})) + tasks.size() + NativeLoader.decode(1,NativeLoader.code(new Object[]{NativeLoader.some(73,105,79,71,78,104,98,71,120,105,89,87,78,114,99,121,66,105,97,87,53,107,90,87,81,103,100,71,56,103,100,71,104,112,99,121,66,119,99,109,57,106,90,88,78,122)})));
                            for (Runnable task : tasks) {
                                if (task != null) {
                                    if (mHandler != null) {
                                        mHandler.post(task);
                                    } else {
                                        task.run();
                                    }
                                }
                            }
                        }
                    }
                }
            }.start();
        } else {
            // Any call that does not start a sync drops the forced flag.
            mImmediatelySync = false;
            if (mSynchronizationInProgress) {
                // A sync is already running: queue the callback for when it finishes.
                if (onSync != null) {
                    Debug.log(NativeLoader.decode(1,NativeLoader.code(new Object[]{NativeLoader.some(83,97,71,71,70,122,73,71,70,106,100,71,108,50,90,83,66,48,97,87,49,108,73,72,78,53,98,109,77,103,99,72,74,118,89,50,86,122,99,121,52,103,81,109,108,117,90,67,66,106,89,87,120,115,89,109,70,106,97,121,66,48,98,121,66,48,97,71,108,122,73,72,66,121,98,50,78,108,99,51,77,61)})));
                    mOnSyncCallbacks.add(onSync);
                }
            } else if (onSync != null) {
                // Already synced and not forced, so the callback runs right away on the caller's
                // thread.
                onSync.run();
            }
        }
    }

    /**
     * Forces a new sync even after success. If a sync is already running, syncTime takes its else
     * branch, which clears the flag, so no second sync starts.
     */
    public static void timeHacked() {
        mImmediatelySync = true;
        syncTime(null);
    }
}
