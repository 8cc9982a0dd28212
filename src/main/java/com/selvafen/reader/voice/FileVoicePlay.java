/*
 * Hands MediaVoicePlay's player a file path, either as a whole or as a byte range of an open
 * descriptor.
 */
package com.selvafen.reader.voice;

import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;

/** Plays a file, whole or the length bytes from byte index. */
public class FileVoicePlay extends MediaVoicePlay {

    private final String filename;
    private final int index;
    private final int length;

    public FileVoicePlay(String filename) {
        // A length of -1 selects the whole file.
        this(filename, 0, -1);
    }

    public FileVoicePlay(String filename, int index, int length) {
        this.filename = filename;
        this.index = index;
        this.length = length;
    }

    @Override
    protected void setDataSource(MediaPlayer mp) throws IOException {
        // Any negative length plays the whole file by path and ignores index.
        if (length < 0) {
            mp.setDataSource(filename);
        } else {
            // The stream closes right after setDataSource; the player is given the range from
            // index to index + length.
            try (FileInputStream in = new FileInputStream(filename)) {
                mp.setDataSource(in.getFD(), index, length);
            }
        }
    }
}
