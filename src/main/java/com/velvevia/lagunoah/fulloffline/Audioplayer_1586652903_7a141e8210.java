/*
 * Shows a playlist's tracks as a two-column grid of text rows. onCreate registers for the playlist
 * manager's local broadcasts and asks it to load the saved playlist. Each answer either refreshes
 * the list from the manager's loaded playlist or starts expanding the default one. A tap runs
 * TrackDataLoader off the main thread, and its callbacks go through TrackDataForwarder and
 * showTrackData to a presenter. The presenter fills the info fields, composes infoText and swaps
 * the progress dialog for the info dialog; a recorded error ends in a toast instead.
 */
package com.velvevia.lagunoah.fulloffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the loaded playlist's tracks in a grid. Tapping a track shows its info.
 */
public class Audioplayer_1586652903_7a141e8210 extends Activity
{
    static final String PLAYLIST_FILENAME = "playlist";
    private static final int DEFAULT_SPAN_COUNT = 2;
    private static final String EXTRA = "com.velvevia.lagunoah.fulloffline.PlaylistManager.extra.";

    /**
     * Written by TrackDataForwarder on the loader's thread, read on the main thread once loading
     * returns, and reset by clearTrackInfoError whenever info is shown.
     */
    String trackInfoError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    boolean showingTrackInfo;
    /**
     * Read only when onCreateDialog builds dialog 2, so it has to be composed before that dialog
     * is created again.
     */
    private String infoText;

    /**
     * Changed only in playlistReceiver, which LocalBroadcastManager runs on the main thread, the
     * same thread the adapter reads it on.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Rows are plain TextViews built in code, with no layout resource.
            TextView view = new TextView(parent.getContext());
            view.setPadding(16, 24, 16, 24);
            return new RecyclerView.ViewHolder(view)
            {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The click listener is set on every bind, so a recycled row opens the track it shows
            // now, not the one it showed first.
            holder.itemView.setOnClickListener(view -> showTrackInfo(item));
        }

        @Override
        public int getItemCount()
        {
            return tracks.size();
        }
    };

    /**
     * Shows a loaded or expanded playlist; with none, expands the base playlist from resources
     * and has it saved, so the next start loads it.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Matched by suffix because the full action starts with the manager's prefix.
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both fall through to a refresh.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED"))
            {
                expandBasePlaylist();
                return;
            }
            tracks.clear();
            // The tracks are copied, so later changes to the playlist's own list appear only after
            // the next broadcast.
            tracks.addAll(Audioplayer_1586652903_7a141e8210_PlaylistManager.getLoadedPlaylist().tracks);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_SPAN_COUNT));
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);

        // The receiver is registered before the load request is sent, so an answer that comes back
        // quickly is not missed.
        String prefix = Audioplayer_1586652903_7a141e8210_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // expandBasePlaylist saves under this same name, which is how a later start finds the
        // playlist.
        startService(Audioplayer_1586652903_7a141e8210_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        // Without unregistering, LocalBroadcastManager would keep the receiver, and through it
        // this activity, after the activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void expandBasePlaylist()
    {
        // The playlist is registered as loaded before expansion is requested, and its file names
        // are resolved against the app's external music folder.
        Playlist playlist = new Playlist(getString(R.string.default_playlist_id), getString(R.string.default_playlist_title));
        playlist.filenamesPrefix = getExternalFilesDir(Environment.DIRECTORY_MUSIC) + File.separator;
        Audioplayer_1586652903_7a141e8210_PlaylistManager.setLoadedPlaylist(playlist);

        // The request is explicit to the manager class and carries only resource array ids, not
        // the arrays' contents.
        Intent intent = new Intent(Audioplayer_1586652903_7a141e8210_PlaylistManager.getActionPrefix() + "action.EXPAND",
            null, this, Audioplayer_1586652903_7a141e8210_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.default_playlist_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.default_playlist_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.default_playlist_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.default_playlist_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Shows dialog 3 while the tag is read off the main thread. The check for an error is posted
     * after whatever the listener posted, so a shown info has cleared an earlier error by then.
     */
    @SuppressWarnings("deprecation")
    private void showTrackInfo(final AudioItem item)
    {
        // Managed dialog: showDialog creates dialog 3 through onCreateDialog the first time and
        // reuses it after that.
        showDialog(3);
        final TrackDataLoader.TrackListener listener = new TrackDataForwarder(this, item);
        // AsyncTask.execute(Runnable) uses AsyncTask's serial executor, so reads started by quick
        // taps run one after another.
        AsyncTask.execute(() ->
        {
            TrackDataLoader.load(item.fileName, listener);
            runOnUiThread(() ->
            {
                if (trackInfoError != null)
                {
                    // This already runs on the main thread, so the presenter is run directly
                    // rather than posted.
                    new TrackInfoErrorPresenter(this).run();
                }
            });
        });
    }

    /**
     * Dialog 2 is the track info, dialog 3 the progress while it is read.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id)
    {
        // The title and text are taken when the dialog is created, and showDialog reuses a created
        // dialog. That is why the presenters remove dialog 2 before showing it again.
        if (id == 2)
        {
            return new AlertDialog.Builder(this)
                .setTitle(infoTitle)
                .setMessage(infoText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        }
        if (id == 3)
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        // Other ids are left to the base class.
        return super.onCreateDialog(id);
    }

    /**
     * Turns the tag into details for a TrackDetailsPresenter on the main thread, or runs an
     * UntaggedTrackInfoPresenter for a file without one.
     */
    static void showTrackData(Audioplayer_1586652903_7a141e8210 activity, AudioItem item, TrackData trackData)
    {
        // A null result means the file has no tag.
        if (trackData == null)
        {
            activity.runOnUiThread(new UntaggedTrackInfoPresenter(activity, item));
            return;
        }
        // Only artist, album and year are carried over; the presenter blanks the comment.
        final TrackDetails details = new TrackDetails();
        details.artist = trackData.artist;
        details.album = trackData.album;
        details.year = trackData.year;
        final TrackDetailsListener listener = new TrackDetailsPresenter(activity, item);
        // The callback may come on the loader's thread, so the fields are touched only on the main
        // thread. runOnUiThread runs the action at once if it is already there.
        activity.runOnUiThread(() -> listener.onTrackDetails(details));
    }

