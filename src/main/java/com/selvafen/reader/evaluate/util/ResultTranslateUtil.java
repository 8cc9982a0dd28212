package com.selvafen.reader.evaluate.util;

public class ResultTranslateUtil {
    /**
     * Names the silence and noise markers; other content is returned unchanged.
     */
    public static String getContent(String content) {
        if ("sil".equals(content) || "silv".equals(content))
            return "静音";
        if ("fil".equals(content))
            return "噪音";
        return content;
    }
}
