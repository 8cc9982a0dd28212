// Stand-in for the iFlytek speech-evaluation cloud SDK and the microphone: what the learner said
// is read as text from the system property speech.heard and scored word by word against the text.
// With no microphone, the session's audio that stopEvaluating writes to ise_audio_path is silence as
// long as the session lasted (start to stop, by the device's clock).
package com.iflytek.cloud;

import android.content.Context;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SpeechEvaluator {
    private final Map<String, String> params = new HashMap<>();
    private String text;
    private String language;
    private EvaluatorListener listener;
    private boolean evaluating;
    private long started;

    private SpeechEvaluator() {
    }

    /** Null until SpeechUtility.createUtility has been called, as in the SDK. */
    public static SpeechEvaluator createEvaluator(Context context, InitListener listener) {
        if (SpeechUtility.utility == null) {
            return null;
        }
        SpeechEvaluator evaluator = new SpeechEvaluator();
        if (listener != null) {
            listener.onInit(0);
        }
        return evaluator;
    }

    public void setParameter(String key, String value) {
        params.put(key, value);
    }

    /** params: extra session settings, which this stand-in does not take (the app passes null). */
    public void startEvaluating(String text, String params, EvaluatorListener listener) {
        this.text = text;
        language = this.params.get("language");
        this.listener = listener;
        evaluating = true;
        started = SystemClock.elapsedRealtime();
        listener.onBeginOfSpeech();
    }

    public boolean isEvaluating() {
        return evaluating;
    }

    public void stopEvaluating() {
        if (!evaluating) {
            return;
        }
        evaluating = false;
        try {
            writeAudio(SystemClock.elapsedRealtime() - started);
        } catch (IOException e) {
            listener.onError(new SpeechError(e.toString()));
            return;
        }
        listener.onEndOfSpeech();
        String heard = System.getProperty("speech.heard");
        if (heard == null || heard.trim().isEmpty()) {
            listener.onError(new SpeechError("nothing was heard"));
        } else {
            listener.onResult(new EvaluatorResult(score(heard)), true);
        }
    }

    /** Ends the session with no callback. */
    public void cancel() {
        evaluating = false;
    }

    /** The session's audio at ise_audio_path, if set: a WAV of ms of silence, 16 kHz mono 16-bit. */
    private void writeAudio(long ms) throws IOException {
        String path = params.get("ise_audio_path");
        if (path == null) {
            return;
        }
        int n = (int) (32 * ms);
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(n);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(b.array());
        }
    }

    /** A read_sentence answer: each word of the text scores 5 if it was heard, else 0 (omitted). */
    private String score(String heard) {
        boolean en = !"zh_cn".equals(language);
        List<String> words = split(text, en);
        List<String> said = split(heard, en);
        StringBuilder sb = new StringBuilder();
        int got = 0;
        for (int i = 0; i < words.size(); i++) {
            boolean ok = said.remove(words.get(i));
            String w = esc(words.get(i));
            String at = " content=\"" + w + "\" beg_pos=\"0\" end_pos=\"0\" time_len=\"0\" dp_message=\"" + (ok ? 0 : 1) + "\"";
            sb.append("<word index=\"" + i + "\" global_index=\"" + i + "\" symbol=\"" + w + "\" total_score=\"" + (ok ? 5f : 0f)
                    + "\"" + at + "><syll symbol=\"" + w + "\"" + at + "><phone" + at + "/></syll></word>");
            if (ok) {
                got++;
            }
        }
        String common = " content=\"" + esc(text) + "\" total_score=\"" + (words.isEmpty() ? 0f : 5f * got / words.size())
                + "\" word_count=\"" + words.size() + "\"";
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml_result><read_sentence lan=\"" + (en ? "en" : "cn")
                + "\"><rec_paper><read_chapter" + common + " is_rejected=\"" + (got == 0) + "\">"
                + "<sentence index=\"0\" beg_pos=\"0\" end_pos=\"0\" time_len=\"0\"" + common + ">" + sb
                + "</sentence></read_chapter></rec_paper></read_sentence></xml_result>";
    }

    /** English: words split on spaces and , . ! ? : lower-cased; Chinese: each character but punctuation. */
    private static List<String> split(String s, boolean en) {
        List<String> list = new ArrayList<>();
        if (en) {
            for (String w : s.toLowerCase(Locale.ROOT).split("[\\s,.!?:]+")) {
                if (!w.isEmpty()) {
                    list.add(w);
                }
            }
        } else {
            for (char c : s.toCharArray()) {
                if (Character.isLetterOrDigit(c)) {
                    list.add(String.valueOf(c));
                }
            }
        }
        return list;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
