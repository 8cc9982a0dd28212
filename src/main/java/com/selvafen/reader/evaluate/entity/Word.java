package com.selvafen.reader.evaluate.entity;

import java.util.ArrayList;

/**
 * 单词或汉字
 */
public class Word {
    /**
     * sylls may be null; getAverage then counts the word once with its own total score.
     */
    public int global_index;
    public int index;
    /* 单词或汉字在音频中的开始位置，单位是帧。 */
    public int beg_pos;
    /* 单词或汉字在音频中的结束位置，单位是帧。 */
    public int end_pos;
    /* 单词或汉字的时间长度，单位是帧。 */
    public int time_len;
    /* 单词文本内容。 */
    public String content;
    /* 汉字拼音或单词音标。 */
    public String symbol;
    /* 单词或汉字总分。 */
    public float total_score;
    /* 单词错误类型， 0 无错误，1 漏读，2 增读，3 回读，4 替换。 */
    public int dp_message;
    /** 音节。 */
    public ArrayList<Syll> sylls;
}
