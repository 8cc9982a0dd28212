/*
 * Drives DownloadActivity and the DownloadService binder against the stub server's catalogue and
 * book files. open() runs WelcomeActivity until the textbook provider holds four rows, drains the
 * activities started meanwhile, and starts the download screen. bind() obtains the binder that
 * Host registered for the service intent. The service tests seed partial .tmp files, poll with
 * until() and the recording listener L, and compare finished files with book(), which reads the
 * stub's copies.
 */
package com.selvafen.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import com.selvafen.reader.widget.RoundProgressBar;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends Host {
	/**
	 * Suffixed with an index so each queued download has its own address; these downloads stay
	 * listed until stopped.
	 */
	private static final String MISSING = "http://www.books.example/download/x/m";

	/** The module, grade and publisher spinners filter the synced books. */
	@Test
	public void filters() throws Exception {
		DownloadActivity a = open();
		RecyclerView ry = a.findViewById(R.id.ry_grade);
		// The initial filter lists a single book.
		assertEquals("人教版语文一年级下册\n", texts(ry));
		ImageView iv = ry.getChildAt(0).findViewById(R.id.iv_image);
		int icon = ImageIO.read(new File("stubs/server/files/image/renjiao/chinese1b.png")).getRGB(30, 40);
		// Waits for the tile icon to load from the server, checked by one pixel matching the stub
		// image at (30, 40).
		until(() -> iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(30, 40) == icon);
		pick(a, R.id.spinner_grade, 2);
		assertEquals("人教版英语三年级上册\n", texts(ry));
		assertNull(ShadowToast.getTextOfLatestToast());
		// No book matches: the list loses its adapter and a toast appears.
		pick(a, R.id.spinner_grade, 3);
		assertNull(ry.getAdapter());
		assertEquals("没有课本", ShadowToast.getTextOfLatestToast());
		pick(a, R.id.spinner_press, 1);
		assertEquals("外研版英语四年级上册\n", texts(ry));
		pick(a, R.id.spinner_grade, 9);
		pick(a, R.id.spinner_press, 0);
		assertEquals("人教版英语三年级上册\n人教版语文一年级下册\n", texts(ry));
		// Changing the module refills the grade spinner, so its selected item changes too.
		pick(a, R.id.spinner_module, 1);
		assertEquals("幼儿园", ((Spinner) a.findViewById(R.id.spinner_grade)).getSelectedItem());
		assertEquals("幼儿英语启蒙\n", texts(ry));
	}

	/** A tile downloads its book with the ring shown, then shows finished; a second click opens it. */
	@Test
	public void download() throws Exception {
		DownloadActivity a = open();
		RecyclerView ry = a.findViewById(R.id.ry_grade);
		ry.getChildAt(0).performClick();
		// Laid out by hand: the looper, whose next turn starts the download, waits until the ring is seen.
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		View tile = ry.getChildAt(0);
		RoundProgressBar ring = tile.findViewById(R.id.roundProgressBar);
		assertEquals(View.VISIBLE, ring.getVisibility());
		int[] p = new int[2], q = new int[2];
		ring.getLocationInWindow(p);
		ry.getLocationInWindow(q);
		// Samples the pixel centred on the ring, one row below its top, in RecyclerView
		// coordinates (ring position minus list position).
		int px = ImageIO.read(screenshot(ry, "download_ring")).getRGB(p[0] - q[0] + ring.getWidth() / 2, p[1] - q[1] + 1);
		assertEquals(a.getResources().getColor(R.color.whiteColor), px);
		File f = new File(Environment.getExternalStorageDirectory(), "com.selvafen.reader/renjiao_chinese1b.hpd");
		// The finished file appears and the tile is rebound with its ring hidden, so the tile is
		// fetched anew below.
		until(() -> f.exists() && ry.getChildAt(0).findViewById(R.id.roundProgressBar).getVisibility() == View.GONE);
		tile = ry.getChildAt(0);
		View flag = tile.findViewById(R.id.iv_flag);
		assertEquals(View.VISIBLE, flag.getVisibility());
		// Compared by constant state because each getDrawable call returns a new instance.
		assertSame(a.getDrawable(R.drawable.down_finish).getConstantState(), flag.getBackground().getConstantState());
		assertArrayEquals(book("renjiao_chinese1b.hpd"), Files.readAllBytes(f.toPath()));
		assertTrue(shadowOf(app()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.selvafen.reader.download.finish".equals(i.getAction())));
		// A finished tile does not download again; it starts WxpayActivity with the book's path.
		tile.performClick();
		until(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent n = next();
		assertEquals(WxpayActivity.class.getName(), n.getComponent().getClassName());
		assertEquals(f.getPath(), n.getStringExtra("path"));
	}

	/** The focus border follows focus from a grid tile to the spinner row (after D-pad up). */
	@Test
	public void focusBorder() throws Exception {
		DownloadActivity a = open();
		ViewGroup content = a.findViewById(android.R.id.content);
		// The focus border is the last view added to the content frame.
		View border = content.getChildAt(content.getChildCount() - 1);
		View tile = ((RecyclerView) a.findViewById(R.id.ry_grade)).getChildAt(0);
		assertTrue(tile.requestFocusFromTouch());
		idle(100);
		// With pad 40 the border extends 40 px beyond the tile on every side.
		over(border, tile, 40);
		View sp = a.findViewById(R.id.spinner_grade);
		// The spinner row takes focus only after the D-pad up key.
		assertFalse(sp.requestFocus());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertTrue(sp.requestFocus());
		idle(100);
		over(border, sp, 0);
	}

	/** Resume rewrites the partial's last byte; a wrong md5 deletes the .tmp and the retry completes it. */
	@Test
	public void resumeMd5Retry() throws Exception {
		IDownload d = bind();
		File dir = Environment.getExternalStorageDirectory();
		byte[] a = book("renjiao_english3a.hpd"), b = book("renjiao_chinese1b.hpd");
		// Both partials keep 1000 bytes: english3a has a wrong last byte, which the resume
		// rewrites, and chinese1b a wrong first byte, which stays, so its md5 fails.
		byte[] pa = Arrays.copyOf(a, 1000), pb = Arrays.copyOf(b, 1000);
		pa[999] ^= 1;
		pb[0] ^= 1;
		L la = get(d, dir, "renjiao_english3a.hpd", pa), lb = get(d, dir, "renjiao_chinese1b.hpd", pb);
		File fb = new File(dir, "renjiao_chinese1b.hpd"), tb = new File(dir, "renjiao_chinese1b.hpd.tmp");
		// Once english3a is done and chinese1b's .tmp is gone, the failed book has no final file
		// and has reported reaching its end once.
		until(() -> la.done && !tb.exists());
		assertFalse(fb.exists());
		assertFalse(lb.done);
		assertEquals(1, lb.ends);
		// Real time, with the looper running, for the retry to be made.
		pause(8000);
		until(() -> lb.done);
		assertArrayEquals(a, Files.readAllBytes(new File(dir, "renjiao_english3a.hpd").toPath()));
		assertArrayEquals(b, Files.readAllBytes(fb.toPath()));
		assertEquals(1, la.ends);
		// chinese1b reached its end twice: the failed attempt and the retry.
		assertEquals(2, lb.ends);
	}

	/** At most three downloads run; a freed slot starts the next queued one, and finishes without a listener. */
	@Test
	public void limitOfThree() throws Exception {
		IDownload d = bind();
		String dir = Environment.getExternalStorageDirectory() + "/m";
		// No listener; each running download creates its .tmp.
		for (int i = 0; i < 4; i++) d.download(dir + i, MISSING + i, null);
		until(() -> new File(dir + "0.tmp").exists() && new File(dir + "1.tmp").exists() && new File(dir + "2.tmp").exists());
		pause(300);
		// The fourth stays queued while three run.
		assertFalse(new File(dir + "3.tmp").exists());
		// getDownloadings lists running and queued downloads in the order they were asked for.
		assertEquals(List.of(MISSING + 0, MISSING + 1, MISSING + 2, MISSING + 3), d.getDownloadings());
		d.stop(dir + 0);
		d.download(dir + 4, MISSING + 4, null);
		// Stopping m0 frees a slot for the earlier-queued m3, not for m4.
		until(() -> new File(dir + "3.tmp").exists());
		pause(300);
		assertFalse(new File(dir + "4.tmp").exists());
		assertEquals(List.of(MISSING + 1, MISSING + 2, MISSING + 3, MISSING + 4), d.getDownloadings());
		for (int i = 1; i < 5; i++) d.stop(dir + i);
		// With no listener, a finished book is still renamed and announced.
		File f = new File(dir + "5");
		// The folder name is percent-encoded in UTF-8, as in get().
		d.download(f.getPath(), "http://www.books.example/download/" + URLEncoder.encode("点读机", "utf-8") + "/renjiao_english3a.hpd", null);
		until(() -> f.exists());
		assertArrayEquals(book("renjiao_english3a.hpd"), Files.readAllBytes(f.toPath()));
		assertTrue(shadowOf(app()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.selvafen.reader.download.finish".equals(i.getAction())));
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	// Syncs the catalogue through WelcomeActivity, then opens the download screen.
	private static DownloadActivity open() throws Exception {
		// The app sees external storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		until(() -> {
			try (Cursor c = app().getContentResolver().query(DownloadActivity.TEXTBOOK, null, null, null, null)) {
				return c.getCount() == 4;
			}
		});
		// Drains the activities started during the sync, so a later next() returns only ones the
		// test caused.
		idle(2000);
		while (next() != null);
		return start(new Intent(app(), DownloadActivity.class));
	}

	private static void pick(DownloadActivity a, int id, int i) {
		((Spinner) a.findViewById(id)).setSelection(i);
		idle(200);
	}

	/**
	 * Requires the border to be visible and to enclose v with pad on each side: a 100x120 view at
	 * (50, 60) with pad 40 needs a border at (10, 20) sized 180x200.
	 */
	private static void over(View border, View v, int pad) {
		int[] p = new int[2], q = new int[2];
		border.getLocationInWindow(p);
		v.getLocationInWindow(q);
		assertEquals(View.VISIBLE, border.getVisibility());
		assertArrayEquals(new int[] {q[0] - pad, q[1] - pad, v.getWidth() + 2 * pad, v.getHeight() + 2 * pad},
				new int[] {p[0], p[1], border.getWidth(), border.getHeight()});
	}

	private static byte[] book(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/server/files/download/点读机/" + name).toPath());
	}

	private static void pause(long ms) throws InterruptedException {
		// Waits in real time while until() keeps the looper turning.
		long t = System.currentTimeMillis() + ms;
		until(() -> System.currentTimeMillis() > t);
	}

	private static IDownload bind() {
		// A one-element array, so the connection callback can hand the binder back.
		IDownload[] d = new IDownload[1];
		app().bindService(new Intent(SERVICE).setPackage("com.selvafen.reader"), new ServiceConnection() {
			public void onServiceConnected(ComponentName n, IBinder b) {
				d[0] = IDownload.Stub.asInterface(b);
			}

			public void onServiceDisconnected(ComponentName n) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Runs the looper so onServiceConnected is delivered before the binder is returned.
		idle(0);
		return d[0];
	}

	// Writes the partial .tmp and queues the book with a recording listener.
	private static L get(IDownload d, File dir, String name, byte[] part) throws Exception {
		// The service resumes from this partial file next to the target.
		Files.write(new File(dir, name + ".tmp").toPath(), part);
		L l = new L();
		d.download(new File(dir, name).getPath(), "http://www.books.example/download/" + URLEncoder.encode("点读机", "utf-8") + "/" + name, l);
		return l;
	}

	/**
	 * Counts how many progress reports reach the full length, and marks onFinish; volatile because
	 * until() polls them while downloads run.
	 */
	static class L extends IOnDownloadListener.Stub {
		volatile int ends;
		volatile boolean done;

		public void onStart() {
		}

		public void progress(long at, long length) {
			if (at == length) ends++;
		}

		public void onFinish() {
			done = true;
		}

		public void onException() {
		}
	}
}
