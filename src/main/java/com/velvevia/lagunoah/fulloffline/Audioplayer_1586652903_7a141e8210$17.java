package com.velvevia.lagunoah.fulloffline;

/**
 * Fills the track info fields once details arrive, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1586652903_7a141e8210$17 implements TrackDetailsListener {
    final Audioplayer_1586652903_7a141e8210 outer;
    final AudioItem item;

    Audioplayer_1586652903_7a141e8210$17(Audioplayer_1586652903_7a141e8210 audioplayer, AudioItem audioItem) {
        this.outer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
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
        this.outer.infoFileName = this.item.fileName;
        Audioplayer_1586652903_7a141e8210.composeInfoText(this.outer);
        this.outer.showingTrackInfo = true;
        Audioplayer_1586652903_7a141e8210.clearTrackInfoError(this.outer);
        this.outer.showDialog(2);
    }
}
