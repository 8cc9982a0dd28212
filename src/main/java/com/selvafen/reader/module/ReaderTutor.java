/*
 * Plays the voice of the first page in the current class that has any voice, then exits. The
 * constructor walks back from the current page to the first page of its class. It then scans
 * forward within the class and queues the voice it finds followed by a PARAM1 marker. When that
 * marker completes, onVoiceComplete exits the model.
 */
package com.selvafen.reader.module;

import android.content.Context;

import com.selvafen.reader.data.Book;
import com.selvafen.reader.data.Page;

/**
 * 辅导模块：播放当前课第一个有语音的页面，播放完后退出
 */
public class ReaderTutor extends ReaderModel{

    public static final int READER_VOICE_PARAM1 = 5184;

    public ReaderTutor(Context context, Book book, OnReaderModelListener listener) {
        super(context, book, listener);

        boolean hasVoice = false;
        int targetPage = book.getCurrPage();
        Page targetPageObj = book.getPages()[targetPage];
        // 向前查找当前课的第一页
        while (targetPage >= book.getValuePage()) {
            if (book.getPages()[targetPage].getCurrClass() != targetPageObj.getCurrClass())
                break;
            targetPage --;
        }
        // The loop overshoots by one. For example, with pages 5–7 in the current class and page 4
        // in another, a walk from page 7 stops at 4, and this step moves back to 5.
        targetPage ++;

        voiceClearAll();
        // Only the first page of the class that has any voice is played, English before Chinese.
        // Its marker, or the marker alone when no page of the class has voice, then exits the model.
        while (targetPage < book.getPages().length &&
                book.getPages()[targetPage].getCurrClass() == targetPageObj.getCurrClass()) {
            if (book.getPages()[targetPage].getEnglishVoiceLen() > 0 ||
                    book.getPages()[targetPage].getChineseVoiceLen() > 0) {
                if (book.getPages()[targetPage].getEnglishVoiceLen() > 0)
                    playFile(book.getPages()[targetPage].getEnglishVoiceAddr(),
                            book.getPages()[targetPage].getEnglishVoiceLen());
                if (book.getPages()[targetPage].getChineseVoiceLen() > 0)
                    playFile(book.getPages()[targetPage].getChineseVoiceAddr(),
                            book.getPages()[targetPage].getChineseVoiceLen());
                playNull(READER_VOICE_PARAM1);
                hasVoice = true;
                break;
            }
            targetPage ++;
        }
        if (!hasVoice)
            playNull(READER_VOICE_PARAM1);
    }

    @Override
    public void onVoiceComplete(int voiceParam) {
        if (voiceParam == READER_VOICE_PARAM1)
            exitCurrentModel();
    }
}
