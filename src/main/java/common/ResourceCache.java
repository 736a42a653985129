/*
 * Keeps cache entries in a priority queue and tracks their total size against a byte ceiling and
 * floor. put adds each entry at the front and evicts expired entries when the ceiling is passed.
 * evict and evictableSize scan from the last index backwards, skipping entries still in use, and
 * stop once usage would fall below the floor.
 */
package common;

import core.ObjQueue;
import core.PriorityQueue;
import engine.EngineException;

public final class ResourceCache
{
    private PriorityQueue entries;
    private int usedBytes, minBytes, maxBytes;

    public ResourceCache()
    {
        entries = new PriorityQueue();
        // With no bounds, put never evicts and the floor never ends an eviction scan.
        maxBytes = Integer.MAX_VALUE;
        minBytes = 0;
    }

    public ResourceCache(int minBytes, int maxBytes)
    {
        entries = new PriorityQueue();
        this.minBytes = minBytes;
        this.maxBytes = maxBytes;
    }

    private void releaseEntry(CacheEntry entry)
    {
        usedBytes -= entry.getMemorySize();
        entry.release();
    }

    public int evict(int bytes)
    {
        int freedBytes = 0;

        for (int i = entries.size() - 1; i >= 0; i--)
        {
            CacheEntry entry = (CacheEntry)entries.get(i);

            if (!entry.isExpired())
            {
                continue;
            }

            int entrySize = entry.getMemorySize();

            if (entrySize == 0)
            {
                continue;
            }

            entries.remove(i);
            releaseEntry(entry);

            // With 120 bytes used, a floor of 50 and a request for 20, one expired 30-byte entry
            // frees enough and ends the scan.
            if ((freedBytes += entrySize) >= bytes || usedBytes < minBytes)
            {
                break;
            }
        }

        return freedBytes;
    }

    public CacheEntry get(Object target)
    {
        return (CacheEntry)entries.moveToFirst(target);
    }

    public ObjQueue getEntries()
    {
        return entries;
    }

    public void put(CacheEntry entry)
    {
        // Eviction is asked for exactly the overshoot; the entry is added even if less is freed,
        // and the exception then reports used and maximum bytes.
        if (((usedBytes += entry.getMemorySize()) > maxBytes))
        {
            evict(usedBytes - maxBytes);
        }

        entries.appendFirst(entry);

        if (usedBytes > maxBytes)
        {
            throw new EngineException("Memory customBuffer overflow " + usedBytes + ":" + maxBytes);
        }
    }

    public int evictableSize()
    {
        int allowance = 0;

        for (int i = entries.size() - 1; i >= 0; i--)
        {
            CacheEntry entry = (CacheEntry)entries.get(i);

            if (!entry.isExpired())
            {
                continue;
            }

            // The entry that crosses the floor is still counted: 100 used, floor 50 and expired
            // sizes 30 and 30 return 60.
            if (usedBytes - (allowance += entry.getMemorySize()) < minBytes)
            {
                break;
            }
        }

        return allowance;
    }

    public void clear()
    {
        for (int i = 0; i < entries.size(); i++)
        {
            releaseEntry((CacheEntry)entries.get(i));
        }

        entries.clear();
    }
}
