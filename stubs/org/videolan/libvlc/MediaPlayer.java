// Stand-in for libVLC's MediaPlayer (org.videolan.android:libvlc-all), whose native code cannot run on a JVM.
// It decodes nothing: it keeps the media, state, time, rate, selected tracks, subtitle delay and slaves,
// and fires on the main looper the events a real player fires for these calls. While playing, its time
// advances with the app's clock (SystemClock.uptimeMillis) at the set rate up to the length, then it ends.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.List;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    private static final long TICK_MS = 250;

    public static class Event extends AbstractVLCEvent {
        public static final int MediaChanged = 256;
        public static final int Opening = 258;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        /**
         * EncounteredError is declared but this stub never fires it, since an undeclared URL
         * simply plays with unknown length and no tracks, whereas libVLC fires it for media it
         * cannot open.
         */
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int LengthChanged = 273;
        public static final int ESAdded = 276;
        public static final int ESSelected = 278;

        private final long value;

        Event(int type, long value) {
            super(type);
            this.value = value;
        }

        public long getTimeChanged() {
            return value;
        }

        public long getLengthChanged() {
            return value;
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private final List<TrackDescription> spuSlaves = new ArrayList<>();
    private Media media;
    private VLCVideoLayout views;
    private EventListener listener;
    private boolean opened, playing;
    private long time, lastTick, spuDelay;
    private float rate = 1f;
    private int audioTrack = -1, spuTrack = -1;

    /**
     * The LibVLC argument is ignored in this stub; libVLC's own MediaPlayer creates its native
     * player from that instance.
     */
    public MediaPlayer(ILibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    private void fire(int type, long value) {
        main.post(() -> {
            EventListener l = listener;
            if (l != null) l.onEvent(new Event(type, value));
        });
    }

    public void setMedia(IMedia media) {
        stop();
        this.media = (Media) media;
        opened = false;
        spuSlaves.clear();
        audioTrack = -1;
        spuTrack = -1;
        fire(Event.MediaChanged, 0);
    }

    public IMedia getMedia() {
        return media;
    }

    public void play() {
        if (media == null || playing) return;
        if (!opened) {
            opened = true;
            String start = media.option("start-time");
            time = start == null ? 0 : (long) (Double.parseDouble(start) * 1000);
            fire(Event.Opening, 0);
            for (IMedia.Track t : media.tracks) {
                if (audioTrack < 0 && t.type == IMedia.Track.Type.Audio) audioTrack = t.id;
                fire(Event.ESAdded, t.id);
            }
            for (TrackDescription s : spuSlaves) fire(Event.ESAdded, s.id);
            if (media.length > 0) fire(Event.LengthChanged, media.length);
        }
        playing = true;
        lastTick = SystemClock.uptimeMillis();
        main.postDelayed(tick, TICK_MS);
        fire(Event.Playing, 0);
    }

    public void pause() {
        if (!playing) return;
        advance();
        playing = false;
        main.removeCallbacks(tick);
        fire(Event.Paused, 0);
    }

    public void stop() {
        if (!opened) return;
        playing = false;
        opened = false;
        main.removeCallbacks(tick);
        fire(Event.Stopped, 0);
    }

    private void advance() {
        long now = SystemClock.uptimeMillis();
        time += (long) ((now - lastTick) * rate);
        lastTick = now;
        if (media.length > 0 && time >= media.length) time = media.length;
    }

    private void tick() {
        if (!playing) return;
        advance();
        fire(Event.TimeChanged, time);
        if (media.length > 0 && time >= media.length) {
            playing = false;
            opened = false;
            fire(Event.EndReached, 0);
        } else {
            main.postDelayed(tick, TICK_MS);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        if (playing) advance();
        return time;
    }

    public long setTime(long time) {
        if (!opened) return -1;
        if (playing) advance();
        this.time = Math.max(0, media.length > 0 ? Math.min(time, media.length) : time);
        fire(Event.TimeChanged, this.time);
        return this.time;
    }

    public long getLength() {
        return media == null ? -1 : media.length;
    }

    public void setRate(float rate) {
        if (playing) advance();
        this.rate = rate;
    }

    public float getRate() {
        return rate;
    }

    private TrackDescription[] tracks(int type) {
        List<TrackDescription> list = new ArrayList<>();
        if (media != null && opened) {
            for (IMedia.Track t : media.tracks) if (t.type == type) list.add(new TrackDescription(t.id, t.description));
            if (type == IMedia.Track.Type.Text) list.addAll(spuSlaves);
        }
        if (list.isEmpty()) return null;
        list.add(0, new TrackDescription(-1, "Disable"));
        return list.toArray(new TrackDescription[0]);
    }

    private boolean has(int type, int id) {
        TrackDescription[] all = tracks(type);
        if (all != null) for (TrackDescription t : all) if (t.id == id) return true;
        return false;
    }

    public TrackDescription[] getAudioTracks() {
        return tracks(IMedia.Track.Type.Audio);
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public boolean setAudioTrack(int id) {
        if (!has(IMedia.Track.Type.Audio, id)) return false;
        audioTrack = id;
        fire(Event.ESSelected, id);
        return true;
    }

    public TrackDescription[] getSpuTracks() {
        return tracks(IMedia.Track.Type.Text);
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setSpuTrack(int id) {
        if (!has(IMedia.Track.Type.Text, id)) return false;
        spuTrack = id;
        fire(Event.ESSelected, id);
        return true;
    }

    public long getSpuDelay() {
        return spuDelay;
    }

    /**
     * This stub only stores the delay and always returns true; libVLC applies it to the displayed
     * subtitles and returns whether that succeeded.
     */
    public boolean setSpuDelay(long delayUs) {
        spuDelay = delayUs;
        return true;
    }

    /** A subtitle slave becomes a text track named as libVLC names them, "Track N". */
    public boolean addSlave(int type, Uri uri, boolean select) {
        if (media == null || type != IMedia.Slave.Type.Subtitle) return false;
        int id = 1000 + spuSlaves.size();
        int n = spuSlaves.size() + 1;
        for (IMedia.Track t : media.tracks) if (t.type == IMedia.Track.Type.Text) n++;
        spuSlaves.add(new TrackDescription(id, "Track " + n));
        if (opened) fire(Event.ESAdded, id);
        if (select) setSpuTrack(id);
        return true;
    }

    /** As libVLC does, the video surface goes into the layout, and out of it on detach. */
    public void attachViews(VLCVideoLayout layout, DisplayManager dm, boolean subtitles, boolean textureView) {
        detachViews();
        views = layout;
        layout.addView(new SurfaceView(layout.getContext()));
    }

    public void detachViews() {
        if (views != null) views.removeAllViews();
        views = null;
    }

    public void release() {
        stop();
        listener = null;
        media = null;
    }
}
