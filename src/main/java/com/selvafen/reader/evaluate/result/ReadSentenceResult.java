/*
 * Holds a read-sentence result. Its language, is_rejected, total_score and sentences fields,
 * inherited rather than declared here, drive a text report and two score views. toString reports
 * only English results, using formatDetails_EN for per-word lines scaled to 100. getWordsResult
 * and getAverage skip entries whose raw content is sil, silv or fil. formatDetails_EN instead
 * filters through ResultTranslateUtil.
 */
package com.selvafen.reader.evaluate.result;

import com.selvafen.reader.evaluate.entity.Phone;
import com.selvafen.reader.evaluate.entity.Sentence;
import com.selvafen.reader.evaluate.entity.Syll;
import com.selvafen.reader.evaluate.entity.Word;
import com.selvafen.reader.evaluate.util.ResultTranslateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 朗读句子的评测结果
 */
public class ReadSentenceResult extends Result {
    public ReadSentenceResult() {
        category = "read_sentence";
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Any language other than "en" yields an empty string. A rejected reading or a total below
        // 2 gets a fixed message instead of scores.
        if ("en".equals(language)) {
            if (this.is_rejected || this.total_score < 2) {
                sb.append("小朋友要认真哦");
            } else {
                sb.append("评测结果\n");
                // Scores are multiplied by 20 and truncated, so a total of 4.37 prints as 87.
                sb.append("总分:\t" + (int)(this.total_score * 20) + "分\n");
                sb.append(formatDetails_EN());
            }
        }
        return sb.toString();
    }

    /**
     * 英文评测的格式化方法
     */
    public String formatDetails_EN() {
        StringBuffer buffer = new StringBuffer();
        if (this.sentences == null) {
            return buffer.toString();
        }
        for (Sentence sentence : this.sentences) {
            // Entries whose content ResultTranslateUtil.getContent maps to 噪音 or 静音 are left out,
            // at both sentence and word level.
            if (!"噪音".equals(ResultTranslateUtil.getContent(sentence.content)) && !"静音".equals(ResultTranslateUtil.getContent(sentence.content))) {
                if (sentence.words != null) {
                    for (Word word : sentence.words) {
                        if (!"噪音".equals(ResultTranslateUtil.getContent(word.content)) && !"静音".equals(ResultTranslateUtil.getContent(word.content)))
                            buffer.append("\n单词[" + ResultTranslateUtil.getContent(word.content) + "]").append("得分：" + (int) (word.total_score * 20) + "分");
                    }
                }
            }
        }
        return buffer.toString();
    }

    public List<Word> getWordsResult() {
        // Never returns null; with no sentences the result is an empty list.
        List<Word> wordList = new ArrayList<Word>(10);
        if (this.sentences == null) {
            return wordList;
        }

        for (Sentence sentence : this.sentences) {
            if (!"sil".equals(sentence.content) && !"silv".equals(sentence.content) && !"fil".equals(sentence.content)){
                if (sentence.words != null) {
                    for (Word word : sentence.words) {
                        if (!"sil".equals(word.content) && !"silv".equals(word.content) && !"fil".equals(word.content))
                            wordList.add(word);
                    }
                }
            }

        }
        return wordList;
    }

    /**
     * 计算平均分
     */
    public float getAverage() {
        float result = 0;
        int word_count = 0;
        int syll_count = 0;
        float syll_score = 0;
        // Non-English results return total_score unchanged. English results that are rejected or
        // have no sentences return 0.
        if ("en".equals(language)) {
            if (this.sentences == null) {
                return result;
            }
            if (this.is_rejected)
                return result;
            for (Sentence sentence : this.sentences) {
                if (!"sil".equals(sentence.content) && !"silv".equals(sentence.content) && !"fil".equals(sentence.content)) {

                    if (sentence.words != null) {
                        for (Word word : sentence.words) {
                            if (!"sil".equals(word.content) && !"silv".equals(word.content) && !"fil".equals(word.content)) {
                                word_count++;
                                // This is overwritten for each word, so after the loops it holds
                                // the last counted word's score. It is kept only when exactly one
                                // word was counted.
                                result = word.total_score;

                                // Each word adds its own total_score once per phone, or once if it
                                // has no syllable list, so the average weights word scores by
                                // phone count. Scores 4 with three phones and 2 with one phone
                                // give (12+2)/4 = 3.5. A word whose syllables hold no phones adds
                                // nothing, and zero counted phones give 0.
                                if (word.sylls == null) {
                                    syll_count++;
                                    syll_score += word.total_score;
                                } else {
                                    for (Syll syll : word.sylls) {
                                        if (syll.phones != null) {
                                            for (Phone phone : syll.phones) {
                                                syll_count++;
                                                syll_score += word.total_score;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // 只有一个单词时直接取该单词的得分
            if (word_count != 1)
                result = syll_count > 0 ? (syll_score / syll_count) : 0.0f;
        } else {
            result = this.total_score;
        }
        return result;
    }

}
