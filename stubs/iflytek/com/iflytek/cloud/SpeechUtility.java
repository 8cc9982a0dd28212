// Stand-in for the iFlytek speech-evaluation cloud SDK: there is no cloud to sign in to, so the
// utility only has to exist before an evaluator is created.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    static SpeechUtility utility;

    private SpeechUtility() {
    }

    public static SpeechUtility createUtility(Context context, String params) {
        if (utility == null) {
            utility = new SpeechUtility();
        }
        return utility;
    }
}
