/*
 * Maps a playlist's metadata and tracks to a JSON object with fixed keys, and back again.
 * PlaylistLoader reads or writes a whole file in the app's private storage through toJson and
 * fromJson, and tracks a state that a cancel from another thread freezes. PlaylistExpander appends
 * tracks from parallel arrays, then copies itself through a JSON round trip so that build returns
 * a plain Playlist.
 */
package com.MiraLor.YoungBoyNBA.allsong;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name and metadata, and its tracks. It is kept in the app's private files as
 * JSON.
 */
public class Playlist {

    public String id;
    public String name;
    public String title;
    public String artist;
    public String author;
    public String description;
    public String link;
    public String thumbnailUrl;
    public String coverImage;
    public String imageName;
    public String category;
    public String type;
    public List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * JSONObject.put with a null value stores no key, so null fields are absent from the JSON and
     * optString in fromJson gives them back as null.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject()
                .put("id", id).put("name", name).put("title", title).put("artist", artist)
                .put("author", author).put("description", description).put("link", link)
                .put("thumbnailUrl", thumbnailUrl).put("coverImage", coverImage)
                .put("imageName", imageName).put("category", category).put("type", type);
        JSONArray items = new JSONArray();
        for (AudioItem track : tracks) {
            // Only these four track fields are written, and fromJson restores only these four.
            items.put(new JSONObject().put("title", track.title).put("path", track.path)
                    .put("description", track.description).put("type", track.type));
        }
        return json.put("tracks", items);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.title = json.optString("title", null);
        playlist.artist = json.optString("artist", null);
        playlist.author = json.optString("author", null);
        playlist.description = json.optString("description", null);
        playlist.link = json.optString("link", null);
        playlist.thumbnailUrl = json.optString("thumbnailUrl", null);
        playlist.coverImage = json.optString("coverImage", null);
        playlist.imageName = json.optString("imageName", null);
        playlist.category = json.optString("category", null);
        playlist.type = json.optString("type", null);
        // getJSONArray throws JSONException when "tracks" is missing, so every other key is
        // optional but this one is required.
        JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            AudioItem track = new AudioItem();
            track.title = item.optString("title", null);
            track.path = item.optString("path", null);
            track.description = item.optString("description", null);
            track.type = item.optString("type", null);
            playlist.tracks.add(track);
        }
        return playlist;
    }

    /**
     * Loads a playlist from a private file, or saves one to it. A playlist manager may set the
     * state to CANCELLED from another thread; a cancelled loader keeps that state.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile because a playlist manager may write CANCELLED from another thread while load
         * or save runs.
         */
        public volatile State state = State.PENDING;
        /** Last-modified time of the loaded file, in ms. */
        public long timestamp;
        /**
         * Supplied by the constructor for save, or replaced by a successful load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        /**
         * CANCELLED is final: a cancelled loader still does its file I/O, but its state stays
         * CANCELLED.
         */
        private void setState(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Throws FileNotFoundException when the file is absent; content that can't be parsed
         * leaves the state FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            setState(State.RUNNING);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // The whole file is read into memory first, then decoded as UTF-8, the same
                // charset that save writes.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    content.write(buffer, 0, n);
                }
            }
            // Set before parsing, so timestamp is updated even when the content turns out to be
            // invalid.
            timestamp = context.getFileStreamPath(fileName).lastModified();
            try {
                playlist = fromJson(new JSONObject(content.toString("UTF-8")));
                setState(State.FINISHED);
            } catch (JSONException e) {
                // Does not throw, and playlist keeps its earlier value, so callers must check
                // isFailed rather than rely on an exception.
                setState(State.FAILED);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            setState(State.RUNNING);
            // MODE_PRIVATE replaces any existing content of the file.
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
                setState(State.FINISHED);
            } catch (JSONException e) {
                setState(State.FAILED);
                // Unlike load, a JSON failure here is also rethrown, as an IOException.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a new playlist with the given id, name and metadata, and one track for each file.
     */
    public static class PlaylistExpander extends Playlist {

        /**
         * A separate state of its own, using PlaylistLoader's enum.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public void cancel() {
            // May be called from another thread; addTracks checks for it before each track, and
            // build checks for it before copying.
            state = PlaylistLoader.State.CANCELLED;
        }

        /** Title, description and type are taken at the same index as each file. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // Leaves CANCELLED in place, so a cancel that comes before addTracks still stops it.
            if (!isCancelled()) {
                state = PlaylistLoader.State.RUNNING;
            }
            // Each array must be at least as long as files; with 3 files and 2 titles, i = 2
            // throws ArrayIndexOutOfBoundsException. Tracks are appended, so repeated calls add to
            // the same list.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem track = new AudioItem();
                track.path = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.type = trackTypes[i];
                tracks.add(track);
            }
            return this;
        }

        /** Returns null once cancelled. */
        public Playlist build() {
            try {
                // The JSON round trip returns a Playlist rather than this expander, with new track
                // objects holding only the four stored fields.
                Playlist playlist = isCancelled() ? null : fromJson(toJson());
                if (playlist != null) {
                    state = PlaylistLoader.State.FINISHED;
                }
                return playlist;
            } catch (JSONException e) {
                // The state is left as it was, not marked FINISHED.
                return null;
            }
        }
    }
}
