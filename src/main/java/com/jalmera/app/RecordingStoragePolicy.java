/*
 * Sorts free storage into three levels against a reserve and a start margin: blocked below reserve
 * plus margin, warning below reserve plus three margins, OK above that; canStart allows anything
 * but blocked.
 */
package com.jalmera.app;

final class RecordingStoragePolicy {
    private RecordingStoragePolicy() {}

    enum Level { OK, WARNING, BLOCKED }

    /**
     * A new session requires free space of at least the reserve plus the
     * start margin.
     */
    static boolean canStart(long freeBytes, long reserveBytes, long startMarginBytes) {
        return evaluate(freeBytes, reserveBytes, startMarginBytes) != Level.BLOCKED;
    }

    static Level evaluate(long freeBytes, long reserveBytes, long startMarginBytes) {
        if (freeBytes < 0 || reserveBytes < 0 || startMarginBytes < 0) return Level.BLOCKED;
        if (reserveBytes > Long.MAX_VALUE - startMarginBytes) return Level.BLOCKED;
        long startable = reserveBytes + startMarginBytes;
        if (freeBytes < startable) return Level.BLOCKED;
        // Both sums saturate at Long.MAX_VALUE instead of wrapping; e.g. reserve 100 and margin 50
        // block below 150 and warn below 250.
        long warningMargin = startMarginBytes > Long.MAX_VALUE / 3 ? Long.MAX_VALUE : startMarginBytes * 3;
        long warningFloor = reserveBytes > Long.MAX_VALUE - warningMargin ? Long.MAX_VALUE : reserveBytes + warningMargin;
        return freeBytes < warningFloor ? Level.WARNING : Level.OK;
    }
}
