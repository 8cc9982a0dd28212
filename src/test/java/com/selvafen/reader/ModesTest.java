/*
 * Drives ReaderActivity under Robolectric through four study modes on one-page books built here:
 * the select quiz, the author popup, the new-word popup and spoken evaluation. open() writes a
 * book with write(), starts the activity, idles 3000 ms and clears played, so each test's
 * assertions see only what its own taps and keys cause. tap() and key() inject input and then
 * idle, while popup() and page() read what the latest popup window and its WebView show. authors()
 * must run before the author popup is used, because it drops the cached AuthorInfo and writes the
 * data that popup is checked against.
 */
package com.selvafen.reader;

import static com.selvafen.reader.BookWriter.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.selvafen.reader.data.AuthorInfo;
import com.selvafen.reader.data.Node;
import com.selvafen.reader.view.PagesLayout;
import com.selvafen.reader.voice.VoiceList;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The select quiz, the author window, the new-word window and spoken evaluation. */
public class ModesTest extends Host {
	@After
	public void reset() {
		// Both the property and the AuthorInfo instance are static, so leaving either set would
		// carry a heard phrase or a stale author table into the next test.
		System.clearProperty("speech.heard");
		ReflectionHelpers.setStaticField(AuthorInfo.class, "authorInfo", null);
	}

	@Test
	public void select() throws Exception {
		// Each wav gets a different first argument, so voice() of each clip is distinct and the
		// played list tells them apart.
		byte[] cat = wav(300, 50), dog = wav(350, 50), catCn = wav(400, 50), dogCn = wav(450, 50);
		// Nodes 0 and 1 carry flag 0x1000 with English and Chinese voices; nodes 2 and 3 repeat
		// the words as plain nodes with only an English voice, and the test taps these as answers.
		ReaderActivity a = open(0, 0x1000, "cat", "猫", cat, catCn, 0x1000, "dog", "狗", dog, dogCn,
				0, "cat", "", cat, null, 0, "dog", "", dog, null);
		key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		a.findViewById(R.id.english_select).performClick();
		until(() -> played.contains(raw(R.raw.whereisit)));
		// The clip right after the question cue names the word asked, cat or dog; c records which,
		// so the test works for either order.
		boolean c = played.get(played.indexOf(raw(R.raw.question)) + 1).equals(voice(cat));
		// Tapping the matching plain node answers correctly, e.g. cat asked gives node 2.
		tap(a, c ? 2 : 3);
		until(() -> played.contains(raw(R.raw.howtosayenglish)));
		// After a right answer the next question is for the other word, announced by its Chinese
		// voice after the du cue.
		assertEquals(voice(c ? dogCn : catCn), played.get(played.indexOf(raw(R.raw.du)) + 1));
		// The same node, now the wrong answer, is tapped three more times, and each tap must bring
		// the next of these cues.
		for (int r : new int[] { R.raw.answererr, R.raw.wrong2, R.raw.less80 }) {
			tap(a, c ? 2 : 3);
			until(() -> played.contains(raw(r)));
		}
		// The first answer's right cue comes before the final wrong3, and the rating ends at three
		// stars of five.
		assertTrue(played.indexOf(raw(R.raw.right)) < played.indexOf(raw(R.raw.wrong3)));
		assertEquals("★★★☆☆", ((TextView) a.findViewById(R.id.evaluateResult)).getText().toString());
	}

	@Test
	public void author() throws Exception {
		// Two authors at indexes 0 and 1; 李白 is index 1, so his voice offset is 100000 + 1000 × 1
		// = 101000, the number in the fd@101000 entry waited for below.
		authors(AuthorInfo.FILELENGTH, 2, "杜甫", "杜甫字子美", "李白", "李白字太白");
		byte[] su = wav(500, 50);
		// Node 0 names 李白, who is in the author table; node 1 names 苏轼, who is not.
		ReaderActivity a = open(2, 0x80000, "", "作者 (唐)李白", null, wav(450, 50), 0x80000, "", "作者 (宋)苏轼", null, su);
		// Tapping node 1 plays the node's own voice and shows the node text in the popup's text
		// view.
		tap(a, 1);
		until(() -> played.contains(voice(su)));
		assertEquals("作者 (宋)苏轼", ((TextView) popup().findViewById(R.id.textView)).getText().toString());
		// Node 0's author is found, so the popup loads HTML with the name in bold and the author's
		// text.
		tap(a, 0);
		until(() -> played.contains("fd@101000"));
		String html = page(popup()).data;
		assertTrue(html, html.contains("<B>李白</B>") && html.contains("李白字太白"));
	}

