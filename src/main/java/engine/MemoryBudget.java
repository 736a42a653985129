/*
 * Tracks a shared memory budget and, when a reservation would use it up, evicts from registered
 * caches, largest evictable first. initBudget must run first; while remaining is -1, reserve
 * subtracts without evicting.
 */
package engine;

import common.ResourceCache;

import core.ObjVector;

public class MemoryBudget {

    private static ObjVector caches = new ObjVector();
    private static int remaining = -1;

    public static void initBudget() {
        // The budget is 1024 times the difference of the two settings.
        remaining = (Settings.getInt("TotalMemory") - Settings.getInt("KeepMemory")) * 1024;
    }

    public static void reserve(int amount) {
        int current = remaining;
        // A negative remaining skips eviction, so the value just keeps dropping.
        if (current <= amount && current >= 0) {
            makeRoom(amount, true);
            current = remaining;
        }
        remaining = current - amount;
    }

    private static void makeRoom(int requested, boolean strict) {

        while (true) {

            ResourceCache best = null;
            // Caches offering 65536 or less are never chosen; if none offers more, strict mode
            // throws and tryReserve just returns.
            int bestAvailable = 65536;

            for (int i = 0; i < caches.size(); i++) {

               ResourceCache cache = (ResourceCache) caches.get(i);
               int available = cache.evictableSize();
               if (available > bestAvailable) {
                   bestAvailable = available;
                   best = cache;
               }
            }

            if (best == null) {
                if (strict) {
                   String msg = "System memory overflow " + requested + ":" + remaining;
                   throw new EngineException(msg);
                }
                return;
            }
            // Evicts the smaller of the request and the offer, then loops until remaining exceeds
            // requested.
            int needed = Math.min(requested, bestAvailable);
            best.evict(needed);
            if (remaining > requested) {
                return;
            }
        }
    }

    public static void register(ResourceCache cache) {
        if (caches.indexOf(cache) >= 0) {
            return;
        }
        caches.append(cache);
    }

    public static int getRemaining() {
        return remaining;
    }

    public static void tryReserve(int amount) {
        int current = remaining;
        if (current <= amount && current >= 0) {
            makeRoom(amount, false);
        }
    }

    public static void restore(int amount) {
        remaining += amount;
    }
}
