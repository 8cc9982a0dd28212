// Stand-in for the iFlytek speech-evaluation cloud SDK: why an evaluation failed.
package com.iflytek.cloud;

public class SpeechError {
    private final String description;

    public SpeechError(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
