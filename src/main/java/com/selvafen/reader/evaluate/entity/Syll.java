package com.selvafen.reader.evaluate.entity;

import java.util.ArrayList;

/**
 * Syllable; phones stays null when it has none.
 */
public class Syll {
    public String content;
    public String symbol;
    public int beg_pos;
    public int end_pos;
    public int time_len;
    public ArrayList<Phone> phones;
}
