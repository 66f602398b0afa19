package player.core;

import com.google.android.exoplayer2.source.MediaSourceEventListener;

/**
 * A MediaSourceEventListener to subclass for only the events that are needed.
 */
public abstract class MediaSourceListenerAdapter implements MediaSourceEventListener {
}
