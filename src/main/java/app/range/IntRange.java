/*
 * Closed Int range from first to last whose equality, hash and text depend only on the two ends,
 * with every empty range counted equal to every other.
 */
package app.range;

/** A range of values of type `Int`. */
public final class IntRange extends IntProgression {

  public IntRange(int first, int last, int step) { super(first, last, step); }

  @Override
  public final boolean equals(Object that) {
    if (that instanceof IntRange) {
      // Two empty ranges compare equal whatever their bounds, so 1..0 equals 5..2.
      if (!isEmpty() || !((IntRange) that).isEmpty()) {
        IntProgression other = (IntProgression) that;
        if (first != other.first) return false;
        if (last != other.last) return false;
      }
      return true;
    } else {
      return false;
    }
  }

  @Override
  public final int hashCode() {
    // Every empty range hashes to -1, which keeps hashCode consistent with equals treating all of
    // them as one.
    return isEmpty() ? -1 : 31 * first + last;
  }

  @Override
  public final boolean isEmpty() {
    return first > last;
  }

  @Override
  public final String toString() {
    return first + ".." + last;
  }

  /** An empty range of values of type `Int`. */
  public static final IntRange EMPTY = new IntRange(1, 0, 1);
}
