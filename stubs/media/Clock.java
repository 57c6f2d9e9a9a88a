/*
 * Stand-in for the media library's Clock (third-party library piece). AudioPositionTracker reads
 * SystemClock itself, so no member is called.
 */
package media;

public interface Clock {
}
