package xyz.vellatia.tveasy;

/**
 * Holds one resolved Migu address for one programme. Main thread only.
 */
final class MiguPrefetchCache {
    private final long maxAgeMs;
    private String programId = "";
    private String url = "";
    private long storedAtMs;

    MiguPrefetchCache(long maxAgeMs) {
        this.maxAgeMs = maxAgeMs;
    }

    void put(String programId, String url, long nowMs) {
        this.programId = programId;
        this.url = url;
        storedAtMs = nowMs;
    }

    boolean isFreshFor(String programId, long nowMs) {
        return !url.isEmpty() && this.programId.equals(programId)
                && nowMs - storedAtMs <= maxAgeMs;
    }

    /**
     * Gives the address at most once. A stale entry is dropped and gives "".
     */
    String take(String programId, long nowMs) {
        if (!this.programId.equals(programId)) return "";
        String result = isFreshFor(programId, nowMs) ? url : "";
        clear();
        return result;
    }

    void clear() {
        programId = "";
        url = "";
        storedAtMs = 0L;
    }
}
