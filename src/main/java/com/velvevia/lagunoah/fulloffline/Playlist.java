/*
 * Holds a playlist's metadata and its tracks, and offers two ways to fill one. PlaylistExpander
 * builds it in memory from parallel string arrays. PlaylistLoader writes it to a private app file
 * with DataOutputStream and reads it back in the same field order. The loader's state goes from
 * IDLE to READING or WRITING, then to DONE or FAILED; once CANCELLED is set it stays, and the read
 * and write loops check for it between tracks. readHeader must run before readPlaylist, because
 * readHeader records the file name that readPlaylist opens again.
 */
package com.velvevia.lagunoah.fulloffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as an app file; PlaylistExpander
 * builds one from resource arrays.
 */
public class Playlist
{
    /**
     * id and title are fixed at construction. The other fields may be null in memory, but they are
     * written to a file as empty strings.
     */
    public final String id;
    public final String title;
    public String filenamesPrefix;
    public String titleParams;
    public String descriptionParams;
    public String defaultTrackType;
    public String artist;
    public String genre;
    public String album;
    public String artwork;
    /**
     * The list is filled in place, by expand and by readPlaylist.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title)
    {
        this.id = id;
        this.title = title;
    }

    /**
     * writeUTF needs a non-null string, so null becomes the empty string here; a null field
     * therefore reads back from a file as "".
     */
    private static String text(String value)
    {
        return value == null ? "" : value;
    }

    /**
     * File form: the header (the time it was written, id, title and the playlist fields), the
     * track count, then each track's title, file name, description and track type.
     */
    public static class PlaylistLoader
    {
        /**
         * READING and WRITING last for one call; DONE and FAILED are its outcome; CANCELLED is set
         * from outside and overrides the rest.
         */
        public enum LoadState
        {
            IDLE, READING, WRITING, DONE, FAILED, CANCELLED
        }

        /**
         * Set to CANCELLED from the main thread; a read or write stops between tracks.
         */
        public volatile LoadState state = LoadState.IDLE;
        /**
         * When the playlist was written, read by readHeader.
         */
        public long timestamp;
        /**
         * For a write this is the playlist given to the constructor; each header read replaces it
         * with a new instance.
         */
        private Playlist playlist;
        /**
         * Set only by readHeader, and used by open for both reads.
         */
        private String filename;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == LoadState.FAILED;
        }

        public boolean isReading()
        {
            return state == LoadState.READING;
        }

        public boolean isWriting()
        {
            return state == LoadState.WRITING;
        }

        /**
         * A later step cannot overwrite a cancel made from another thread, so a cancelled read or
         * write never ends as DONE.
         */
        private void setState(LoadState newState)
        {
            if (state != LoadState.CANCELLED)
            {
                state = newState;
            }
        }

        /**
         * Throws FileNotFoundException when the app has no file of that name.
         */
        public void readHeader(Context context, String filename) throws IOException
        {
            // Stored before opening, because open reads the file name from this field and
            // readPlaylist reuses it later.
            this.filename = filename;
            setState(LoadState.READING);
            // The stream closes after the header, leaving only timestamp and a new playlist with
            // no tracks.
            try (DataInputStream in = open(context))
            {
                readHeaderFields(in);
            }
        }

        /**
         * Reads the tracks of the file that readHeader opened. Returns null when cancelled.
         */
        public Playlist readPlaylist(Context context) throws IOException
        {
            // The header read's stream is closed by now, so the file is opened again from the
            // start.
            setState(LoadState.READING);
            try (DataInputStream in = open(context))
            {
                // Rereading the header moves the stream to the track count. It also replaces
                // playlist with a fresh one, so repeated reads never pile up tracks.
                readHeaderFields(in);
                // A count of zero or less reads no tracks and returns the header-only playlist.
                for (int count = in.readInt(); count > 0; count--)
                {
                    // Returns null rather than a partial playlist; the state stays CANCELLED.
                    if (isCancelled())
                    {
                        return null;
                    }
                    // The four fields are read in the same order writePlaylist writes them: title,
                    // file name, description, track type.
                    AudioItem item = new AudioItem();
                    item.title = in.readUTF();
                    item.fileName = in.readUTF();
                    item.description = in.readUTF();
                    item.trackType = in.readUTF();
                    playlist.tracks.add(item);
                }
            }
            setState(LoadState.DONE);
            return playlist;
        }

