/*
 * Runs one check against two FindReportLost classes with the same methods, one in this package and
 * one in its find subpackage. Their methods are passed as functional interfaces, so both must
 * behave alike.
 */
package com.wellelio.nut.api.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class FindReportLostTest {
    private static final long FIVE_MINUTES = 5 * 60 * 1000;

    @Test
    public void findReportLostListsUnfinishedFindsAndKnowsRecentOnes() {
        FindReportLost lost = new FindReportLost();
        // Each lost::insert is resolved against its own target type: Boolean for the finished flag
        // and Long for the time.
        check(lost::insert, lost::insert, lost::get, lost::isExist);
    }

    @Test
    public void theFindVersionListsUnfinishedFindsAndKnowsRecentOnes() {
        com.wellelio.nut.api.ble.find.FindReportLost lost = new com.wellelio.nut.api.ble.find.FindReportLost();
        check(lost::insert, lost::insert, lost::get, lost::isExist);
    }

    private static void check(BiConsumer<String, Boolean> insertFinished, BiConsumer<String, Long> insertTime,
                              Supplier<List<String>> get, Predicate<String> isExist) {
        // get is null while empty, then lists only keys inserted as unfinished, so b is left out.
        assertNull(get.get());
        insertFinished.accept("a", false);
        insertFinished.accept("b", true);
        assertEquals(Collections.singletonList("a"), get.get());

        insertTime.accept("a", System.currentTimeMillis());
        insertTime.accept("c", System.currentTimeMillis());
        // A recent time counts only for a key inserted before with a flag, so a is known and c is
        // not. A time five minutes old no longer counts.
        assertTrue(isExist.test("a"));
        assertFalse(isExist.test("c"));
        insertTime.accept("a", System.currentTimeMillis() - FIVE_MINUTES);
        assertFalse(isExist.test("a"));
    }
}
