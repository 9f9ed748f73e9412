package com.velvevia.lagunoah.fulloffline;

import android.widget.Toast;

/**
 * Runs when track info can't be fetched.
 */
final class Audioplayer_1586652903_7a141e8210$19 implements Runnable {
    final Audioplayer_1586652903_7a141e8210 outer;

    Audioplayer_1586652903_7a141e8210$19(Audioplayer_1586652903_7a141e8210 audioplayer) {
        this.outer = audioplayer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
