/*
 * Feeds an asset to MediaVoicePlay's player as a slice of an open descriptor.
 */
package com.selvafen.reader.voice;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/** Plays a file of the app's assets (stored uncompressed). */
public class AssetFileVoicePlay extends MediaVoicePlay {

    private final Context context;
    private final String filename;

    public AssetFileVoicePlay(Context context, String filename) {
        this.context = context;
        this.filename = filename;
    }

    @Override
    protected void setDataSource(MediaPlayer mp) throws IOException {
        // openFd gives a descriptor into the packaged file along with the asset's offset and
        // length; try-with-resources closes it once setDataSource returns.
        try (AssetFileDescriptor afd = context.getAssets().openFd(filename)) {
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }
}
