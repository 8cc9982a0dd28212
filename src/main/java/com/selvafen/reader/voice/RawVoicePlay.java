/*
 * Feeds a raw resource to MediaVoicePlay's player by its resource id.
 */
package com.selvafen.reader.voice;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/** Plays a raw resource. */
public class RawVoicePlay extends MediaVoicePlay {

    private final Context context;
    private final int res;

    public RawVoicePlay(Context context, int res) {
        this.context = context;
        this.res = res;
    }

    @Override
    protected void setDataSource(MediaPlayer mp) throws IOException {
        // The android.resource URI addresses the resource by package name and numeric id.
        mp.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + res));
    }
}
