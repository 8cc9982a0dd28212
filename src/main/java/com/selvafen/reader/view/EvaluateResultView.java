package com.selvafen.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selvafen.reader.evaluate.result.ReadSentenceResult;

/** Shows a reading result as text (English details or the Chinese score) or as stars out of five. */
public class EvaluateResultView extends TextView {
    public EvaluateResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResult(ReadSentenceResult result) {
        String text = result.toString();
        setText(text.isEmpty() ? (int) (result.getAverage() * 20f) + "分" : text);
    }

    public void setResult(int stars) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) sb.append(i < stars ? '★' : '☆');
        setText(sb);
    }
}
