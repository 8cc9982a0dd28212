/*
 * Drives the study mode: tapping a node plays its English voice, and tapping it again plays its
 * Chinese voice. A start-evaluate request either sends a short sentence to the evaluator or, when
 * the sentence doesn't qualify, records the learner and plays the recording back. Playback is
 * queued through the base class, and queues end with a playNull marker whose tag tells
 * onVoiceComplete what comes next. The evaluator reports through this object's EvaluatorListener
 * callbacks, and onResult turns the score into a medal prompt.
 */
package com.selvafen.reader.module;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.selvafen.reader.R;
import com.selvafen.reader.data.Book;
import com.selvafen.reader.data.Node;
import com.selvafen.reader.evaluate.Evaluate;
import com.selvafen.reader.evaluate.result.ReadSentenceResult;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 学习模块：逐句播放，并对句子进行朗读评测或跟读录音
 */
public class ReaderStudy extends ReaderModel implements EvaluatorListener{
    /**
     * Upper bound used both for the English word count and for the Chinese character count; longer
     * sentences fall back to plain record-and-replay.
     */
    private static final int MAX_WORDS = 15;

    private static final int MAX_LENGTH = 100;
    /**
     * Tags passed to playNull and matched in onVoiceComplete: PARAM1 means hide the content and
     * evaluation views, and PARAM2 means the recording window is over.
     */
    private static final int READER_VOICE_PARAM1 = 4096;
    private static final int READER_VOICE_PARAM2 = 4097;

    /**
     * Node last played in English; a repeat tap on it switches to Chinese and clears it, so taps
     * alternate English, Chinese, English.
     */
    private Node currentNode = null;
    private Node evaluatingNode = null;

    // 评测接口
    private Evaluate evaluate = null;
    /**
     * These flags record whether a cloud evaluation or a recording is in progress, so
     * onStopEvaluate knows which one to end.
     */
    private boolean isEvaluating = false;
    private boolean isRecording = false;

    /**
     * Reference voice of the node under evaluation, replayed by onResult when the score is below
     * 50.
     */
    private int mVoiceAddr;
    private int mVoiceLen;


    public ReaderStudy(Context context, Book book, OnReaderModelListener listener, Evaluate evaluate) {
        super(context, book, listener);
        this.evaluate = evaluate;
    }

    @Override
    public void onNodeRequest(Node node) {
        int classFlag = node.getClassFlag();
        // Nodes with any of these class flag bits leave the study mode instead of playing.
        if ((classFlag & 0xa0000) != 0 ) {
            exitCurrentModel(node);
        } else {
            voiceClearAll();
            // 同一节点第一次点击播放英文，再次点击播放中文
            if (currentNode != node &&
                    node.getEnglishVoiceLen() > 0) {
                currentNode = node;

                int voiceAddr = node.getEnglishVoiceAddr();
                int voiceLen  = node.getEnglishVoiceLen();
                playFile(voiceAddr, voiceLen);
                showNodeContent(node, ReaderModel.ENGLISH_MODE);
            } else {
                currentNode = null;

                int voiceAddr = node.getChineseVoiceAddr();
                int voiceLen  = node.getChineseVoiceLen();
                playFile(voiceAddr, voiceLen);
                showNodeContent(node, ReaderModel.CHINESE_MODE);
            }
            // Queues a PARAM1 marker after the voice so the shown text is hidden once playback
            // ends.
            playNull(5000, READER_VOICE_PARAM1);
        }
    }

    @Override
    protected void onStartEvaluate(Node node) {
        hideNodeContent();
        int type = book.getType();
        if (type == Book.BOOK_TYPE_ENGLISH) {
            englishEvaluate(node);
        } else if (type == Book.BOOK_TYPE_CHINESE) {
            chineseEvaluate(node);
        } else {
            followNode(node);
        }
    }

    private void englishEvaluate(Node node) {
        // 检查单词数目是否符合要求
        // 符合，则播放
        boolean succ = false;
        String source = null;
        Map<String, String> params = new HashMap<>();

        if (node.getEnglishText() != null &&
                !node.getEnglishText().isEmpty()){
            int flag = node.getClassFlag();
            // Nodes with these flag bits, like empty or over-long text, are not evaluated and go
            // to followNode instead.
            if ((flag & 0x84416) == 0) {
                evaluatingNode = node;
                // Counts tokens split on spaces and punctuation; for example, "Hello, world!"
                // gives 2, which passes the 1..15 check.
                int count = getWordNum(node.getEnglishText());
                if (count > 0 && count <= MAX_WORDS) {
                    source = node.getEnglishText();
                    params.put("language", "en_us");
                    params.put("category", "read_sentence");
                    succ = true;
                }
            }
        }
        // Cleared before either branch so a previous node's voice doesn't keep playing under the
        // evaluation or the recording.
        voiceClearAll();
        if (succ) {
            if (checkNetwork()) {
                isEvaluating = true;
                // Saved for onResult, which replays this reference voice after a low score.
                mVoiceAddr = node.getEnglishVoiceAddr();
                mVoiceLen  = node.getEnglishVoiceLen();
                // Results arrive later through this listener, in onResult or onError.
                evaluate.startEvaluate(source, params, this);
                showEvaluating("请大声朗读:\r\n" + node.getEnglishText());
                hideNodeContent();
            } else {
                showEvaluatedError("请连接网络");
                // Shows the network message for a while, then the PARAM1 marker hides it.
                playNull(3000,READER_VOICE_PARAM1);
            }
        }
        else
            followNode(node);
    }

