package com.velvevia.lagunoah.fulloffline;

/**
 * Track data listener for one item. Data is forwarded to the outer player.
 */
final class Audioplayer_1586652903_7a141e8210$16 implements TrackDataLoader.TrackListener {
    final Audioplayer_1586652903_7a141e8210 outer;
    final AudioItem item;

    Audioplayer_1586652903_7a141e8210$16(Audioplayer_1586652903_7a141e8210 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        Audioplayer_1586652903_7a141e8210.showTrackData(this.outer, this.item, trackData);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 record the message. Other error codes are ignored.
        if (i == -3 || i == -1) {
            this.outer.trackInfoError = str;
        }
    }
}
