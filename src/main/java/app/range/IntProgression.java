package app.range;

import java.util.Iterator;

/**
 * Values from first in whole steps up to last. last is the last value reachable from first, so
 * IntProgressionIterator can stop on it exactly: 1, 7 with step 3 keeps 7, 1, 8 with step 3 gives 7.
 */
public class IntProgression implements Iterable<Integer> {
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int start, int endInclusive, int step) {
        this.first = start;
        this.last = lastReachable(start, endInclusive, step);
        this.step = step;
    }

    public boolean isEmpty() {
        return step > 0 ? first > last : first < last;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<Integer> iterator() {
        return new IntProgressionIterator(first, last, step);
    }

    // Works on remainders, so a range near Integer.MAX_VALUE does not overflow.
    private static int lastReachable(int start, int end, int step) {
        if (step > 0) return start >= end ? end : end - modulo(modulo(end, step) - modulo(start, step), step);
        return start <= end ? end : end + modulo(modulo(start, -step) - modulo(end, -step), -step);
    }

    private static int modulo(int value, int divisor) {
        int remainder = value % divisor;
        return remainder >= 0 ? remainder : remainder + divisor;
    }
}
