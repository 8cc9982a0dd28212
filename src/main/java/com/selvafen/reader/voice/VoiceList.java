/*
 * Keeps one process-wide queue of voice playback tasks and plays them one at a time, in the order
 * they were added. Each static add method builds an AbsVoicePlay, registers this list as its
 * next-voice listener, and appends it. Appending starts playback only when no task is current.
 * When the playing task calls onNextVoice, the current slot is cleared and the next queued task
 * starts. clearVoiceList stops the current task and drops everything still queued.
 */
package com.selvafen.reader.voice;

import android.content.Context;

import com.selvafen.reader.data.Book;

import java.io.IOException;
import java.util.ArrayList;

public class VoiceList implements AbsVoicePlay.OnNextVoiceListener {

    /**
     * Created lazily by getInstance and shared by every static method.
     */
    private static VoiceList mVoiceList = null;
    /**
     * Holds the tasks waiting to play, oldest at index 0. The playing task is removed from here
     * and held in currVoicePlay instead.
     */
    private ArrayList<AbsVoicePlay> voiceList = null;
    /**
     * Holds the task now playing, or null when idle. playVoice starts a new task only while this
     * is null.
     */
    private AbsVoicePlay currVoicePlay = null;
    
    private VoiceList() {
        voiceList = new ArrayList<AbsVoicePlay>();
    }
    
    public static VoiceList getInstance() {
        if(mVoiceList == null) {
            mVoiceList = new VoiceList();
        }
        return mVoiceList;
    }
    
    /** 添加空声音任务到队列中，time为时间 */
    public static boolean addNullVoice(int time) {
        VoiceList list = getInstance();
        NullVoicePlay voicePlay = new NullVoicePlay(time);
        voicePlay.setNextVoiceListener(list);
        list.addVoice(voicePlay);
        return true;
    }
    
    /** 添加文件空声音任务到队列中，time为时间 */
    public static boolean addNullVoice(int time, AbsVoicePlay.OnCompletionListener listener, int voiceId) {
        VoiceList list = getInstance();
        NullVoicePlay voicePlay = new NullVoicePlay(time);
        voicePlay.setVoiceId(voiceId);
        voicePlay.setNextVoiceListener(list);
        voicePlay.setCompletionListener(listener);
        list.addVoice(voicePlay);
        return true;
    }
    
    /** 添加阅读内容声音任务到队列中 */
    public static boolean addReaderVoice(Book book, int index, int length) {
        VoiceList list = getInstance();
        ReaderVoicePlay voicePlay = new ReaderVoicePlay(book, index, length);
        voicePlay.setNextVoiceListener(list);
        list.addVoice(voicePlay);
        return true;
    }
    
    /** 添加阅读内容声音任务到队列中 */
    public static boolean addReaderVoice(Context context, Book book, int index, int length) {
        boolean flag = false;
        try {
            VoiceList list = getInstance();
            ReaderFileInputStream fileInputStream = new ReaderFileInputStream(book, index, length);
            HttpVoicePlay voicePlay = new HttpVoicePlay(context, fileInputStream);
            voicePlay.setNextVoiceListener(list);
            list.addVoice(voicePlay);
            flag = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return flag;
    }
    
    /** 添加前置声音任务到队列中，filename为Asset文件名称 */
    public static boolean addPromptVoice(Context context, String filename) {
        VoiceList list = getInstance();
        AssetFileVoicePlay voicePlay = new AssetFileVoicePlay(context, filename);
        voicePlay.setNextVoiceListener(list);
        list.addVoice(voicePlay);
        return true;
    }
    
    /** 添加前置声音任务到队列中，res为raw文件资源 */
    public static boolean addPromptVoice(Context context, int res) {
        VoiceList list = getInstance();
        RawVoicePlay voicePlay = new RawVoicePlay(context, res);
        voicePlay.setNextVoiceListener(list);
        list.addVoice(voicePlay);
        return true;
    }
    
    /** 添加文件声音任务到队列中，filename为文件名称 */
    public static boolean addFileVoice(String filename) {
        VoiceList list = getInstance();
        FileVoicePlay voicePlay = new FileVoicePlay(filename);
        voicePlay.setNextVoiceListener(list);
        list.addVoice(voicePlay);
        return true;
    }
    
    /** 添加文件声音任务到队列中，filename为文件名称 */
    public static boolean addFileVoice(String filename, int index, int length) {
        VoiceList list = getInstance();
        FileVoicePlay voicePlay = new FileVoicePlay(filename, index, length);
        voicePlay.setNextVoiceListener(list);
        list.addVoice(voicePlay);
        return true;
    }
    
    /** 添加录音声音任务到队列中，filename为文件名称 */
    public static boolean addRecord(String filename, int duration) {
        VoiceList list = getInstance();
        Record voicePlay = new Record(filename, duration);
        voicePlay.setNextVoiceListener(list);
        list.addVoice(voicePlay);
        return true;
    }
    
    /** 清空队列，包括正在播放的声音任务 */
    public static void clearVoiceList() {
        VoiceList list = getInstance();
        list.clear();
    }
    
    /** 播放队列中的声音 */
    private void playVoice() {
        // While a task is current, adding only enqueues, and queued tasks wait for onNextVoice.
        if(currVoicePlay == null) {
            while(!voiceList.isEmpty()) {
                // Takes the head off the queue before playing it, so the same task cannot be
                // started twice.
                currVoicePlay = voiceList.get(0);
                voiceList.remove(0);
                // When play() returns false, the task is skipped: current is reset and the loop
                // tries the next task. An empty queue, or a queue where every task fails, leaves
                // the list idle.
                if(currVoicePlay.play()) {
                    return;
                }
                currVoicePlay = null;
            }
        }
    }
    
    /** 停止正在播放的声音，不影响队列的内容 */
    private void stopVoice() {
        if(currVoicePlay != null) {
            // Detaches the listeners before stop(), so any callback fired by the stopped task
            // cannot reach its completion listener or call onNextVoice and start the next queued
            // task.
            currVoicePlay.setCompletionListener(null);
            currVoicePlay.setNextVoiceListener(null);
            currVoicePlay.stop();
            currVoicePlay = null;
        }
    }
    
    /** 停止正在播放的声音，并清空队列 */
    private void clear() {
        // Stops and detaches the current task first, so it cannot pull from the queue while the
        // queue is being emptied.
        stopVoice();
        voiceList.clear();
    }
    
    /** 添加播放任务到本地队列中 */
    private void addVoice(AbsVoicePlay voicePlay) {
        voiceList.add(voicePlay);
        // Starts playback only if the list is idle; otherwise the task just waits in the queue.
        playVoice();
    }
    
    @Override
    public void onNextVoice(AbsVoicePlay voicePlay) {                       ///< 播放下一条声音
        currVoicePlay = null;
        playVoice();
    }
    
}
