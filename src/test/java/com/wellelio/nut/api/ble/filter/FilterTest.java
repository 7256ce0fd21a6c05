/*
 * Tests RssiFilter, which smooths readings and holds back sudden jumps, and AlertFilter, which
 * keeps connect, out-of-range and disconnect marks per key.
 */
package com.wellelio.nut.api.ble.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    private final RssiFilter mRssiFilter = new RssiFilter();

    private long filter(long rssi) {
        return mRssiFilter.filterRssi("tag", rssi);
    }

    private void steadyAt(long rssi) {
        for (int i = 0; i < 3; i++) {
            filter(rssi);
        }
    }

    @Test
    public void aReadingOutOfRangeGivesTheLastAverage() {
        // With no history yet, an out-of-range 0 gives -50. After two -60 readings, both -121 and
        // 0 are rejected and return -60.
        assertEquals(-50L, filter(0));
        filter(-60);
        filter(-60);
        assertEquals(-60L, filter(-121));
        assertEquals(-60L, filter(0));
    }

    @Test
    public void aJumpIsHeldBackUntilTheNextReadingConfirmsIt() {
        steadyAt(-60);
        // With the weights noted below, 0.3 × -60 + 0.7 × -67 = -64.9, which comes back as -64.
        assertEquals(-60L, filter(-67));
        // -60 -60 -60 -67 -67 weighted 5, 10, 15, 20 and 50 percent
        assertEquals(-64L, filter(-67));
    }

    @Test
    public void aJumpThatIsNotConfirmedIsDropped() {
        steadyAt(-60);
        // Here the -64 is weighted 50 percent against -60 for the rest: 0.5 × -60 + 0.5 × -64 =
        // -62.
        assertEquals(-60L, filter(-80));
        // -60 -60 -60 -60 -64: the -80 never counts
        assertEquals(-62L, filter(-64));
    }

    @Test
    public void alertFilterKeepsEachTypePerKey() {
        AlertFilter filter = new AlertFilter();
        filter.insert(AlertFilter.TYPE_CONNECT, "a");
        filter.insert(AlertFilter.TYPE_OUT_RANGE, "a");
        filter.insert(AlertFilter.TYPE_DISCONNECT, "b");
        // An empty key is not kept, so isConn("") stays false.
        filter.insert(AlertFilter.TYPE_CONNECT, "");
        assertTrue(filter.isConn("a") && filter.isOut("a") && filter.isDisConn("b"));
        assertFalse(filter.isDisConn("a") || filter.isConn("b") || filter.isConn(""));

        filter.clear(AlertFilter.TYPE_OUT_RANGE, "a");
        assertTrue(filter.isConn("a"));
        assertFalse(filter.isOut("a"));

        // With false, b keeps its disconnect mark; with true, the marks a and b held are all gone.
        filter.processFilter("b", false);
        assertTrue(filter.isDisConn("b"));
        filter.processFilter("a", true);
        filter.processFilter("b", true);
        assertFalse(filter.isConn("a") || filter.isOut("a") || filter.isDisConn("b"));
    }
}