	@Test
	public void newWord() throws Exception {
		byte[] chun = wav(500, 50);
		// Tapping node 0 (春) of a type-2 book opens the popup's web page and plays the node voice
		// while the text view stays hidden.
		tap(open(2, 0x20000, "", "春", null, chun, 0x20000, "", "夏", null, wav(550, 50)), 0);
		View v = popup();
		TextView t = v.findViewById(R.id.textView);
		until(() -> "https://www.reader.example".equals(page(v).baseUrl));
		assertTrue(page(v).data.contains("春季") && t.getVisibility() == View.GONE && played.contains(voice(chun)));
		// D-pad right moves to node 1, shown as plain text in the now visible text view; left
		// returns to node 0's web page.
		v.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		until(() -> t.getVisibility() == View.VISIBLE);
		assertEquals("夏", t.getText().toString());
		v.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		until(() -> t.getVisibility() == View.GONE && page(v).data.contains("春季"));
	}

	@Test
	public void evaluate() throws Exception {
		// Node 0 is the short sentence for the scored case; node 1 is the sixteen-word line used
		// for the recording case.
		ReaderActivity a = open(0, 0, "Good morning, Miss Li.", "", wav(300, 50), null,
				0, "one two three four five six seven eight nine ten one two three four five six", "", wav(350, 50), null);
		TextView t = a.findViewById(R.id.textView), r = a.findViewById(R.id.evaluateResult);
		tap(a, 0);
		// The phrase matches node 0 apart from case and punctuation, and with it set the score is
		// 100 and the golden cue plays.
		System.setProperty("speech.heard", "good morning miss li");
		press(a);
		until(() -> played.contains(raw(R.raw.golden)));
		assertTrue(r.getText().toString().startsWith("评测结果\n总分:\t100分"));
		assertTrue(r.isShown());
		// The key was held 100 ms: the session's audio is a WAV that long, and it is played back.
		File ise = new File(a.getExternalCacheDir(), "ise.wav");
		AudioInputStream in = AudioSystem.getAudioInputStream(ise);
		// Frames times 1000 over the frame rate gives milliseconds, e.g. 1600 frames at 16000 Hz
		// give 100; the cast to long keeps the division integral.
		assertEquals(100, in.getFrameLength() * 1000 / (long) in.getFormat().getFrameRate());
		assertTrue(played.contains(ise.getPath()));
		// With no phrase set, the evaluation asks the user to read again.
		System.clearProperty("speech.heard");
		press(a);
		assertEquals("请重新读一遍", t.getText().toString());
		// Dropping the active network makes the next press ask for a connection instead.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		press(a);
		assertEquals("请连接网络", t.getText().toString());
		// After tapping node 1, holding the voice key records with a MediaRecorder reached by
		// reflection through VoiceList; releasing the key plays back the reader.amr the recorder
		// wrote.
		tap(a, 1);
		key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOICE_ASSIST);
		MediaRecorder m = ReflectionHelpers.getField(ReflectionHelpers.getField(VoiceList.getInstance(), "currVoicePlay"), "recorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(m).getState());
		key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOICE_ASSIST);
		until(() -> played.get(played.size() - 1).endsWith("/reader.amr"));
		assertTrue(shadowOf(m).getOutputPath().endsWith("/reader.amr"));
	}

	/** Writes a one-page book of nodes given as flags, English text, Chinese text, English and Chinese voice. */
	static File write(int type, Object... n) throws Exception {
		BookWriter w = new BookWriter("t", type);
		BookWriter.PageDef p = w.page(1, true, "");
		// Each node takes five arguments, so i steps by 5 and i / 5 is the node index; rects are
		// 40 px high and 70 px apart, e.g. node 1 (i = 5) spans 20,90 to 380,130.
		for (int i = 0; i < n.length; i += 5)
			p.node(i / 5, (Integer) n[i], 20, 20 + 14 * i, 380, 60 + 14 * i, (String) n[i + 1], (String) n[i + 2],
					(byte[]) n[i + 3], (byte[]) n[i + 4]);
		File f = File.createTempFile("book", ".hpd", Environment.getExternalStorageDirectory());
		w.write(f);
		return f;
	}

	/** Opens the book as VolidateBook does and lets teach mode finish. */
	static ReaderActivity open(int type, Object... n) throws Exception {
		ReaderActivity a = start(new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtra("path", write(type, n).getPath()));
		// 3000 ms lets teach mode read the page first; clearing played afterwards hides its sounds
		// from the test.
		idle(3000);
		played.clear();
		return a;
	}

	static List<Node> nodes(ReaderActivity a) {
		return ((ReaderWrapper) ReflectionHelpers.getField(a, "wrapper")).getBook().getNodes();
	}

	static void tap(ReaderActivity a, int node) {
		PagesLayout p = a.findViewById(R.id.pagesLayout);
		RectF r = p.getNodeRect(nodes(a).get(node));
		// ACTION_DOWN is 0 and ACTION_UP is 1, so the loop sends exactly a down and an up at the
		// node's centre.
		for (int act = MotionEvent.ACTION_DOWN; act <= MotionEvent.ACTION_UP; act++)
			p.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, r.centerX(), r.centerY(), 0));
		idle(10);
	}

	static void key(ReaderActivity a, int action, int code) {
		a.dispatchKeyEvent(new KeyEvent(action, code));
		// The 100 ms idle is also how long press() holds the voice key, which gives the 100 ms
		// recording checked in evaluate().
		idle(100);
	}

	static void press(ReaderActivity a) {
		key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOICE_ASSIST);
		key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOICE_ASSIST);
	}

	static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	static ShadowWebView.LoadDataWithBaseURL page(View v) {
		return shadowOf((WebView) v.findViewById(R.id.author)).getLastLoadDataWithBaseURL();
	}

	/** Drops AuthorInfo's instance and writes a sparse AuthorInfo.bin: names and texts in pairs (GBK), author i's voice at 100000 + 1000 i. */
	static void authors(long length, int count, String... s) throws Exception {
		// Dropping the instance first makes AuthorInfo read the new file instead of one cached by
		// an earlier test.
		ReflectionHelpers.setStaticField(AuthorInfo.class, "authorInfo", null);
		File f = new File(Environment.getExternalStorageDirectory(), "com.selvafen.reader/" + AuthorInfo.FILENAME);
		f.getParentFile().mkdirs();
		ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		// Header ints from 36 to 60: the count, then the positions the loop below uses (name
		// offsets at 64, names at 1024, text offsets at 256, texts at 2048, voice offsets at 512)
		// and the voice base 100000.
		b.putInt(36, count).putInt(40, 64).putInt(44, 1024).putInt(48, 256).putInt(52, 2048).putInt(56, 512).putInt(60, 100000);
		// The loop runs count + 1 times, so each table also gets an end offset; with 杜甫 and 李白 (4
		// GBK bytes each) the names sit at 0 and 4 with the end at 8, and voice offsets are 0,
		// 1000 and 2000.
		for (int i = 0, n = 0, t = 0; i <= s.length / 2; i++) {
			b.putInt(64 + 4 * i, n).putInt(256 + 4 * i, t).putInt(512 + 4 * i, 1000 * i);
			if (2 * i < s.length) {
				byte[] nm = s[2 * i].getBytes("GBK"), tx = s[2 * i + 1].getBytes("GBK");
				b.put(1024 + n, nm).put(2048 + t, tx);
				n += nm.length;
				t += tx.length;
			}
		}
		// setLength makes the file AuthorInfo.FILELENGTH long, with only the 4096-byte header
		// block written at its start.
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			r.setLength(length);
			r.write(b.array());
		}
	}
}
