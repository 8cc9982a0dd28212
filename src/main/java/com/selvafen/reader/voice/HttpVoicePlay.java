package com.selvafen.reader.voice;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Plays audio given as a stream: on play() it is copied to the cache file "voice" and played from there. */
public class HttpVoicePlay extends MediaVoicePlay {

    private final File file;
    private final InputStream in;

    public HttpVoicePlay(Context context, InputStream in) {
        file = new File(context.getCacheDir(), "voice");
        this.in = in;
    }

    @Override
    protected void setDataSource(MediaPlayer mp) throws IOException {
        try (InputStream is = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        mp.setDataSource(file.getPath());
    }
}
