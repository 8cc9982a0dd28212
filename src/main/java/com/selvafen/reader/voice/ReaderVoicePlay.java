package com.selvafen.reader.voice;

import android.media.MediaPlayer;

import com.selvafen.reader.data.Book;

import java.io.IOException;

/** Plays the voice stored whole in the book file at addr/len. */
public class ReaderVoicePlay extends FileVoicePlay {

    public ReaderVoicePlay(Book book, int addr, int len) {
        super(book.getFilename(), addr, len);
    }

    /** The voice's duration in ms, from a MediaPlayer prepared on it. */
    public int getDuration() throws IOException {
        MediaPlayer mp = new MediaPlayer();
        try {
            setDataSource(mp);
            mp.prepare();
            return mp.getDuration();
        } catch (RuntimeException e) {
            throw new IOException(e);
        } finally {
            mp.release();
        }
    }
}