    private void chineseEvaluate(Node node) {

        boolean succ = false;
        String source = null;
        Map<String, String> params = new HashMap<>();

        if (node.getChineseText() != null &&
                !node.getChineseText().isEmpty()) {
            int flag = node.getClassFlag();
            // 检查单词数目是否符合要求
            if ((flag & 0x4416) == 0) {
                evaluatingNode = node;
                // Counts characters, punctuation included, since Chinese text has no spaces to
                // split on.
                int count = node.getChineseText().length();
                if (count > 0 && count <= MAX_WORDS) {
                    source = node.getChineseText();
                    params.put("language", "zh_cn");
                    params.put("category", "read_sentence");
                    succ = true;
                }
            }
        }
        voiceClearAll();
        // 符合，则播放
        if (succ) {
            if (checkNetwork()) {
                isEvaluating = true;
                mVoiceAddr = node.getChineseVoiceAddr();
                mVoiceLen  = node.getChineseVoiceLen();
                evaluate.startEvaluate(source, params, this);
                showEvaluating("请大声朗读:\r\n" + node.getChineseText());
                hideNodeContent();
            } else {
                showEvaluatedError("请连接网络");
                playNull(3000,READER_VOICE_PARAM1);
            }
        }
        else
            followNode(node);
    }

    private void followNode(Node node) {

        isRecording = true;
        voiceClearAll();
        showEvaluating("请大声朗读");
        // The recording runs until the PARAM2 marker queued after it completes or onStopEvaluate
        // ends it early; both paths then play the recording back.
        record(0);
        playNull(READER_VOICE_PARAM2);
    }

    @Override
    protected void onVoiceComplete(int voiceParam) {
        if (voiceParam == READER_VOICE_PARAM1) {
            hideNodeContent();
            hideEvaluate();
        } else if (voiceParam == READER_VOICE_PARAM2) {
            isRecording = false;
            showEvaluatedError("播放录音");
            voiceClearAll();
            // Plays the learner's recording, then the PARAM1 marker hides the views.
            playRecord();
            playNull(READER_VOICE_PARAM1);
        }
    }

    @Override
    public void destroy() {
        // Abandons any evaluation in flight and closes the evaluation view.
        evaluate.cancelEvaluate();
        hideEvaluate();
    }

    private int getWordNum(String source) {
        StringTokenizer st = new StringTokenizer(source, " ,.!?:·\r\n");
        return st.countTokens();
    }

    @Override
    protected void onStopEvaluate() {
        // Only ends what is in progress; with neither running, the call does nothing.
        if (isEvaluating) {
            isEvaluating = false;
            evaluate.stopEvaluate();
        }
        if (isRecording) {
            isRecording = false;
            showEvaluatedError("播放录音");
            voiceClearAll();
            playRecord();
            playNull(READER_VOICE_PARAM1);
        }
    }

    @Override
    protected void onCancelEvaluate() {
        evaluate.cancelEvaluate();
        hideEvaluate();
    }


    @Override
    public void onVolumeChanged(int volume, byte[] data) {

    }

    @Override
    public void onBeginOfSpeech() {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onResult(EvaluatorResult evaluatorResult, boolean isLast) {
        // Intermediate results are ignored; only the final one is scored.
        if (isLast) {
            ReadSentenceResult result =
                    (ReadSentenceResult)evaluate.parseResult(evaluatorResult);
            // The average is scaled by 20 and truncated; for example, 4.5 gives 90 (golden), and
            // 3.49 gives 69.8, truncated to 69 (copper).
            int score = (int)(result.getAverage() * 20f);

            voiceClearAll();
            if (score >= 90)
                playPrompt(R.raw.golden);
            else if (score >= 70)
                playPrompt(R.raw.silver);
            else if (score >= 50) {
                playPrompt(R.raw.copper);
            } else
                playPrompt(R.raw.classwrong);
            // A passing score replays the learner's own recording; below 50, the node's reference
            // voice is played so the learner hears it again.
            if (score >= 50)
                evaluate.playRecord();
            else
                playFile(mVoiceAddr, mVoiceLen);
            // The PARAM1 marker hides the views after the prompt and the replay.
            playNull(3000, READER_VOICE_PARAM1);

            showEvaluatedResult(result);
        }
    }

    @Override
    public void onError(SpeechError speechError) {
        Log.e("Speech", speechError.toString());
        // Resets the evaluator for the next attempt; the PARAM1 marker then clears the error
        // message.
        evaluate.resetEvaluate();
        showEvaluatedError("请重新读一遍");
        playNull(3000, READER_VOICE_PARAM1);
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {

    }
}
