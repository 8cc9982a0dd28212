package com.selvafen.reader.voice;

import android.media.MediaRecorder;

/** Records the microphone to an AMR file; ends after duration ms, or on stop() when duration is 0. */
public class Record extends AbsVoicePlay {

    private final String filename;
    private final int duration;
    private MediaRecorder recorder;

    public Record(String filename, int duration) {
        this.filename = filename;
        this.duration = duration;
    }

    @Override
    public boolean play() {
        recorder = new MediaRecorder();
        recorder.setOnErrorListener((mr, what, extra) -> end(0));
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(filename);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            release();
            return false;
        }
        if (duration > 0) {
            end(duration);
        }
        return true;
    }

    @Override
    protected void release() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // Nothing usable was recorded (stopped at once, or never started).
            }
            recorder.release();
            recorder = null;
        }
    }
}
