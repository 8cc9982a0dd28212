/*
 * Exercises ReaderActivity on books built with BookWriter: paging and the saved position, bad
 * files, D-pad study moves, the directory popup, tutor mode, media eject, skipping hidden and
 * voiceless nodes, and touch on both pages. open() stores the starting page in the books
 * preferences under the file path before building the activity, which is how each test picks its
 * spread. shows() checks a spread by comparing the PagesLayout bitmaps with the book's own page
 * images. The played list, cleared wherever a test needs a fresh start, checks the order of voices
 * and cues.
 */
package com.selvafen.reader;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selvafen.reader.data.Book;
import com.selvafen.reader.data.Node;
import com.selvafen.reader.module.ReaderStudy;
import com.selvafen.reader.view.PagesLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ReaderTest extends Host {
	/**
	 * V[0] to V[13] differ in their first argument (200, 220, up to 460), giving each node and
	 * page voice its own clip.
	 */
	static final byte[][] V = new byte[14][];
	static {
		for (int i = 0; i < V.length; i++)
			V[i] = BookWriter.wav(200 + 20 * i, 20);
	}

	@Test
	public void reader() throws Exception {
		// Saved page 2 opens the spread of pages 2 and 3, the first of lesson 2.
		ActivityController<ReaderActivity> c = open(book(), 2);
		ReaderActivity a = c.get();
		shows(a, 2, 3);
		String s = "";
		// Popups are sampled 100 ms apart while teach mode reads the spread's English texts; the
		// fourth sample is empty once the popup is gone.
		for (int i = 0; i < 4; i++, idle(100))
			s += popup() + ";";
		assertEquals("Good morning;Good night;Thank you;;", s);
		// Teach plays only the English voices of nodes 3, 4 and 5, then the study cue.
		assertEquals(List.of(voice(V[4]), voice(V[6]), voice(V[10]), raw(R.raw.study)), played);
		// After teach a node stays selected in PagesLayout, and turning the page clears it.
		assertNotNull(getField(a.findViewById(R.id.pagesLayout), "node"));
		a.findViewById(R.id.english_next_page).performClick();
		shows(a, 4, 5);
		assertNull(getField(a.findViewById(R.id.pagesLayout), "node"));
		a.findViewById(R.id.english_prev_page).performClick();
		a.findViewById(R.id.english_prev_page).performClick();
		shows(a, 0, 1);
		Book b = ((ReaderWrapper) getField(a, "wrapper")).getBook();
		// Pausing saves the spread's first page, 0, under the book path.
		c.pause();
		assertEquals(0, prefs().getInt(a.getIntent().getStringExtra("path"), -1));
		// Back from another app: the old reader's book is released, the new one shows the same spread.
		c.stop().restart().resume();
		// readFile returning -1 on the old Book shows it was closed.
		assertEquals(-1, b.readFile(new byte[1], 0, 1));
		shows(a, 0, 1);
	}

	@Test
	public void badBook() throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "bad.hpd");
		// A five-byte file holding only the HPD1 magic and a zero must be rejected.
		Files.write(f.toPath(), new byte[] { 'H', 'P', 'D', '1', 0 });
		for (String p : new String[] { null, f.getPath() }) {
			ReaderActivity a = Robolectric.buildActivity(ReaderActivity.class, intent(p)).create().start().get();
			assertTrue(a.isFinishing());
			// A missing path and an unreadable file each finish the activity, each with its own
			// toast.
			assertEquals(p == null ? "没有课本文件" : "课本文件错误", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void study() throws Exception {
		ReaderActivity a = open(book(), 2).get();
		played.clear();
		// Down selects node 4 (Good night), Enter plays its English voice and a second Enter its
		// Chinese one; Up moves to node 3 and Centre plays it like Enter. The list opens with the
		// study cue.
		key(a, KEYCODE_DPAD_DOWN, KEYCODE_ENTER, KEYCODE_ENTER, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER);
		assertEquals(List.of(raw(R.raw.study), voice(V[6]), voice(V[7]), voice(V[4])), played);
		PagesLayout v = a.findViewById(R.id.pagesLayout);
		// Menu disables the pages and moves focus to the next-page button, and a second Menu
		// restores both.
		key(a, KEYCODE_MENU);
		assertTrue(v.isDisable() && a.findViewById(R.id.english_next_page).isFocused());
		key(a, KEYCODE_MENU);
		assertFalse(v.isDisable() || a.findViewById(R.id.english_next_page).isFocused());
		BookWriter w = new BookWriter("Grid", Book.BOOK_TYPE_CHINESE);
		// Two columns of nodes, with a hidden (0x200) node and a voiceless node between the right
		// ones; in a Chinese book Enter plays the Chinese voice.
		w.page(1, true, "").node(1, 0, 40, 60, 160, 120, "", "左上", null, V[0])
				.node(2, 0, 240, 60, 360, 120, "", "右上", null, V[1])
				.node(3, 0x200, 240, 150, 360, 170, "", "隐藏", null, V[4])
				.node(4, 0, 240, 200, 360, 220, "", "无声", null, null)
				.node(5, 0, 40, 300, 160, 360, "", "左下", null, V[2])
				.node(6, 0, 240, 300, 360, 360, "", "右下", null, V[3]);
		w.page(1, false, "");
		a = open(write(w), 0).get();
		played.clear();
		// Right first reaches 右上, Down passes the hidden and voiceless nodes to 右下, Up returns to
		// 右上, Left goes to 左上 and Down to 左下.
		key(a, KEYCODE_DPAD_RIGHT, KEYCODE_ENTER, KEYCODE_DPAD_DOWN, KEYCODE_ENTER, KEYCODE_DPAD_UP, KEYCODE_ENTER,
				KEYCODE_DPAD_LEFT, KEYCODE_ENTER, KEYCODE_DPAD_DOWN, KEYCODE_ENTER);
		assertEquals(List.of(raw(R.raw.study), voice(V[1]), voice(V[3]), voice(V[1]), voice(V[0]), voice(V[2])), played);
	}

	@Test
	public void directory() throws Exception {
		ReaderActivity a = open(book(), 0).get();
		a.findViewById(R.id.english_directory).performClick();
		// Entry 1 of the directory is Unit 2, whose lesson starts at page 2; choosing it also
		// closes the popup.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ListView) p.getContentView().findViewById(R.id.list_view)).performItemClick(null, 1, 1);
		idle(0);
		shows(a, 2, 3);
		assertFalse(p.isShowing());
		// A served book, opened at its last spread: each entry in turn, chosen with the D-pad (the
		// popup keeps its selection), shows its lesson's first spread.
		a = open(new File("stubs/server/files/download/点读机/renjiao_english3a.hpd"), 4).get();
		for (int i = 0; i < 3; i++) {
			a.findViewById(R.id.english_directory).performClick();
			idle(0);
			p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			for (int k : i > 0 ? new int[] { KEYCODE_DPAD_DOWN, KEYCODE_ENTER } : new int[] { KEYCODE_ENTER })
				for (int act : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
					p.getContentView().getRootView().dispatchKeyEvent(new KeyEvent(act, k));
			idle(0);
			shows(a, 2 * i, 2 * i + 1);
		}
		a = open(skipBook(), 0).get();
		a.findViewById(R.id.english_directory).performClick();
		// A book with no directory entries shows a toast instead of a popup.
		assertEquals("本书没有目录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tutor() throws Exception {
		ReaderActivity a = open(book(), 4).get();
		ReaderWrapper w = getField(a, "wrapper");
		played.clear();
		// From spread 4–5 the tutor plays page 3's voice, V[8] then V[9], not page 4's V[12] and
		// V[13], and the model is then a ReaderStudy.
		w.setReaderModel(ReaderWrapper.READER_MODE_TUTOR);
		idle(1000);
		assertEquals(List.of(voice(V[8]), voice(V[9])), played);
		assertTrue(getField(w, "model") instanceof ReaderStudy);
		// No page voice in lesson 1, nor in the last (and only) lesson of skipBook: nothing plays, the tutor ends.
		for (File f : new File[] { book(), skipBook() }) {
			w = getField(open(f, 0).get(), "wrapper");
			played.clear();
			w.setReaderModel(ReaderWrapper.READER_MODE_TUTOR);
			idle(1000);
			assertEquals(List.of(), played);
			assertTrue(getField(w, "model") instanceof ReaderStudy);
		}
	}

	@Test
	public void eject() throws Exception {
		File f = book();
		ReaderActivity a = open(f, 0).get();
		// The eject names the book's folder: the activity stays while the file still exists and
		// finishes with a toast once it is gone.
		Intent i = new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(f.getParentFile()));
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		idle(0);
		assertFalse(a.isFinishing());
		f.delete();
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		idle(0);
		assertTrue(a.isFinishing());
		assertEquals("课件被移除", ShadowToast.getTextOfLatestToast());
	}

	/** Voiceless and hidden nodes are skipped by teach and by every D-pad move. */
	@Test
	public void skips() throws Exception {
		ReaderActivity a = open(skipBook(), 0).get();
		// Teach reads only A and B, then the study cue.
		idle(1000);
		assertEquals(List.of(voice(V[0]), voice(V[4]), raw(R.raw.study)), played);
		played.clear();
		// Down picks A, Down moves to B, Left goes back to A, Right to B again and Up to A; each
		// move passes over the hidden and voiceless nodes although they are nearer.
		key(a, KEYCODE_DPAD_DOWN, KEYCODE_ENTER, KEYCODE_DPAD_DOWN, KEYCODE_ENTER, KEYCODE_DPAD_LEFT, KEYCODE_ENTER,
				KEYCODE_DPAD_RIGHT, KEYCODE_ENTER, KEYCODE_DPAD_UP, KEYCODE_ENTER);
		assertEquals(List.of(voice(V[0]), voice(V[4]), voice(V[0]), voice(V[4]), voice(V[0])), played);
	}

	/** Taps on either page reach their node; the screenshot shows both pages and the mark. */
	@Test
	public void pages() throws Exception {
		ReaderActivity a = open(book(), 0).get();
		PagesLayout v = a.findViewById(R.id.pagesLayout);
		List<Node> n = ((ReaderWrapper) getField(a, "wrapper")).getBook().getNodes();
		// Node 1 is on the right page and node 0 on the left; dispatching each tap plays that
		// node's English voice.
		tap(v, n.get(1), true);
		assertEquals(voice(V[2]), played.get(played.size() - 1));
		tap(v, n.get(0), true);
		assertEquals(voice(V[0]), played.get(played.size() - 1));
		BufferedImage s = ImageIO.read(screenshot(a.getWindow().getDecorView(), "reader"));
		int[] o = new int[2];
		v.getLocationInWindow(o);
		RectF l = v.getNodeRect(n.get(0)), r = v.getNodeRect(n.get(1));
		l.offset(o[0], o[1]);
		r.offset(o[0], o[1]);
		// -1 is opaque white (0xFFFFFFFF), so both node centres must be white.
		assertEquals(-1, s.getRGB((int) l.centerX(), (int) l.centerY()));
		assertEquals(-1, s.getRGB((int) r.centerX(), (int) r.centerY()));
		// Just above the left node's top edge is red while above the right node's it is not, and
		// the right node's top and left edges are red inside its rect.
		assertTrue(red(s, l.centerX(), l.top - 1) && !red(s, r.centerX(), r.top - 1));
		assertTrue(red(s, r.centerX(), r.top + 0.5f) && red(s, r.left + 0.5f, r.centerY()));
		// With the layout disabled, a tap sent straight to onTouchEvent plays nothing.
		v.setDisable(true);
		played.clear();
		tap(v, n.get(1), false);
		assertEquals(List.of(), played);
	}

	private static boolean red(BufferedImage s, float x, float y) {
		int p = s.getRGB((int) x, (int) y);
		// A pixel counts as red when its red channel beats green by more than 100, e.g. 0xFFFF0000
		// gives 255.
		return Color.red(p) - Color.green(p) > 100;
	}

	private static void tap(PagesLayout v, Node n, boolean dispatch) {
		RectF r = v.getNodeRect(n);
		for (int act : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(0, 0, act, r.centerX(), r.centerY(), 0);
			// dispatch routes the event through dispatchTouchEvent like a real touch; otherwise
			// onTouchEvent is called directly.
			if (dispatch) v.dispatchTouchEvent(e);
			else v.onTouchEvent(e);
		}
		idle(0);
	}

	private static void key(ReaderActivity a, int... codes) {
		for (int k : codes) {
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
			idle(0);
		}
	}

	private static String popup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Returns empty text when no popup exists or it was dismissed, which is what the last
		// sample in reader() relies on.
		return p != null && p.isShowing() ? ((TextView) p.getContentView().findViewById(R.id.textView)).getText().toString() : "";
	}

	private static void shows(ReaderActivity a, int l, int r) {
		PagesLayout v = a.findViewById(R.id.pagesLayout);
		Book b = ((ReaderWrapper) getField(a, "wrapper")).getBook();
		// left and right are PagesLayout's bitmaps; each must equal the decoded PNG of the
		// expected page.
		assertTrue(same(getField(v, "left"), b.readPageImage(l)) && same(getField(v, "right"), b.readPageImage(r)));
	}

	private static boolean same(Bitmap m, byte[] png) {
		return m.sameAs(BitmapFactory.decodeByteArray(png, 0, png.length));
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("books", 0);
	}

	private static Intent intent(String path) {
		return new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtra("path", path);
	}

	private static ActivityController<ReaderActivity> open(File f, int page) {
		// commit() writes synchronously, so the saved page is in place before the activity is
		// built.
		prefs().edit().putInt(f.getPath(), page).commit();
		ActivityController<ReaderActivity> c = Robolectric.buildActivity(ReaderActivity.class, intent(f.getPath())).setup();
		idle(0);
		return c;
	}

	private static File write(BookWriter w) throws Exception {
		File f = File.createTempFile("book", ".hpd", Environment.getExternalStorageDirectory());
		w.write(f);
		return f;
	}

	/** English, lessons 1 (pages 0-1) and 2 (pages 2-5), lesson 2 voiced from page 3. */
	private static File book() throws Exception {
		// classPages(0, 2) starts lessons at pages 0 and 2, and the two directory entries point at
		// lessons 0 and 1.
		BookWriter w = new BookWriter("Book", 0).classPages(0, 2).directory("Unit 1", 0).directory("Unit 2", 1);
		w.page(1, true, "").node(1, 0, 40, 60, 200, 120, "Hello", "你好", V[0], V[1]);
		w.page(1, false, "").node(2, 0, 100, 300, 300, 360, "Bye", "再见", V[2], V[3]);
		w.page(2, true, "").node(3, 0, 40, 60, 200, 120, "Good morning", "早上好", V[4], V[5])
				.node(4, 0, 40, 200, 200, 260, "Good night", "晚安", V[6], V[7]);
		// Page 3 is the first page of lesson 2 with a page voice (V[8], V[9]); page 4 has V[12]
		// and V[13].
		w.page(2, false, "").voice(V[8], V[9]).node(5, 0, 40, 60, 200, 120, "Thank you", "谢谢", V[10], V[11]);
		w.page(2, true, "").voice(V[12], V[13]);
		w.page(2, false, "");
		return write(w);
	}

	/** A, then a hidden and a voiceless node nearer to A than B, then B. */
	private static File skipBook() throws Exception {
		BookWriter w = new BookWriter("Skip", 0);
		// Node 2 carries 0x200 and node 3 has no voices; both sit on the same row between A and B.
		w.page(1, true, "").node(1, 0, 40, 60, 100, 120, "A", "甲", V[0], V[1])
				.node(2, 0x200, 120, 60, 180, 120, "H", "隐", V[2], V[3])
				.node(3, 0, 200, 60, 260, 120, "N", "无", null, null)
				.node(4, 0, 300, 60, 360, 120, "B", "乙", V[4], V[5]);
		w.page(1, false, "");
		return write(w);
	}
}
