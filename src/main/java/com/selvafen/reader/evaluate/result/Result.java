package com.selvafen.reader.evaluate.result;

import com.selvafen.reader.evaluate.entity.Sentence;

import java.util.ArrayList;

/**
 * Base of the evaluation results; sentences stays null when the answer has none.
 */
public class Result {
    public String category;
    /* "en" or "cn". */
    public String language;
    public boolean is_rejected;
    public float total_score;
    public ArrayList<Sentence> sentences;
}
