/*
 * Starts the player activity under Robolectric and checks what the screen shows. The tests cover
 * the track grid, built from the default playlist or from a playlist file the test writes, the
 * number of grid columns on a wide screen, and the info dialog or toast shown when a track is
 * tapped. A Host with no broadcast actions runs the services the activity starts, and runUntil
 * polls until the grid, the saved status or a dialog appears. Files in the app's music folder and
 * the saved playlist stay in place for the whole of one test, so the first test can launch the
 * activity twice.
 */
package com.velvevia.lagunoah.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest
{
    /**
     * Built without actions, so it only delivers started services and idles the main looper.
     */
    private final Host host = new Host();

    private static RecyclerView grid(Audioplayer_1586652903_7a141e8210 activity)
    {
        // Expects the RecyclerView to be the first child of the activity's content view.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private Audioplayer_1586652903_7a141e8210 launch(int tracks) throws Exception
    {
        // setup() takes the activity through create, start and resume before the test waits on the
        // grid.
        Audioplayer_1586652903_7a141e8210 activity = Robolectric.buildActivity(Audioplayer_1586652903_7a141e8210.class).setup().get();
        // getChildCount counts laid-out item views, so this holds only once all tracks are bound
        // and fit on screen.
        host.runUntil(() -> grid(activity).getChildCount() == tracks);
        return activity;
    }

    private PlaylistStatus status()
    {
        // The application context is cast because readStatus takes a ContextWrapper.
        return Audioplayer_1586652903_7a141e8210_PlaylistManager.readStatus((ContextWrapper) host.context);
    }

    @Test
    public void firstLaunchShowsTheDefaultTracksAndSavesThemForTheNextLaunch() throws Exception
    {
        Audioplayer_1586652903_7a141e8210 first = launch(3);
        assertEquals("Morning", ((TextView) grid(first).getChildAt(0)).getText().toString());
        // The first launch's save finishes only after the grid is shown, so the test waits for
        // SAVED before the second launch expects FRESH.
        host.runUntil(() -> status() == PlaylistStatus.SAVED);

        Audioplayer_1586652903_7a141e8210 second = launch(3);
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Evening", ((TextView) grid(second).getChildAt(2)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w640dp")
    public void aGridWiderThanTheReferenceWidthGetsMoreColumnsAndKeepsThemWhenAttachedAgain() throws Exception
    {
        Audioplayer_1586652903_7a141e8210 activity = Robolectric.buildActivity(Audioplayer_1586652903_7a141e8210.class).setup().get();
        // Runs the posted work before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // With the 640dp width qualifier, the layout manager is expected to have 4 spans.
        assertEquals(4, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());

        RecyclerView grid = grid(activity);
        ViewGroup content = (ViewGroup) grid.getParent();
        // Removing and re-adding the grid detaches and reattaches it; the span count must still be
        // 4 afterwards.
        content.removeView(grid);
        content.addView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    /**
     * Saves a playlist of the given files in the music folder, launches the player and taps each
     * track in turn. Returns the info dialog's title and text for the last, null without one.
     */
    private String[] tapTracks(String... names) throws Exception
    {
        File music = host.context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        Playlist playlist = new Playlist("test", "Test");
        for (String name : names)
        {
            AudioItem item = new AudioItem();
            // Titles are upper-cased so the assertions can tell the title apart from the file
            // name.
            item.title = name.toUpperCase();
            item.fileName = new File(music, name).getPath();
            playlist.tracks.add(item);
        }
        // The playlist is written under the activity's playlist file name before launch, so the
        // grid shows these tracks and launch waits for exactly names.length children.
        new Playlist.PlaylistLoader(playlist).writePlaylist(host.context, Audioplayer_1586652903_7a141e8210.PLAYLIST_FILENAME);
        Audioplayer_1586652903_7a141e8210 activity = launch(names.length);

        Dialog dialog = null;
        for (int i = 0; i < names.length; i++)
        {
            // Toast count before the tap, so that only a toast caused by this tap ends the wait.
            int toasts = ShadowToast.shownToastCount();
            grid(activity).getChildAt(i).performClick();
            // A tap ends either with dialog 2 shown or with one more toast.
            host.runUntil(() -> shadowOf(activity).getDialogById(2) != null || ShadowToast.shownToastCount() > toasts);
            dialog = shadowOf(activity).getDialogById(2);
            // Whatever the tap leads to, dialog 3 must not appear.
            assertNull(shadowOf(activity).getDialogById(3));
        }
        // The third element is the full path of the last file, which the dialog text is expected
        // to end with.
        return dialog == null ? null : new String[] { shadowOf(dialog).getTitle().toString(),
            shadowOf((AlertDialog) dialog).getMessage().toString(), new File(music, names[names.length - 1]).getPath() };
    }

    private void write(String name, byte[] tail) throws Exception
    {
        File music = host.context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        try (FileOutputStream out = new FileOutputStream(new File(music, name)))
        {
            // 200 zero bytes come first, so the tail ends the file: a 128-byte tail lands in the
            // last 128 bytes.
            out.write(new byte[200]);
            out.write(tail);
        }
    }

    @Test
    public void tappingATaggedTrackShowsItsArtistAlbumAndYear() throws Exception
    {
        // ID3v1 layout: "TAG" at offset 0, artist at 33, album at 63 and year at 93, each left
        // padded with zeros.
        byte[] tag = new byte[128];
        System.arraycopy("TAG".getBytes(), 0, tag, 0, 3);
        System.arraycopy("The Artist".getBytes(), 0, tag, 33, 10);
        System.arraycopy("The Album".getBytes(), 0, tag, 63, 9);
        System.arraycopy("1999".getBytes(), 0, tag, 93, 4);
        write("tagged.mp3", tag);

        String[] info = tapTracks("tagged.mp3");
        assertEquals("TAGGED.MP3", info[0]);
        // Each tag field takes one line, with its zero padding dropped, followed by the file path:
        // "The Artist", "The Album", "1999", then the path.
        assertEquals("The Artist\nThe Album\n1999\n" + info[2], info[1]);
    }

    @Test
    public void aTrackWithoutATagShowsItsTitleAndFileNameOnly() throws Exception
    {
        // All zeros, so there is no "TAG" header at the start of the last 128 bytes.
        write("plain.mp3", new byte[128]);
        String[] info = tapTracks("plain.mp3");
        assertEquals("PLAIN.MP3", info[0]);
        // Without a tag the message is only the file path.
        assertEquals(info[2], info[1]);
    }

    /**
     * A missing file and one that can't be read (a folder) end in the toast; a track tapped after
     * them shows its info and no further toast.
     */
    @Test
    public void aMissingOrUnreadableFileEndsInTheToast() throws Exception
    {
        // A directory named like a track, so the file exists but can't be read as one.
        new File(host.context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "folder.mp3").mkdirs();
        write("plain.mp3", new byte[128]);
        String[] info = tapTracks("missing.mp3", "folder.mp3", "plain.mp3");

        // One toast for the missing file and one for the directory; the readable track adds none.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals("PLAIN.MP3", info[0]);
        assertFalse(info[1].isEmpty());
    }
}