        /**
         * A cancelled write leaves no file behind.
         */
        public void writePlaylist(Context context, String filename) throws IOException
        {
            setState(LoadState.WRITING);
            // MODE_PRIVATE replaces any existing file of that name.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE))))
            {
                // The first long of the file, read back into timestamp by readHeaderFields.
                out.writeLong(System.currentTimeMillis());
                // The order must match readHeaderFields exactly; changing it on one side misreads
                // every file written by the other.
                for (String value : new String[] { playlist.id, playlist.title, playlist.filenamesPrefix,
                    playlist.titleParams, playlist.descriptionParams, playlist.defaultTrackType,
                    playlist.artist, playlist.genre, playlist.album, playlist.artwork })
                {
                    out.writeUTF(text(value));
                }
                // The count is written before the tracks, so a cancel during the loop leaves fewer
                // tracks than it claims; the file is deleted below for that reason.
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks)
                {
                    if (isCancelled())
                    {
                        break;
                    }
                    out.writeUTF(text(item.title));
                    out.writeUTF(text(item.fileName));
                    out.writeUTF(text(item.description));
                    out.writeUTF(text(item.trackType));
                }
            }
            catch (IOException e)
            {
                // Marks FAILED and rethrows, so the caller gets the exception and isFailed() is
                // true.
                setState(LoadState.FAILED);
                throw e;
            }
            // Checked after try-with-resources has closed the stream, so the finished file is
            // deleted rather than left open.
            if (isCancelled())
            {
                context.deleteFile(filename);
                return;
            }
            setState(LoadState.DONE);
        }

        /**
         * A missing file raises FileNotFoundException, an IOException, so it is marked FAILED too.
         */
        private DataInputStream open(Context context) throws IOException
        {
            try
            {
                return new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            }
            catch (IOException e)
            {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * A file cut short raises EOFException from readLong or readUTF, which is also marked
         * FAILED.
         */
        private void readHeaderFields(DataInputStream in) throws IOException
        {
            try
            {
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so the first string read becomes id and
                // the second becomes title, as they were written.
                playlist = new Playlist(in.readUTF(), in.readUTF());
                playlist.filenamesPrefix = in.readUTF();
                playlist.titleParams = in.readUTF();
                playlist.descriptionParams = in.readUTF();
                playlist.defaultTrackType = in.readUTF();
                playlist.artist = in.readUTF();
                playlist.genre = in.readUTF();
                playlist.album = in.readUTF();
                playlist.artwork = in.readUTF();
            }
            catch (IOException e)
            {
                setState(LoadState.FAILED);
                throw e;
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays of file names, titles, descriptions and track types.
     */
    public static class PlaylistExpander
    {
        /**
         * expand reads these when it runs, and build copies them onto the playlist.
         */
        public String filenamesPrefix;
        public String titleParams;
        public String descriptionParams;
        public String defaultTrackType;
        public String artist;
        public String genre;
        public String album;
        public String artwork;
        private final Playlist playlist;
        /**
         * These flags are volatile so another thread can cancel the work or poll its progress.
         */
        private volatile boolean cancelled;
        private volatile boolean expanding;
        private volatile boolean building;

        public PlaylistExpander(String id, String title)
        {
            playlist = new Playlist(id, title);
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isExpanding()
        {
            return expanding;
        }

        public boolean isBuilding()
        {
            return building;
        }

        /**
         * An index past the end or a null element gives "". For example, with two titles and three
         * files, the third title is "".
         */
        private static String at(String[] values, int index)
        {
            return index < values.length ? text(values[index]) : "";
        }

        /**
         * A template takes its params with String.format, for example "%1$s: Intro" with the
         * params "Live" gives "Live: Intro". Without params the template is used as it is.
         */
        private static String fill(String template, String params)
        {
            // A template with no format specifier ignores the params, so "Intro" with "Live" stays
            // "Intro". An empty params string counts as none, and a stray % in the template makes
            // String.format throw IllegalFormatException.
            return params == null || params.isEmpty() ? template : String.format(template, params);
        }

        /**
         * Adds one track a file; a cancel stops it between tracks.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // The settings are read now, so set the prefix, params and default type before
            // calling; setting them afterwards changes only what build copies.
            expanding = true;
            // The other arrays may be shorter than files. A cancel only stops the loop, and since
            // nothing resets cancelled, later calls add nothing.
            for (int i = 0; i < files.length && !cancelled; i++)
            {
                AudioItem item = new AudioItem();
                // For example, the prefix "audio/" and the file "a.mp3" give "audio/a.mp3"; a null
                // prefix leaves just the file name.
                item.fileName = text(filenamesPrefix) + files[i];
                item.title = fill(at(titles, i), titleParams);
                item.description = fill(at(descriptions, i), descriptionParams);
                String trackType = at(trackTypes, i);
                // A missing or empty type falls back to defaultTrackType, which may be null; a
                // null type is written to a file as "".
                item.trackType = trackType.isEmpty() ? defaultTrackType : trackType;
                playlist.tracks.add(item);
            }
            expanding = false;
            // Returns this, so several expand calls can be chained ahead of build.
            return this;
        }

        /**
         * Each call copies the fields onto the same Playlist and returns it, so a later expand
         * adds tracks to a playlist that was already handed out.
         */
        public Playlist build()
        {
            building = true;
            playlist.filenamesPrefix = filenamesPrefix;
            playlist.titleParams = titleParams;
            playlist.descriptionParams = descriptionParams;
            playlist.defaultTrackType = defaultTrackType;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.album = album;
            playlist.artwork = artwork;
            building = false;
            return playlist;
        }
    }
}
