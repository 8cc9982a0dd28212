/*
 * Phone entity that XmlResultParser fills from a phone tag's same-named attributes.
 */
package com.selvafen.reader.evaluate.entity;

public class Phone {
    public String content;
    public int beg_pos;
    public int end_pos;
    public int time_len;
}
