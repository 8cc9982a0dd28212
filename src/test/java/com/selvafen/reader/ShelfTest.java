/*
 * Checks the bookshelf of DesktopActivity: which book files from internal and external storage
 * appear as tiles, the focus frame and covers, deleting through the menu dialog, opening a book
 * through the stub server's payment check, and tile scaling. Each test writes its books with
 * book(), which records them in made so that clean() deletes them afterwards. shelf() starts a
 * fresh DesktopActivity and returns its RecyclerView, and next() and opened() read the intents it
 * starts.
 */
package com.selvafen.reader;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selvafen.service.UserId;
import com.selvafen.stubserver.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShelfTest extends Host {
	/**
	 * The app's internal data folder; list() also places a book in the app's folder in external
	 * storage.
	 */
	private static final File IN = new File("/data/data/com.selvafen.reader");
	private final List<File> made = new ArrayList<>();

	@After
	public void clean() {
		made.forEach(File::delete);
	}

	private File book(File dir, String name, String title) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		made.add(f);
		// A type-2 book with no pages; its title is what the tile shows.
		new BookWriter(title, 2).write(f);
		return f;
	}

	private static RecyclerView shelf() throws Exception {
		return start(new Intent(RuntimeEnvironment.getApplication(), DesktopActivity.class)).findViewById(R.id.book_detail);
	}

	private static Intent opened() throws Exception {
		Intent[] i = { null };
		// Once an intent is caught, the i[0] != null check stops further next() calls, so it is
		// not lost to a second read.
		until(() -> i[0] != null || (i[0] = next()) != null);
		return i[0];
	}

	private static int pixel(RecyclerView rv, int tile) {
		ImageView v = rv.getChildAt(tile).findViewById(R.id.iv_image);
		// Reads the cover pixel at (100, 100); list() expects the opaque colour made from the
		// title's hashCode.
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(100, 100);
	}

	/** The focus frame, the content view's last child, shows around the tile. */
	private static void framed(RecyclerView rv, int tile) {
		idle(0);
		ViewGroup content = rv.getRootView().findViewById(android.R.id.content);
		View f = content.getChildAt(content.getChildCount() - 1), t = rv.getChildAt(tile);
		int[] p = new int[2], q = new int[2];
		f.getLocationInWindow(p);
		t.getLocationInWindow(q);
		// The frame must be shown and strictly larger than the tile on every side.
		assertTrue(f.isShown() && p[0] < q[0] && p[1] < q[1] && p[0] + f.getWidth() > q[0] + t.getWidth()
				&& p[1] + f.getHeight() > q[1] + t.getHeight());
	}

	@Test
	public void list() throws Exception {
		// Only a broken file: it is skipped and the empty shelf opens the download screen.
		Files.write(book(IN, "shelf0.hpd", "x").toPath(), "HPD1".getBytes());
		shelf();
		assertEquals(DownloadActivity.class.getName(), next().getComponent().getClassName());
		book(IN, "shelf1.hpd", "语文");
		book(new File(Environment.getExternalStorageDirectory(), "com.selvafen.reader"), "shelf2.hpd", "英语");
		RecyclerView rv = shelf();
		assertNull(next());
		// The trailing 下载更多课件 tile follows the books.
		assertEquals("英语\n语文\n下载更多课件\n", texts(rv));
		framed(rv, 0);
		rv.getChildAt(1).requestFocus();
		framed(rv, 1);
		assertEquals(0xFF000000 | "英语".hashCode(), pixel(rv, 0));
		assertEquals(0xFF000000 | "语文".hashCode(), pixel(rv, 1));
		book(IN, "shelf3.hpd", "数学");
		// The download-finish broadcast makes the open shelf rescan and show the new book.
		rv.getContext().sendBroadcast(new Intent("com.selvafen.reader.download.finish"));
		idle(100);
		assertEquals("数学\n英语\n语文\n下载更多课件\n", texts(rv));
	}

	@Test
	public void delete() throws Exception {
		File a = book(IN, "shelf1.hpd", "语文"), b = book(IN, "shelf2.hpd", "英语");
		RecyclerView rv = shelf();
		View t = rv.getChildAt(1);
		t.requestFocus();
		// Menu on the focused tile, here shelf1's 语文, asks to delete; the positive button removes
		// both its file and its tile.
		t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertFalse(a.exists());
		assertTrue(b.exists());
		assertEquals("英语\n下载更多课件\n", texts(rv));
	}

	@Test
	public void open() throws Exception {
		// Unpaid: the pay screen with the order; paid: the reader; no server: 网络错误.
		book(IN, "shelf1.hpd", "英语");
		File b = book(IN, "shelf2.hpd", "语文");
		StubServer.setPaid("shelf2.hpd");
		RecyclerView rv = shelf();
		// Tile 0 is the unpaid shelf1 book and opens a pay screen listing the file, an order id
		// and the user; tile 1 is paid and opens ReaderActivity with its path.
		rv.getChildAt(0).performClick();
		String s = texts(start(opened()).getWindow().getDecorView());
		assertTrue(s, s.startsWith("微信支付\nshelf1.hpd\norderId: "));
		assertTrue(s, s.contains("\nfile: shelf1.hpd\n") && s.contains("\nuser: " + UserId.getUserId()));
		rv.getChildAt(1).performClick();
		Intent i = opened();
		assertEquals(ReaderActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(b.getPath(), i.getStringExtra("path"));
		// With the server stopped, a tap only toasts 网络错误 and starts nothing.
		StubServer.stop();
		rv.getChildAt(0).performClick();
		until(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(next());
	}

	/**
	 * 1920 over 1280 is 1.5, so the 200 px tile is expected at 300 px.
	 */
	@Test
	@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
	public void scales() throws Exception {
		// adapter_book2.xml: 200px wide on the 1280x720 design screen.
		assertEquals(200 * 3 / 2, shelf().getChildAt(0).getWidth());
	}
}
