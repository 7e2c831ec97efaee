/*
 * Holds in-progress Retireable objects keyed by their unique id, and sweeps out the ones that
 * report they should retire. put, both get variants and size each call retire() first. retire()
 * scans the map only once more than five minutes have passed since the last sweep; it calls
 * retire() on each expired entry and drops it. remove does not trigger a sweep. The map is guarded
 * by synchronizing on it, while the sweep timestamp is static and so shared by every instance. The
 * static shouldRetire helper gives Retireable implementations a common test over stopped, started
 * and creation durations.
 */
package com.norberen.android.mobile.sdk.library;

import android.util.Log;

import com.norberen.android.mobile.sdk.library.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class RetireableCache {
    /**
     * Five times DateTimeUtil.MINUTE_IN_MILLIS must pass, as measured by
     * System.currentTimeMillis(), before another sweep runs.
     */
    private static final long RETIREMENT_PERIOD = 5 * DateTimeUtil.MINUTE_IN_MILLIS;
    private static final String TAG = "RetireableCache";
    /**
     * Static, so one sweep clock serves every cache instance; it starts at class initialization,
     * so no sweep runs during the first period.
     */
    private static long lastRetirementTime = System.currentTimeMillis();

    private Map<String,Retireable> retirees;
    RetireableCache() {
        retirees = new HashMap<>();
    }

    /**
     * Sweeps first, then stores under getUniqueId(); an entry whose id is already present replaces
     * the old one without that one's retire() being called.
     */
    void put(Retireable retiree) {
        retire();
        synchronized (retirees) {
            retirees.put(retiree.getUniqueId(), retiree);
        }
        Log.v(TAG, ".put(): Added Retiree to Cache Map. Size: " + retirees.size());
    }

    Retireable get(String uniqueId) {
        retire();
        synchronized (retirees) {
            return retirees.get(uniqueId);
        }
    }

    /**
     * Returns a new list of the entries that are instances of clazz, in HashMap iteration order,
     * or an empty list if none match.
     */
    List<Retireable> get(Class clazz) {
        retire();

        List<Retireable> lResult = new ArrayList<>();
        synchronized (retirees) {
            Iterator<String> iter = retirees.keySet().iterator();
            while (iter.hasNext() == true) {
                String strKey = iter.next();
                Retireable retirable = retirees.get(strKey);
                if (true == clazz.isInstance(retirable)) {
                    lResult.add(retirable);
                }
            }
        }
        return lResult;
    }

    /**
     * Unlike put, get and size, remove does not trigger a sweep.
     */
    Retireable remove(String uniqueId) {
        synchronized (retirees) {
            return retirees.remove(uniqueId);
        }
    }

    int size() {
        retire();
        synchronized (retirees) {
            return retirees.size();
        }
    }

    private void retire() {
        if (System.currentTimeMillis() > (lastRetirementTime + RETIREMENT_PERIOD)) { // Time to Reap!
            // Expired entries are collected first and removed in a second loop, because removing
            // from the map while iterating its key set would throw
            // ConcurrentModificationException.
            List<Retireable> toBeRemoved = new ArrayList<>();
            synchronized (retirees) {
                Iterator<String> iter = retirees.keySet().iterator();
                while (iter.hasNext() == true) {
                    String uniqueId = iter.next();
                    Retireable candidate = retirees.get(uniqueId);
                    if (true == candidate.shouldRetire()) {
                        toBeRemoved.add(candidate);
                    }
                }

                for (Retireable retiree: toBeRemoved) {
                    Log.v(TAG, ".retire(): Retiring " + retiree.getClass().getSimpleName() + " with Id: " + retiree.getUniqueId());
                    // Each entry's own retire() runs while the map lock is still held, just before
                    // its entry is removed.
                    retiree.retire();
                    retirees.remove(retiree.getUniqueId());
                }
            }

            // The clock is reset after the sweep ends, so the next sweep is due five minutes after
            // this one finished.
            lastRetirementTime = System.currentTimeMillis();
        }
    }

    /**
     * Tests three ages in order and returns true at the first that exceeds its limit: time since
     * stopped, then since started, then since creation. A duration of -1 skips the stopped or
     * started test, but the creation test always runs. Example: a stopped limit of 60000 with
     * 90000 ms since stopping returns true; a candidate started 10000 ms ago and not stopped, with
     * a started limit of 30000, falls through to the creation test.
     */
    static boolean shouldRetire(Retireable candidate, long lMaxDurationSinceStopped, long lMaxDurationSinceStarted, long lMaxDurationSinceCreated) {
        Report report = candidate.getReport();

        long lDurationSinceStopped = report.getDurationSinceStopped();
        if ((-1 != lDurationSinceStopped) && (lDurationSinceStopped > lMaxDurationSinceStopped)) {
            Log.v(TAG, ".shouldRetire(): Retiring stopped " + candidate.getClass().getSimpleName() + ": Id: " + candidate.getUniqueId() + ". Duration: " + lDurationSinceStopped);
            return true;
        }

        long lDurationSinceStarted = report.getDurationSinceStarted();
        if ((-1 != lDurationSinceStarted) && (lDurationSinceStarted > lMaxDurationSinceStarted)) {
            Log.v(TAG, ".shouldRetire(): Retiring started (but not stopped)  " + candidate.getClass().getSimpleName() + ": Id: " + candidate.getUniqueId() + ". Duration: " + lDurationSinceStarted);
            return true;
        }

        if (report.getDurationSinceCreation() > lMaxDurationSinceCreated) {
            Log.v(TAG, ".shouldRetire(): Retiring created (but not started)  " + candidate.getClass().getSimpleName() + ": Id: " + candidate.getUniqueId() + ". Duration: " + report.getDurationSinceCreation());
            return true;
        }

        return false;
    }
}
