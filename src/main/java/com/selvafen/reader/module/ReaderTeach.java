/*
 * Plays the book's nodes one after another from its start node, in English or Chinese as the book
 * is set. The constructor queues a PARAM1 marker, and each PARAM1 completion calls
 * nextNodeRequest. onNextNodeRequest hands the node at index to nodeRequest and advances index.
 * Once the node list is exhausted, it plays the study prompt and exits.
 */
package com.selvafen.reader.module;

import android.content.Context;

import com.selvafen.reader.R;
import com.selvafen.reader.data.Book;
import com.selvafen.reader.data.Node;

/**
 * 教学模块：从起始节点开始依次播放各节点的语音
 */
public class ReaderTeach extends ReaderModel{

    public static final int READER_VOICE_PARAM1 = 5184;

    private boolean isChineseMode = false;

    private int index = 0;

    public ReaderTeach(Context context, Book book, OnReaderModelListener listener) {
        super(context, book, listener);

        isChineseMode = book.isChineseMode();

        voiceClearAll();
        playNull(READER_VOICE_PARAM1);
        index = book.getStartNode();
    }

    @Override
    public void onNextNodeRequest(Node node) {
        if (index < book.getNodes().size()) {
            nodeRequest(book.getNodes().get(index));
            index ++;
        } else {
            voiceClearAll();
            playPrompt(R.raw.study);
            exitCurrentModel();
        }
    }

    @Override
    public void onNodeRequest(Node node){
        int style = node.getClassFlag();
        // Flagged nodes, and nodes without voice in the chosen language, are skipped without
        // showing anything.
        if ((style & 0x4216) == 0) {
            voiceClearAll();
            int voiceAddr;
            int voiceLen;
            if (!isChineseMode) {
                voiceAddr = node.getEnglishVoiceAddr();
                voiceLen  = node.getEnglishVoiceLen();
            } else {
                voiceAddr = node.getChineseVoiceAddr();
                voiceLen  = node.getChineseVoiceLen();
            }
            if (voiceLen > 0) {

                nodeChanged(node);

                if (!isChineseMode)
                    showNodeContent(node, ReaderModel.ENGLISH_MODE);
                else
                    showNodeContent(node, ReaderModel.CHINESE_MODE);

                playFile(voiceAddr, voiceLen);
            }
        }
        // Queued even for skipped nodes, so the chain moves on instead of stalling.
        playNull(READER_VOICE_PARAM1);
    }

    @Override
    public void onVoiceComplete(int voiceParam) {
        if (voiceParam == READER_VOICE_PARAM1)
            nextNodeRequest();
    }
}
