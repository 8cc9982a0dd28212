/*
 * Plain data holder for one evaluated sentence: its frame positions, text, word count, total score
 * and its list of Word entries.
 */
package com.selvafen.reader.evaluate.entity;

import java.util.ArrayList;

/**
 * 句子
 */
public class Sentence {
    public int index;
    /* 句子在音频中的开始位置，单位是帧。 */
    public int beg_pos;
    /* 句子在音频中的结束位置，单位是帧。 */
    public int end_pos;
    /* 句子的时间长度，单位是帧。 */
    public int time_len;
    /* 朗读的文本内容。 */
    public String content;
    /* 单字的数量或者英语的单词数量。 */
    public int word_count;
    /* 句子总体分数。 */
    public float total_score;
    /** 单字或者单词。 */
    public ArrayList<Word> words;
}
