/*
 * Turns the evaluator's XML answer into a Result tree with a pull parser that looks only at start
 * tags. The first read_sentence or FinalResult tag picks the result type, and tags before it are
 * ignored. For a FinalResult, each later tag's value attribute goes to the field of the same name.
 * For read_sentence, read_chapter gives the score and the rejection flag, and sentence, word, syll
 * and phone tags nest by document order: each is appended to the most recent tag of the level
 * above. Entities are filled by reflection, with one public field per attribute name.
 */
package com.selvafen.reader.evaluate;

import android.util.Xml;

import com.selvafen.reader.evaluate.entity.Phone;
import com.selvafen.reader.evaluate.entity.Sentence;
import com.selvafen.reader.evaluate.entity.Syll;
import com.selvafen.reader.evaluate.entity.Word;
import com.selvafen.reader.evaluate.result.FinalResult;
import com.selvafen.reader.evaluate.result.ReadSentenceResult;
import com.selvafen.reader.evaluate.result.Result;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Parses the evaluator's XML answer. Gives null for text that is neither a read_sentence nor a
 * FinalResult document, or that is not well-formed.
 */
public class XmlResultParser {

    public Result parse(String xml) {
        Result result = null;
        Sentence sentence = null;
        Word word = null;
        Syll syll = null;
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(xml));
            // End tags are never examined, so nesting comes from order alone: a word after a
            // second sentence tag joins that second sentence.
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e != XmlPullParser.START_TAG)
                    continue;
                String tag = p.getName();
                if (result == null) {
                    if ("read_sentence".equals(tag)) {
                        result = new ReadSentenceResult();
                        // lan is read only on read_sentence, so a FinalResult keeps language null.
                        result.language = p.getAttributeValue(null, "lan");
                    } else if ("FinalResult".equals(tag)) {
                        result = new FinalResult();
                    }
                } else if (result instanceof FinalResult) {
                    // <ret value="0"/>, <total_score value="98.1"/>
                    set(result, tag, p.getAttributeValue(null, "value"));
                } else if ("read_chapter".equals(tag)) {
                    set(result, "total_score", p.getAttributeValue(null, "total_score"));
                    set(result, "is_rejected", p.getAttributeValue(null, "is_rejected"));
                } else if ("sentence".equals(tag)) {
                    // The new Sentence becomes the parent of the word tags that follow. A word
                    // before any sentence finds sentence null and throws, and the catch below
                    // turns the whole parse into null.
                    result.sentences = add(result.sentences, sentence = fill(new Sentence(), p));
                } else if ("word".equals(tag)) {
                    sentence.words = add(sentence.words, word = fill(new Word(), p));
                } else if ("syll".equals(tag)) {
                    word.sylls = add(word.sylls, syll = fill(new Syll(), p));
                } else if ("phone".equals(tag)) {
                    syll.phones = add(syll.phones, fill(new Phone(), p));
                }
            }
        } catch (Exception e) {
            // Any failure, whether malformed XML or a child tag with no parent yet, discards the
            // partial result.
            return null;
        }
        return result;
    }

    /**
     * Lists are created on first use, which is why empty levels stay null rather than empty.
     */
    private static <T> ArrayList<T> add(ArrayList<T> list, T item) {
        if (list == null)
            list = new ArrayList<T>();
        list.add(item);
        return list;
    }

    /**
     * Copies every attribute of the current start tag onto o and returns the same object, so the
     * caller can assign and append in one expression.
     */
    private static <T> T fill(T o, XmlPullParser p) {
        for (int i = 0; i < p.getAttributeCount(); i++)
            set(o, p.getAttributeName(i), p.getAttributeValue(i));
        return o;
    }

    /**
     * Sets the public int, float, boolean or String field called name; attributes without such a
     * field, absent values and unparsable numbers are skipped.
     */
    private static void set(Object o, String name, String value) {
        if (value == null)
            return;
        try {
            // getField sees public fields only, inherited ones included, so ReadSentenceResult
            // receives Result's total_score and is_rejected.
            Field f = o.getClass().getField(name);
            Class<?> t = f.getType();
            // Fields of other types, such as the ArrayList children, are left untouched. Booleans
            // are true only for "true" in any letter case, so a value of "1" sets false.
            if (t == int.class)
                f.setInt(o, Integer.parseInt(value));
            else if (t == float.class)
                f.setFloat(o, Float.parseFloat(value));
            else if (t == boolean.class)
                f.setBoolean(o, Boolean.parseBoolean(value));
            else if (t == String.class)
                f.set(o, value);
        } catch (ReflectiveOperationException | NumberFormatException e) {
        }
    }
}
