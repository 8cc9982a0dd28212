package com.selvafen.reader.voice;

/** Silence that ends time ms after play(). */
public class NullVoicePlay extends AbsVoicePlay {

    private final int time;

    public NullVoicePlay(int time) {
        this.time = time;
    }

    @Override
    public boolean play() {
        end(time);
        return true;
    }
}
