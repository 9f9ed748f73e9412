package com.velvevia.lagunoah.fulloffline;

/**
 * Shows track info using only the item's title and file name, with every other field blank.
 */
final class Audioplayer_1586652903_7a141e8210$18 implements Runnable {
    final Audioplayer_1586652903_7a141e8210 outer;
    final AudioItem item;

    Audioplayer_1586652903_7a141e8210$18(Audioplayer_1586652903_7a141e8210 outer, AudioItem item) {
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
        Audioplayer_1586652903_7a141e8210.composeInfoText(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
