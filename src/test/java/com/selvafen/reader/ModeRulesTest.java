/*
 * Runs the reader modes directly on books built by ModesTest.write: ReaderSelect's quiz flow and
 * end grading, ReaderStudy's choice between evaluating, showing or passing on a node,
 * ReaderActivity's spoken score prompts, and ReaderAuthor's lookup through AuthorInfo. A Proxy
 * listener records every listener call except hide* ones as name:argument, with nodes given by id.
 * Host's played list records media sources in order.
 */
package com.selvafen.reader;

import static com.selvafen.reader.BookWriter.wav;
import static com.selvafen.reader.ModesTest.authors;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.selvafen.reader.data.AuthorInfo;
import com.selvafen.reader.data.Book;
import com.selvafen.reader.data.Node;
import com.selvafen.reader.evaluate.Evaluate;
import com.selvafen.reader.module.ReaderAuthor;
import com.selvafen.reader.module.ReaderModel;
import com.selvafen.reader.module.ReaderSelect;
import com.selvafen.reader.module.ReaderStudy;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules of the select quiz, study routing and scoring, and the author lookup. */
public class ModeRulesTest extends Host {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<String> log = new ArrayList<>();
	private final ReaderModel.OnReaderModelListener l = (ReaderModel.OnReaderModelListener) Proxy.newProxyInstance(
			ReaderModel.class.getClassLoader(), new Class<?>[] { ReaderModel.OnReaderModelListener.class }, (p, m, a) -> {
				if (!m.getName().startsWith("hide"))
					log.add(m.getName() + (a == null ? "" : ":" + (a[0] instanceof Node n ? n.getNodeID() : a[0])));
				return null;
			});

	@After
	public void reset() {
		// Clears the heard text and the AuthorInfo singleton so no test sees another's state.
		System.clearProperty("speech.heard");
		ReflectionHelpers.setStaticField(AuthorInfo.class, "authorInfo", null);
	}

