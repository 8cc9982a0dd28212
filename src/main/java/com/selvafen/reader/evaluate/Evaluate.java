/*
 * Holds one speech evaluator from the iFlytek SDK, created on first use. startEvaluate configures
 * and starts a run that reports to the caller's listener. stopEvaluate and cancelEvaluate end a
 * run in progress, and resetEvaluate drops the evaluator so the next start builds a new one. Each
 * recording is written to ise.wav in the external cache directory, which playRecord queues for
 * playback, and parseResult turns a callback's result string into a Result.
 */
package com.selvafen.reader.evaluate;

import android.content.Context;

import com.selvafen.reader.evaluate.result.Result;
import com.selvafen.reader.voice.VoiceList;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.cloud.SpeechUtility;

import java.util.Map;

public class Evaluate {

    private Context context;
    private SpeechEvaluator mIse;
    private XmlResultParser resultParser;

    public Evaluate(Context context) {
        this.context = context;
        resultParser = new XmlResultParser();
    }

    /**
     * 参数设置
     * 然后开始评测
     */
    public void startEvaluate(String content, Map<String, String> params, EvaluatorListener listener) {
        // The SDK utility and evaluator are created only while mIse is null, meaning on first use
        // or after resetEvaluate. If creation yields null, the failure goes to the listener as
        // onError(null).
        if (mIse == null) {
            SpeechUtility.createUtility(context, "appid=YOUR_APP_ID");
            mIse = SpeechEvaluator.createEvaluator(context, null);
        }
        if (mIse == null) {
            if (listener != null)
                listener.onError(null);
        } else {
            // A run still in progress is cancelled before the parameters are changed.
            if (mIse.isEvaluating()) {
                mIse.cancel();
            }
            if (params != null) {
                for (String key : params.keySet()) {
                    String value = params.get(key);
                    mIse.setParameter(key, value);
                }
            }

            // These fixed settings are set after the caller's map, so they replace any of the same
            // keys it holds.
            mIse.setParameter("text_encoding", "utf-8");
            mIse.setParameter("vad_bos", "5000");
            mIse.setParameter("vad_eos", "1800");
            mIse.setParameter("speech_timeout", "5000");
            mIse.setParameter("result_level", "complete");
            // 录音以wav格式保存到外部缓存目录
            mIse.setParameter("audio_format", "wav");
            // This must match the path that playRecord queues.
            mIse.setParameter("ise_audio_path", context.getExternalCacheDir().getAbsolutePath() + "/ise.wav");

            mIse.startEvaluating(content, null, listener);
        }
    }

    public void stopEvaluate() {
        if (mIse != null && mIse.isEvaluating()) {
            mIse.stopEvaluating();
        }
    }

    public void cancelEvaluate() {
        if (mIse != null && mIse.isEvaluating()) {
            mIse.cancel();
        }
    }

    public void resetEvaluate() {
        if (mIse != null) {
            if (mIse.isEvaluating()) {
                mIse.cancel();
            }
            mIse = null;
        }
    }

    /**
     * 解析评测Result
     */
    public Result parseResult(EvaluatorResult result) {
        String str = result.getResultString();
        // Concatenation turns a null result string into the text "null" rather than passing null
        // to the parser.
        return resultParser.parse("" + str);
    }

    /**
     * 播放评测录音
     */
    public void playRecord() {
        String path = context.getExternalCacheDir().getAbsolutePath() + "/ise.wav";
        VoiceList.addFileVoice(path);
    }

}
