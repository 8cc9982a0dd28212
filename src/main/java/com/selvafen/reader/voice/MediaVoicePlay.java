/*
 * Subclasses only supply the data source. play() builds a MediaPlayer, prepares it synchronously
 * and starts it, and release() frees it when the item ends or is stopped.
 */
package com.selvafen.reader.voice;

import android.media.MediaPlayer;

import java.io.IOException;

/** An item played by a MediaPlayer; its completion or an error ends it. */
public abstract class MediaVoicePlay extends AbsVoicePlay {

    private MediaPlayer player;

    protected abstract void setDataSource(MediaPlayer mp) throws IOException;

    @Override
    public boolean play() {
        player = new MediaPlayer();
        // Completion and errors both end the item at once, which releases the player and reports.
        player.setOnCompletionListener(mp -> end(0));
        player.setOnErrorListener((mp, what, extra) -> {
            end(0);
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        try {
            setDataSource(player);
            player.prepare();
            player.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed start frees the player and reports nothing; the caller learns of it only
            // from false.
            release();
            return false;
        }
    }

    @Override
    protected void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