    /**
     * Composes dialog 2's text from the info fields that are not empty, one a line.
     */
    static void composeInfoText(Audioplayer_1586652903_7a141e8210 activity)
    {
        // The title is left out because it is the dialog's title. For example, artist "A", album
        // "", year "1999", comment "" and file "t.mp3" give "A\n1999\nt.mp3".
        StringBuilder text = new StringBuilder();
        for (String value : new String[] { activity.infoArtist, activity.infoAlbum, activity.infoYear,
            activity.infoComment, activity.infoFileName })
        {
            if (value != null && value.length() > 0)
            {
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        activity.infoText = text.toString();
    }

    /**
     * Drops an earlier info dialog, so that dialog 2 is built anew.
     */
    @SuppressWarnings("deprecation")
    static void removeInfoDialog(Audioplayer_1586652903_7a141e8210 activity)
    {
        activity.removeDialog(2);
    }

    /**
     * Info is shown, so an error recorded by an earlier request no longer stands.
     */
    static void clearTrackInfoError(Audioplayer_1586652903_7a141e8210 activity)
    {
        activity.trackInfoError = null;
    }

    /**
     * Track data listener for one item. Data is forwarded to the outer player.
     */
    static final class TrackDataForwarder implements TrackDataLoader.TrackListener {
        final Audioplayer_1586652903_7a141e8210 outer;
        final AudioItem item;

        TrackDataForwarder(Audioplayer_1586652903_7a141e8210 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackData(TrackData trackData) {
            // Runs on whatever thread TrackDataLoader calls it on; showTrackData moves the work to
            // the main thread.
            Audioplayer_1586652903_7a141e8210.showTrackData(this.outer, this.item, trackData);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 record the message. Other error codes are ignored.
            if (code == -3 || code == -1) {
                // The message stays in the field until info is shown, and the check posted after
                // loading turns it into a toast.
                this.outer.trackInfoError = message;
            }
        }
    }

    /**
     * Fills the track info fields once details arrive, then swaps dialog 3 for dialog 2.
     */
    static final class TrackDetailsPresenter implements TrackDetailsListener {
        final Audioplayer_1586652903_7a141e8210 outer;
        final AudioItem item;

        TrackDetailsPresenter(Audioplayer_1586652903_7a141e8210 audioplayer, AudioItem audioItem) {
            this.outer = audioplayer;
            this.item = audioItem;
        }

        @Override
        public final void onTrackDetails(TrackDetails details) {
            // The progress dialog goes first, then the old info dialog, so showDialog(2) below
            // builds a new one from the fields set here.
            this.outer.removeDialog(3);
            Audioplayer_1586652903_7a141e8210.removeInfoDialog(this.outer);
            this.outer.infoTitle = this.item.title;
            // With null details, artist, album and year are blanked so values from an earlier track
            // don't remain.
            if (details != null) {
                this.outer.infoArtist = details.artist;
                this.outer.infoAlbum = details.album;
                this.outer.infoYear = details.year;
            } else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoYear = "";
            }
            // The comment field is always cleared, whatever the details hold.
            this.outer.infoComment = "";
            // The file name always gets a line unless it is null or empty, so the text is seldom
            // blank.
            this.outer.infoFileName = this.item.fileName;
            // composeInfoText reads these fields, so it must follow every assignment above it.
            Audioplayer_1586652903_7a141e8210.composeInfoText(this.outer);
            this.outer.showingTrackInfo = true;
            Audioplayer_1586652903_7a141e8210.clearTrackInfoError(this.outer);
            // Dialog 2 is created here through onCreateDialog, which reads infoTitle and the
            // composed infoText.
            this.outer.showDialog(2);
        }
    }

    /**
     * Shows track info using only the item's title and file name, with every other field blank.
     */
    static final class UntaggedTrackInfoPresenter implements Runnable {
        final Audioplayer_1586652903_7a141e8210 outer;
        final AudioItem item;

        UntaggedTrackInfoPresenter(Audioplayer_1586652903_7a141e8210 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Audioplayer_1586652903_7a141e8210.removeInfoDialog(this.outer);
            // Runs before the fields are set, whereas the details listener calls it after setting
            // showingTrackInfo.
            Audioplayer_1586652903_7a141e8210.clearTrackInfoError(this.outer);
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
            this.outer.infoComment = "";
            this.outer.infoFileName = this.item.fileName;
            // With every other field blank, the text is the file name alone, for example "t.mp3".
            Audioplayer_1586652903_7a141e8210.composeInfoText(this.outer);
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * Runs when track info can't be fetched.
     */
    static final class TrackInfoErrorPresenter implements Runnable {
        final Audioplayer_1586652903_7a141e8210 outer;

        TrackInfoErrorPresenter(Audioplayer_1586652903_7a141e8210 audioplayer) {
            this.outer = audioplayer;
        }

        @Override
        public final void run() {
            // Only the progress dialog is removed; the info fields keep the values of the last
            // track shown.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
