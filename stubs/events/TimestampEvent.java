/*
 * Stand-in for the media library's timestamp event (third-party library piece): the wall-clock
 * time, in ms, at which a position was reached.
 */
package events;

public final class TimestampEvent {
    public final long positionMs;

    public TimestampEvent(long positionMs) {
        this.positionMs = positionMs;
    }
}
