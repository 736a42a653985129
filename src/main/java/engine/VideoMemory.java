/*
 * Keeps a most-recently-used list of cache entries and a count of used video memory. When a
 * reservation does not fit, it evicts expired entries starting from the old end. init must run
 * first, because it sets the total and charges the shared buffer to MemoryBudget.
 */
package engine;

import common.CacheEntry;
import common.Utils;

import core.PriorityQueue;

import java.nio.ByteBuffer;

public final class VideoMemory {

    private static int videoTotal;
    private static int videoHalf;
    private static int videoUsed;
    public static ByteBuffer buffer = Utils.allocateBuffer(4195328);
    private static PriorityQueue resources = new PriorityQueue();

    public static CacheEntry touch(Object key) {
        // Moves the entry for key to the front, which marks it as most recently used.
        return (CacheEntry) resources.moveToFirst(key);
    }

    public static void init() {

        videoTotal = Settings.getInt("VideoMemory") * 1024;
        if (videoTotal < 1) {
            throw new EngineException("Video Memory must be define");
        }
        videoHalf = videoTotal / 2;
        MemoryBudget.reserve(buffer.limit());
    }

    public static void reserve(int amount) {

        if (amount > available()) {
            // Asks eviction only for the shortfall, then throws if the gap is still there.
            evict(amount - available());
        }

        if (amount > available()) {
            String msg = "Video buffer overflow " + amount + ":" + available();
            throw new EngineException(msg);
        }
        videoUsed += amount;
    }

    public static void track(CacheEntry entry) {
        reserve(entry.getMemorySize());
        // New entries go to the front, so eviction reaches them last.
        resources.appendFirst(entry);
    }

    public static int available() {
        return videoTotal - videoUsed;
    }

    public static void release(int amount) {
        videoUsed -= amount;
    }

    private static void unload(CacheEntry entry) {
        int size = entry.getMemorySize();
        entry.release();
        videoUsed -= size;
    }

    private static int evict(int amount) {

        int freed = 0;
        int index = resources.size() - 1;
        // walks from the least recently used end; stops once enough is freed or usage drops below half
        while (index >= 0) {

            CacheEntry entry = (CacheEntry) resources.get(index);
            // Entries that are not expired, or have size zero, are skipped rather than removed.
            if (entry.isExpired()) {
                int size = entry.getMemorySize();
                if (size != 0) {
                    resources.remove(index);
                    unload(entry);
                    freed += size;
                    // Example: with amount 300 and expired entries of 200 each, the first leaves
                    // 200 short, so the walk goes on while usage is at least half; after the
                    // second it stops with 400 freed.
                    if (freed < amount && videoUsed >= videoHalf) {
                        index--;
                        continue;
                    }
                    break;
                }
            }
            index--;
        }
        return freed;
    }

    public static void clearAll() {

        // Unloads every entry regardless of isExpired.
        for (int i = 0; i < resources.size(); i++) {
            CacheEntry entry = (CacheEntry) resources.get(i);
            unload(entry);
        }
        resources.clear();
    }
}
