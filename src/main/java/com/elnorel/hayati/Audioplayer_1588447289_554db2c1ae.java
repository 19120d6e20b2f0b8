/*
 * On create it registers for the playlist manager's local broadcasts and asks the manager to load
 * playlist.json. A loaded or expanded playlist fills the track grid, while NOT_LOADED makes a
 * first playlist from the resource arrays. A tap sends the track's path and title to
 * SoundboardService. A long press shows the progress dialog and starts a TrackLookup, and
 * onTrackLookupLoaded later answers on the UI thread. The static helpers take the activity as
 * owner and work on its package-private fields.
 */
package com.elnorel.hayati;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: loads the playlist through its PlaylistManager, lists the tracks, plays a
 * tapped track through SoundboardService and shows the info of a long-pressed one.
 */
public class Audioplayer_1588447289_554db2c1ae extends Activity {
    private static final String TAG = "Audioplayer";
    static final String PLAYLIST_FILENAME = "playlist.json";

    /**
     * Info fields joined into trackInfoText by updateTrackInfo; infoTitle is the title of the info
     * dialog.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean trackInfoReady;
    String loadErrorMessage;
    /** The text of dialog 2, made from the info fields. */
    String trackInfoText;
    /**
     * The running lookup, or null; cancelRetrieveInfo cancels it and clears the field.
     */
    TrackLookup trackLookup;

    /**
     * A copy of the playlist's tracks, taken in showTracks, which the adapter reads.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private SlidingPanel slidingPanel;
    private RecyclerView trackList;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both show the manager's current playlist.
            if (Audioplayer_1588447289_554db2c1ae_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandFirstPlaylist();
            } else {
                showTracks(Audioplayer_1588447289_554db2c1ae_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        slidingPanel = findViewById(R.id.sliding_panel);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.track_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Holders are reused, so the listeners are set again on each bind for the item now
                // at this position.
                AudioItem item = tracks.get(position);
                ((TextView) holder.itemView).setText(item.title);
                holder.itemView.setOnClickListener(view -> play(item));
                // retrieveInfo returns true, so the long press is consumed and no click follows.
                holder.itemView.setOnLongClickListener(view -> retrieveInfo(item));
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        });

        IntentFilter filter = new IntentFilter(Audioplayer_1588447289_554db2c1ae_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1588447289_554db2c1ae_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1588447289_554db2c1ae_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so its result broadcast can't arrive while no
        // receiver is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1588447289_554db2c1ae_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // A lookup that is still running is cancelled along with the screen.
        cancelRetrieveInfo(this);
        super.onDestroy();
    }

    /** First start: no saved playlist, so the playlist is made from the resource arrays and saved. */
    private void expandFirstPlaylist() {
        // A new playlist is made current first; the expand request then names four resource arrays
        // (files, titles, descriptions, track types) and playlist.json as the file.
        Audioplayer_1588447289_554db2c1ae_PlaylistManager.setCurrentPlaylist(new Playlist("hayati", getString(R.string.app_name)));
        Intent intent = new Intent(Audioplayer_1588447289_554db2c1ae_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1588447289_554db2c1ae_PlaylistManager.class);
        intent.putExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1588447289_554db2c1ae_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        // Copied, so the grid changes only when a new playlist is shown.
        tracks.clear();
        tracks.addAll(playlist.tracks);
        trackList.getAdapter().notifyDataSetChanged();
        slidingPanel.hide();
    }

    private void play(AudioItem item) {
        Intent intent = new Intent("com.elnorel.hayati.soundboard.action.PLAY", null, this, SoundboardService.class);
        intent.putExtra(AudioService.EXTRA_PATH, item.path);
        intent.putExtra(AudioService.EXTRA_TITLE, item.title);
        startService(intent);
    }

    /** Shows dialog 3 while the track is looked up; the callbacks then show dialog 2 or a toast. */
    private boolean retrieveInfo(AudioItem item) {
        // Only one lookup runs at a time: any earlier lookup is cancelled, and the ready flag and
        // error are cleared before the progress dialog shows.
        cancelRetrieveInfo(this);
        trackInfoReady = false;
        loadErrorMessage = null;
        showDialog(3);
        trackLookup = new TrackLookup(this, item, new Audioplayer_1588447289_554db2c1ae$16(this, item));
        trackLookup.start();
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.retrieving_track_info));
            return dialog;
        }
        // Any id other than 3 builds the info dialog from infoTitle and trackInfoText as they are
        // now; showDialog keeps a dialog once made, so prepareTrackInfoDialog must remove it
        // before new info is shown.
        return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(trackInfoText)
                .setPositiveButton(android.R.string.ok, null).create();
    }

    /** Runs on the lookup's thread: reads the found track's metadata and answers on the UI thread. */
    static void onTrackLookupLoaded(Audioplayer_1588447289_554db2c1ae owner, AudioItem item, LoadResult result) {
        // No path means the lookup found no track; the error runnable is posted because this is
        // not the UI thread.
        if (result.path == null) {
            Log.w(TAG, "track not found: " + owner.loadErrorMessage);
            owner.runOnUiThread(new Audioplayer_1588447289_554db2c1ae$19(owner));
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws IllegalArgumentException, a RuntimeException, when the path
            // can't be opened, and the catch below turns it into the same error answer.
            retriever.setDataSource(result.path);
            TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            // If all three metadata values are missing, the other UI answer is used; any one
            // present value sends the info on.
            if (info.artist == null && info.album == null && info.year == null) {
                owner.runOnUiThread(new Audioplayer_1588447289_554db2c1ae$18(owner, item));
            } else {
                // info is captured by the lambda, so the UI thread gets the values read here.
                owner.runOnUiThread(() -> new Audioplayer_1588447289_554db2c1ae$17(owner, item).onTrackInfo(info));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "unable to read " + result.path, e);
            owner.runOnUiThread(new Audioplayer_1588447289_554db2c1ae$19(owner));
        } finally {
            try {
                // Released in every case, so the retriever's resources are freed even after an
                // error.
                retriever.release();
            } catch (java.io.IOException ignored) {
            }
        }
    }

    static void cancelRetrieveInfo(Audioplayer_1588447289_554db2c1ae owner) {
        if (owner.trackLookup != null) {
            owner.trackLookup.cancel();
            owner.trackLookup = null;
        }
    }

    static void updateTrackInfo(Audioplayer_1588447289_554db2c1ae owner) {
        StringBuilder text = new StringBuilder();
        // Non-empty values are joined by newlines in this order: artist A, album null and year
        // 1999 give A, a newline, then 1999.
        for (String value : new String[] {owner.infoArtist, owner.infoAlbum, owner.infoYear, owner.infoComment, owner.infoDescription}) {
            if (value != null && !value.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        owner.trackInfoText = text.toString();
    }

    /** Drops the last info dialog, so that showDialog(2) makes it anew with the new info. */
    static void prepareTrackInfoDialog(Audioplayer_1588447289_554db2c1ae owner) {
        owner.removeDialog(2);
    }
}
