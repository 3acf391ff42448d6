/*
 * Checks which chosen class ids a theory page applies to. The page marked 0 that lists classes 1
 * and 3 must match a choice holding 3 but not one of only 4, and the page marked 1 that lists 3
 * must not match 3.
 */
package com.jalreza.de.units;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TheoryPageTest {

    @Test
    public void theoryPageAppliesOnlyToItsListedClassesWhenMarkedForAll() {
        InfoEntry forAll = new InfoEntry(1, 0, "Vorfahrt", "<p>rechts vor links</p>", 1, "1,3");
        InfoEntry restricted = new InfoEntry(2, 1, "Anhänger", "<p>Stützlast</p>", 2, "3");

        assertTrue(forAll.appliesToAny(new ArrayList<>(Arrays.asList(7, 3))));
        assertFalse(forAll.appliesToAny(new ArrayList<>(Arrays.asList(4))));
        assertFalse(restricted.appliesToAny(new ArrayList<>(Arrays.asList(3))));
    }
}
