/*
 * Stand-in for the media library's AudioTimestampPoller (third-party library piece): the track
 * and owner it would poll; AudioPositionTracker calls no member of it.
 */
package app.audio;

import android.media.AudioTrack;

public final class AudioTimestampPoller {
    public final AudioTrack audioTrack;
    public final androidx.appcompat.view.menu.q_2 owner;

    public AudioTimestampPoller(AudioTrack audioTrack, androidx.appcompat.view.menu.q_2 owner) {
        this.audioTrack = audioTrack;
        this.owner = owner;
    }
}
