// Stand-in for libVLC's Media (org.videolan.android:libvlc-all), whose native code cannot run on a JVM.
// It decodes nothing: the length and tracks of a URL are those declared for it with declare(json);
// with none declared the length is unknown (0) and there are no tracks.
package org.videolan.libvlc;

import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    private static final Map<String, JSONObject> DECLARED = new HashMap<>();

    /** Stand-in only: {"url", "length" (ms), "tracks": [{"type": "audio"|"text", "id", "name", "codec", "channels"}]}. */
    public static synchronized void declare(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        DECLARED.put(o.getString("url"), o);
    }

    final Uri uri;
    final long length;
    final List<Track> tracks = new ArrayList<>();
    final List<String> options = new ArrayList<>();

    public Media(ILibVLC libVLC, Uri uri) {
        this.uri = uri;
        JSONObject o;
        synchronized (Media.class) {
            o = DECLARED.get(uri.toString());
        }
        length = o == null ? 0 : o.optLong("length", 0);
        JSONArray a = o == null ? null : o.optJSONArray("tracks");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject t = a.optJSONObject(i);
            String codec = t.optString("codec", ""), name = t.optString("name", "");
            tracks.add("audio".equals(t.optString("type"))
                    ? new AudioTrack(t.optInt("id"), codec, name, t.optInt("channels"))
                    : new Track(Track.Type.Text, t.optInt("id"), codec, name));
        }
    }

    @Override
    public int getTrackCount() {
        return tracks.size();
    }

    @Override
    public Track getTrack(int idx) {
        return tracks.get(idx);
    }

    @Override
    public void addOption(String option) {
        options.add(option);
    }

    /** The value of the last ":name=value" option, or null. */
    String option(String name) {
        String value = null;
        for (String o : options) if (o.startsWith(":" + name + "=")) value = o.substring(name.length() + 2);
        return value;
    }

    @Override
    public void release() {
    }
}
