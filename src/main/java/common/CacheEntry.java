/*
 * Entries report their own size and free their own resources, so a cache can budget memory without
 * knowing the concrete type.
 */
package common;

/**
 * What ResourceCache, VideoMemory and MemoryBudget hold. Entries are looked up with equals(key).
 */
public interface CacheEntry {
    /** True when not used this frame, so the entry may be evicted. */
    boolean isExpired();
    int getMemorySize();
    void release();
}
