/*
 * Checks iteration over IntRange and IntProgression, the iterator's end and its read-only
 * behaviour, and IntRange equality, hashing and text form.
 */
package app.range;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class IntRangeTest {
    static List<Integer> values(Iterable<Integer> progression) {
        List<Integer> values = new ArrayList<>();
        for (int value : progression) values.add(value);
        return values;
    }

    @Test
    public void iteratesToTheLastReachableValue() {
        assertEquals(List.of(1, 2, 3, 4), values(new IntRange(1, 4, 1)));
        // last is 8 − ((8 mod 3) − (1 mod 3)) mod 3 = 8 − 1 = 7, so the walk ends on 7.
        assertEquals(List.of(1, 4, 7), values(new IntProgression(1, 8, 3)));
        // With step −2, the end moves up instead: 0 + ((5 mod 2) − (0 mod 2)) mod 2 = 1.
        assertEquals(List.of(5, 3, 1), values(new IntProgression(5, 0, -2)));
        assertEquals(List.of(), values(new IntRange(5, 3, 1)));
        // The walk has to stop on Integer.MAX_VALUE rather than stepping past it.
        assertEquals(List.of(Integer.MAX_VALUE - 1, Integer.MAX_VALUE), values(new IntRange(Integer.MAX_VALUE - 1, Integer.MAX_VALUE, 1)));
    }

    @Test
    public void theIteratorStopsAndIsReadOnly() {
        Iterator<Integer> iterator = new IntRange(1, 1, 1).iterator();
        assertEquals(1, (int) iterator.next());
        assertFalse(iterator.hasNext());
        assertThrows(NoSuchElementException.class, iterator::next);
        assertThrows(NoSuchElementException.class, IntRange.EMPTY.iterator()::next);
        assertThrows(UnsupportedOperationException.class, iterator::remove);
    }

    @Test
    public void equalityIgnoresStepAndEmptyBounds() {
        // Equality and hash look only at the bounds, so steps 1 and 2 over 1..5 compare equal.
        assertEquals(new IntRange(1, 5, 1), new IntRange(1, 5, 2));
        assertEquals(new IntRange(1, 5, 1).hashCode(), new IntRange(1, 5, 2).hashCode());
        assertNotEquals(new IntRange(1, 5, 1), new IntRange(1, 6, 1));
        // Any empty range equals EMPTY, and an empty range hashes to −1.
        assertEquals(IntRange.EMPTY, new IntRange(5, 3, 1));
        assertEquals(-1, new IntRange(5, 3, 1).hashCode());
        // Same values but a different class, so they are not equal.
        assertNotEquals(new IntRange(1, 5, 1), new IntProgression(1, 5, 1));
        assertEquals("1..5", new IntRange(1, 5, 1).toString());
    }
}
