/*
 * Checks that the file exists first, then reads from the end of the file with a RandomAccessFile.
 * The result goes to the listener on the calling thread: onError with -1 or -3, otherwise
 * onTrackData. A null TrackData means the file is too short or lacks the marker. Artist, album and
 * year come from fixed byte ranges; the title range is skipped.
 */
package com.velvevia.lagunoah.fulloffline;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads a track's ID3v1 tag: the last 128 bytes of the file, when they start with "TAG". Call it
 * off the main thread.
 */
final class TrackDataLoader
{
    interface TrackListener
    {
        /**
         * trackData is null when the file has no tag.
         */
        void onTrackData(TrackData trackData);

        /**
         * code is -1 when the file is missing and -3 when it can't be read.
         */
        void onError(String message, int code);
    }

    static void load(String path, TrackListener listener)
    {
        File file = new File(path);
        if (!file.exists())
        {
            listener.onError("File not found: " + path, -1);
            return;
        }

        TrackData trackData = null;
        try (RandomAccessFile in = new RandomAccessFile(file, "r"))
        {
            byte[] tag = new byte[128];
            // A file under 128 bytes skips the read, so it gets onTrackData(null) rather than an
            // error.
            if (in.length() >= tag.length)
            {
                // For example, in a 5000-byte file the tag starts at offset 4872.
                in.seek(in.length() - tag.length);
                in.readFully(tag);
                if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
                {
                    // title 3..32, artist 33..62, album 63..92, year 93..96
                    trackData = new TrackData();
                    trackData.artist = field(tag, 33, 30);
                    trackData.album = field(tag, 63, 30);
                    trackData.year = field(tag, 93, 4);
                }
            }
        }
        catch (IOException e)
        {
            listener.onError(e.getMessage(), -3);
            return;
        }
        listener.onTrackData(trackData);
    }

    private static String field(byte[] tag, int offset, int length)
    {
        // ISO-8859-1 turns each byte into exactly one char, so the string has length chars and
        // byte offsets line up with char offsets.
        String value = new String(tag, offset, length, StandardCharsets.ISO_8859_1);
        // The text ends at the first NUL byte, and whatever is left is trimmed.
        int end = value.indexOf('\0');
        return (end >= 0 ? value.substring(0, end) : value).trim();
    }
}
