/*
 * Holds a playlist's fixed id and title, its editable metadata and a mutable track list.
 * PlaylistLoader turns it into a JSON object with a save timestamp and back again, and keeps a
 * volatile state that another thread may set to CANCELLED, which finish then never overwrites.
 * PlaylistExpander collects tracks from parallel arrays and builds a new Playlist, checking for a
 * cancel between steps; it reuses the loader's state enum but only reaches PENDING, RUNNING, DONE
 * and CANCELLED.
 */
package com.elnorel.hayati;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of tracks. PlaylistLoader reads and writes it as a JSON file in the app's files
 * dir; PlaylistExpander builds it from the string arrays of a PlaylistManager's EXPAND.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String author;
    public String album;
    public String description;
    public String artwork;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist file (open, then getPlaylist) or writes one (save); CANCELLED set on
     * state stops a read before its playlist is handed on.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by finish; open and save
         * set RUNNING when they start, so only a cancel set while a call runs survives it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file that open read was saved, in milliseconds. */
        public long timestamp;
        /**
         * Only save reads it; the no-argument constructor leaves it null, so such a loader can
         * only open.
         */
        private final Playlist playlist;
        /**
         * Parsed by open and read by getPlaylist; it stays null until a file has been parsed.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            if (!file.exists()) {
                // FAILED is recorded before the throw, so callers that poll isFailed see it even
                // if they drop the exception.
                finish(LoaderState.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            try {
                // The whole file is read and decoded as UTF-8, the same charset save writes in.
                json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                // getLong throws when timestamp is missing or cannot be turned into a number,
                // which leads to FAILED and an IOException naming the file.
                timestamp = json.getLong("timestamp");
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
        }

        /** The playlist that open read, or null when it read none. */
        public Playlist getPlaylist(Context context) {
            // The context argument is not used; with no parsed file there is nothing to build.
            if (json == null) {
                return null;
            }
            // optString with a null fallback gives null for an absent key, and save leaves null
            // fields out, because JSONObject.put with a null value removes the key, so null values
            // come back as null.
            Playlist result = new Playlist(json.optString("id", null), json.optString("title", null));
            result.author = json.optString("author", null);
            result.album = json.optString("album", null);
            result.description = json.optString("description", null);
            result.artwork = json.optString("artwork", null);
            JSONArray tracks = json.optJSONArray("tracks");
            // A missing tracks array leaves the playlist with no tracks.
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                result.tracks.add(new AudioItem(track.optString("path", null), track.optString("title", null),
                        track.optString("description", null), track.optString("type", null)));
            }
            return result;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // The timestamp is the time of the save, and open reads it back into timestamp.
                JSONObject out = new JSONObject()
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("author", playlist.author).put("album", playlist.album)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("timestamp", System.currentTimeMillis());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                out.put("tracks", tracks);
                // openFileOutput with MODE_PRIVATE writes into the same files dir that open reads
                // from, and replaces any earlier content.
                try (FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(LoaderState.DONE);
            } catch (JSONException | IOException e) {
                finish(LoaderState.FAILED);
                // JSONException is wrapped so that callers handle a single exception type; the
                // state is FAILED in both cases unless it was cancelled.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * A cancel is final: neither DONE nor FAILED replaces CANCELLED.
         */
        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id, title and metadata from parallel arrays of files,
     * titles, descriptions and track types.
     */
    public static class PlaylistExpander {
        public String author;
        public String album;
        public String description;
        public String artwork;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays run in parallel by index, so titles, descriptions and types must be at
            // least as long as files; a cancel stops the adding at the next index and keeps what
            // was already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            // Returns this so that calls can be chained before build.
            return this;
        }

        /** The expanded playlist, or null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            Playlist playlist = new Playlist(id, title);
            playlist.author = author;
            playlist.album = album;
            playlist.description = description;
            playlist.artwork = artwork;
            // Copies the collected references into the playlist's own list, so later addTracks
            // calls do not change a playlist already built, although the items themselves are
            // shared.
            playlist.tracks.addAll(tracks);
            // A cancel made while copying still wins, and the copy is discarded.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        public void cancel() {
            // This also works after build: a DONE expander then reads as cancelled, and a later
            // build returns null.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
