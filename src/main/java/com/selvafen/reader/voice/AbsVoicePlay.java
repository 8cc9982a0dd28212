package com.selvafen.reader.voice;

import android.os.Handler;
import android.os.Looper;

/**
 * One item of the VoiceList queue. An item that ends by itself reports on the main looper:
 * onCompletion(voiceId), then onNextVoice(this). stop() ends it with no report.
 */
public abstract class AbsVoicePlay {

    public interface OnCompletionListener {
        void onCompletion(int param);
    }

    public interface OnNextVoiceListener {
        void onNextVoice(AbsVoicePlay voicePlay);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int voiceId;
    private OnCompletionListener completionListener;
    private OnNextVoiceListener nextVoiceListener;
    private boolean ended;

    public void setVoiceId(int voiceId) {
        this.voiceId = voiceId;
    }

    public void setCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setNextVoiceListener(OnNextVoiceListener listener) {
        nextVoiceListener = listener;
    }

    /** Starts the item; false when it can't start. */
    public abstract boolean play();

    public void stop() {
        ended = true;
        handler.removeCallbacksAndMessages(null);
        release();
    }

    /** Frees what the item holds; called once it ends or is stopped. */
    protected void release() {
    }

    /** Ends the item after delay ms: releases it and reports, once, unless stopped before. */
    protected void end(long delay) {
        handler.postDelayed(() -> {
            if (ended) {
                return;
            }
            ended = true;
            release();
            if (completionListener != null) {
                completionListener.onCompletion(voiceId);
            }
            if (nextVoiceListener != null) {
                nextVoiceListener.onNextVoice(this);
            }
        }, delay);
    }
}
