/*
 * Stand-in for the shaded holder that owns an AudioPositionTracker (third-party library piece): b
 * is its AudioOutput.
 */
package androidx.appcompat.view.menu;

public final class q_2 {
    public final Object b;

    public q_2(Object b) {
        this.b = b;
    }
}