	@Test
	public void selectScoring() throws Exception {
		// v holds each node's English and Chinese voice keys in pairs, so indexOf / 2 gives the
		// node index. n takes five values per node: flags, English, Chinese, English voice,
		// Chinese voice.
		List<String> v = new ArrayList<>();
		List<Object> n = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			byte[] en = wav(300 + 20 * i, 50), cn = wav(700 + 20 * i, 50);
			v.addAll(List.of(voice(en), voice(cn)));
			n.addAll(List.of(0x1000, "word" + i, "词" + i, en, cn));
		}
		// Flagged option labels are drawn and passed over, never taken for the end of the questions.
		n.addAll(List.of(0x1000, "A", "", wav(200, 50), wav(210, 50), 0x1000, "b", "", wav(220, 50), wav(230, 50)));
		Book b = book(0, n.toArray());
		// By number of wrongly answered questions: the end prompt played and the score shown, e.g.
		// one wrong gives copper and 4.
		int[][] end = { { R.raw.golden, 5 }, { R.raw.copper, 4 }, { R.raw.less80, 3 } };
		for (int wrong = 0; wrong < 3; wrong++) {
			log.clear();
			played.clear();
			ReaderSelect s = new ReaderSelect(ctx, b, l);
			s.create();
			idle(1000);
			for (int q = 0; q < 5; q++) {
				// The voice played just before question q's closing prompt is the asked word's,
				// which maps back to node k.
				int at = ask(q), k = v.indexOf(played.get(at - 1)) / 2;
				// Questions before `wrong` are answered by tapping the next node three times; each
				// wrong tap first plays that node's English voice.
				if (q >= wrong) {
					s.nodeRequest(b.getNodes().get(k));
				} else {
					Node o = b.getNodes().get((k + 1) % 5);
					String ov = v.get((k + 1) % 5 * 2);
					tries(s, o, ov, raw(R.raw.dotwrong), raw(R.raw.answererr), played.get(at - 1));
					tries(s, o, ov, raw(R.raw.wrong2));
					// After two wrong tries the next question has not yet been asked.
					assertEquals(-1, ask(q + 1));
					tries(s, o, ov, raw(R.raw.wrong3), raw(R.raw.du));
				}
				idle(1000);
			}
			idle(1000);
			assertEquals(List.of(raw(end[wrong][0]), raw(R.raw.study)), played.subList(played.size() - 2, played.size()));
			assertTrue(log.contains("showEvaluatedResult:" + end[wrong][1]));
		}
		played.clear();
		// With only these two flagged nodes there is no question, and only exercise_no plays.
		new ReaderSelect(ctx, book(0, 0x1000, "A", "", wav(200, 50), null, 0x1000, "Song", "", wav(220, 50), null), l).create();
		idle(1000);
		assertEquals(List.of(raw(R.raw.exercise_no)), played);
	}

	@Test
	public void studyRouting() throws Exception {
		String e = "showEvaluating:请大声朗读", gm = "Good morning.", w15 = "a b c d e f g h i j k l m n o";
		Book en = book(0, 0, gm, "", wav(300, 50), null, 0x10, gm, "", wav(310, 50), null, 0x80000, gm, "", wav(320, 50), null,
				0x20000, gm, "", wav(330, 50), null, 0, "...", "", wav(340, 50), null, 0, w15 + " p", "", wav(350, 50), null,
				0, w15, "", wav(360, 50), null);
		ReaderStudy s = new ReaderStudy(ctx, en, l, new Evaluate(ctx));
		for (Node n : en.getNodes())
			s.startEvaluation(n);
		for (int i : new int[] { 2, 3, 1 })
			s.nodeRequest(en.getNodes().get(i));
		for (Book b : new Book[] { book(2, 0, "", "你好", null, wav(300, 50), 0x400, "", "你好", null, wav(310, 50),
				0, "", "一二三四五六七八九十一二三四五六", null, wav(320, 50)), book(4, 0, "", "你好", null, wav(300, 50)) })
			for (Node n : b.getNodes())
				new ReaderStudy(ctx, b, l, new Evaluate(ctx)).startEvaluation(n);
		idle(0);
		// Evaluating shows text only for nodes 0, 3 and 6 of the English book (15 words still do,
		// 16 do not). nodeRequest passes nodes 2 and 3 to onModelResult but shows node 1. In the
		// type 2 book only the first node shows text, and in the type 4 book none does.
		assertEquals(List.of(e + ":\r\n" + gm, e, e, e + ":\r\n" + gm, e, e, e + ":\r\n" + w15, "onModelResult:2", "onModelResult:3",
				"showNodeContent:1", e + ":\r\n你好", e, e, e), log);
	}

	@Test
	public void scorePrompts() throws Exception {
		byte[] ref = wav(300, 50);
		ReaderActivity a = ModesTest.open(0, 0, "This is my red apple.", "", ref, null);
		TextView r = a.findViewById(R.id.evaluateResult);
		String own = a.getExternalCacheDir() + "/ise.wav";
		ModesTest.tap(a, 0);
		// Each row: heard text, prompt, second source played, shown score; the lowest score
		// replays the reference voice instead of the recording.
		Object[][] c = { { "this is my red apple", R.raw.golden, own, 100 }, { "this is my red", R.raw.silver, own, 80 },
				{ "this my is", R.raw.copper, own, 60 }, { "apple this", R.raw.classwrong, voice(ref), 40 } };
		for (Object[] x : c) {
			// The heard text for this round is given through a system property.
			System.setProperty("speech.heard", (String) x[0]);
			played.clear();
			ModesTest.press(a);
			idle(300);
			assertEquals(List.of(raw((Integer) x[1]), x[2]), played.subList(0, 2));
			assertTrue(r.getText().toString().startsWith("评测结果\n总分:\t" + x[3] + "分"));
		}
	}

	@Test
	public void authorNames() throws Exception {
		// Writes an author file with five name entries.
		authors(AuthorInfo.FILELENGTH, 5, "李白", "a", "杜甫", "b", "王维", "c", "苏轼", "d", "孟浩然", "e");
		AuthorInfo.newInstance(ctx);
		byte[] v = wav(300, 50);
		Book b = book(2, 0x80000, "", "作者 (唐)李白", null, v, 0x80000, "", "（唐）杜甫", null, v, 0x80000, "", "[唐]王维", null, v,
				0x80000, "", "作者：【宋】苏轼", null, v, 0x80000, "", "作者 孟浩然", null, v, 0x80000, "", "(唐)白居易", null, v, 0, "", "春", null, v);
		ReaderAuthor m = new ReaderAuthor(ctx, b, l);
		for (Node n : b.getNodes())
			m.nodeRequest(n);
		idle(0);
		// A name missing from the file (node 5) falls to showNodeContent, and the unflagged node 6
		// to onModelResult.
		assertEquals(List.of("showAuthorWindow:李白", "showAuthorWindow:杜甫", "showAuthorWindow:王维", "showAuthorWindow:苏轼",
				"showAuthorWindow:孟浩然", "showNodeContent:5", "onModelResult:6"), log);
	}

	@Test
	public void authorHeader() throws Exception {
		authors(AuthorInfo.FILELENGTH, 1, "李白", "a");
		AuthorInfo.newInstance(ctx);
		assertEquals(0, AuthorInfo.instance().getAuthorIndex("李白"));
		// A length one too large, a count of -1, and a count of 2^30 each leave no instance.
		for (long[] h : new long[][] { { AuthorInfo.FILELENGTH + 1, 1 }, { AuthorInfo.FILELENGTH, -1 }, { AuthorInfo.FILELENGTH, 1 << 30 } }) {
			authors(h[0], (int) h[1], "李白", "a");
			AuthorInfo.newInstance(ctx);
			assertNull(AuthorInfo.instance());
		}
	}

	private static Book book(int type, Object... n) throws Exception {
		Book b = new Book(ModesTest.write(type, n).getPath());
		// Page 0, so getNodes holds the written nodes.
		b.setCurrPage(0);
		return b;
	}

	/** Where question q's closing prompt was played, or -1. */
	private static int ask(int q) {
		// Each closing prompt lowers q; the match where q reaches zero is returned.
		for (int i = 0; i < played.size(); i++)
			if ((played.get(i).equals(raw(R.raw.whereisit)) || played.get(i).equals(raw(R.raw.howtosayenglish))) && q-- == 0)
				return i;
		return -1;
	}

	private static void tries(ReaderSelect s, Node n, String... expect) {
		// Checks that the sources played after this tap start with `expect`.
		int from = played.size();
		s.nodeRequest(n);
		idle(1000);
		assertEquals(List.of(expect), played.subList(from, from + expect.length));
	}
}
