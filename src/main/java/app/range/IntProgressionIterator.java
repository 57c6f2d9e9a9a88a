/*
 * Walks an arithmetic sequence from first toward last, adding step after each returned value and
 * ending once the value equal to finalElement has been returned. hasNext doubles as the end flag
 * that nextInt clears on that last value, and next holds the value the following call returns.
 */
package app.range;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * An iterator over a progression of values of type `Int`.
 */
public final class IntProgressionIterator implements Iterator, KMappedMarker {
    // the number by which the value is incremented on each step
    public final int step;
    public final int finalElement;
    public boolean hasNext;
    public int next;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        finalElement = last;
        // A positive step needs first <= last and any other step needs first >= last, so (5, 1, 1)
        // starts with hasNext false and yields nothing.
        hasNext = step > 0 ? first <= last : first >= last;
        // For an empty sequence next is set to finalElement, so the first nextInt call takes the
        // equality branch and throws because hasNext is already false.
        next = hasNext ? first : finalElement;
    }

    @Override
    public final boolean hasNext() {
        return hasNext;
    }

    @Override
    public final Object next() {
        return nextInt();
    }

    public final int nextInt() {
        int value = next;
        // Reaching finalElement returns it once and clears hasNext; with first 1, last 3 and step
        // 1 the calls return 1, 2, 3 and a fourth call throws.
        if (value == finalElement) {
            if (!hasNext) {
                throw new NoSuchElementException();
            }
            hasNext = false;
            return value;
        }
        next = step + value;
        return value;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
