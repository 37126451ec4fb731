// Stand-in for libVLC's IMedia (org.videolan.android:libvlc-all), whose native code cannot run on a JVM.
package org.videolan.libvlc.interfaces;

/**
 * Media contract for counting and fetching tracks, adding options and releasing, with plain value
 * classes describing tracks.
 */
public interface IMedia {
    int getTrackCount();

    Track getTrack(int idx);

    void addOption(String option);

    void release();

    class Track {
        public static class Type {
            public static final int Audio = 0;
            public static final int Text = 2;
        }

        public final int type;
        public final int id;
        public final String codec;
        public final String description;

        public Track(int type, int id, String codec, String description) {
            this.type = type;
            this.id = id;
            this.codec = codec;
            this.description = description;
        }
    }

    class AudioTrack extends Track {
        public final int channels;

        public AudioTrack(int id, String codec, String description, int channels) {
            super(Type.Audio, id, codec, description);
            this.channels = channels;
        }
    }

    class Slave {
        public static class Type {
            public static final int Subtitle = 0;
        }
    }
}
