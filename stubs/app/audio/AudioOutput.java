/*
 * Stand-in for the media library's audio output (third-party library piece): hands its events to
 * the dispatcher it was given.
 */
package app.audio;

public final class AudioOutput {
    public interface EventDispatcher {
        void dispatch(int eventType, Object event);
    }

    public final EventDispatcher eventDispatcher;

    public AudioOutput(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }
}
