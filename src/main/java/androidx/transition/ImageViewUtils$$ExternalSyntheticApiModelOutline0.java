/*
 * Static factories that each call one Android media constructor and return the new builder or
 * object unchanged. They keep no state, so the methods are independent and can be called in any
 * order.
 */
package androidx.transition;

import android.media.AudioFocusRequest;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.media.session.MediaSessionManager;

public final class ImageViewUtils$$ExternalSyntheticApiModelOutline0 {
    /**
     * The int is passed straight through as the track type of the TrackChangeEvent builder.
     */
    public static TrackChangeEvent.Builder m_5(int i) {
        return new TrackChangeEvent.Builder(i);
    }

    /**
     * The int is the focus gain type handed to the AudioFocusRequest builder.
     */
    public static AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    /**
     * Seeds the builder from an existing request's settings, so one field can change without
     * restating the rest.
     */
    public static AudioFocusRequest.Builder m(AudioFocusRequest audioFocusRequest) {
        return new AudioFocusRequest.Builder(audioFocusRequest);
    }

    public static NetworkEvent.Builder m() {
        return new NetworkEvent.Builder();
    }

    public static PlaybackErrorEvent.Builder m_2() {
        return new PlaybackErrorEvent.Builder();
    }

    public static PlaybackMetrics.Builder m_3() {
        return new PlaybackMetrics.Builder();
    }

    public static PlaybackStateEvent.Builder m_4() {
        return new PlaybackStateEvent.Builder();
    }

    public static void m_6() {
    }

    /**
     * Arguments pass through in order as package name, pid and uid.
     */
    public static MediaSessionManager.RemoteUserInfo m(String str, int i, int i2) {
        return new MediaSessionManager.RemoteUserInfo(str, i, i2);
    }
}
