/*
 * Checks the app's start-up through WelcomeActivity: the welcome screen and its timed move to the
 * desktop, catalogue sync into the textbook provider, the APK upgrade download, the activity log
 * sent to the stub server, and request signatures. launch() starts the welcome activity from the
 * launcher intent and records every new non-daemon thread; settle() waits for those threads to
 * end. clean() settles after every test and then deletes the downloaded APK, so background work
 * does not spill into the next test.
 */
package com.selvafen.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import com.selvafen.reader.common.SyncData;
import com.selvafen.service.Account;
import com.selvafen.service.HttpRequest;
import com.selvafen.service.NetException;
import com.selvafen.service.Utils;
import com.selvafen.stubserver.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends Host {
	private static final File CAT = new File("stubs/server/catalogue.tsv");
	/**
	 * Where an upgrade is expected to be saved; update() checks it, and clean() deletes it after
	 * each test.
	 */
	private static final File APK = new File("/data/data/com.selvafen.reader/reader_2.apk");
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private final Set<Thread> threads = new HashSet<>();

	@After
	public void clean() throws Exception {
		settle();
		APK.delete();
	}

	@Test
	public void start() throws Exception {
		long t = SystemClock.uptimeMillis();
		WelcomeActivity a = launch().get();
		assertTrue(texts(a.getWindow().getDecorView()).contains("课本点读"));
		assertEquals("com.selvafen.reader.DownloadService", shadowOf(app).getNextStartedService().getAction());
		// Idling to 1 ms short of 2000 ms after launch shows nothing started yet; one more ms
		// starts DesktopActivity and finishes the welcome screen.
		idle(t + 1999 - SystemClock.uptimeMillis());
		assertNull(next());
		idle(1);
		assertEquals(DesktopActivity.class.getName(), next().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void sync() throws Exception {
		launch();
		until(() -> !rows().isEmpty());
		Map<String, String> r = rows();
		// The ids print in order because rows() collects them in a TreeMap.
		assertEquals("[1, 2, 3, 4]", r.keySet().toString());
		assertEquals("外研版英语四年级上册", r.get("3"));
		List<String> l = Files.readAllLines(CAT.toPath());
		String[] a = l.get(1).split("\t"), b = l.get(2).split("\t");
		a[1] = "新版英语";
		a[9] = "6";
		b[9] = "7";
		b[10] = "1";
		l.set(1, String.join("\t", a));
		l.set(2, String.join("\t", b));
		File d = tmp.newFolder();
		Files.write(new File(d, "catalogue.tsv").toPath(), l);
		// The server now serves the edited catalogue from the temp folder.
		StubServer.start(d);
		SyncData.syncTextbook(app);
		until(() -> !rows().containsKey("2"));
		assertEquals("[1, 3, 4]", rows().keySet().toString());
		assertEquals("新版英语", rows().get("1"));
	}

	@Test
	public void update() throws Exception {
		File d = tmp.newFolder(), u = new File(d, "files/upgrade");
		u.mkdirs();
		Files.copy(CAT.toPath(), new File(d, "catalogue.tsv").toPath());
		Files.write(new File(u, "reader_1.apk").toPath(), new byte[9]);
		// Neither the stock server files nor a folder whose only upgrade is reader_1.apk may lead
		// to an install intent or a saved APK.
		for (File f : new File[] { new File("stubs/server"), d }) {
			StubServer.start(f);
			launch();
			settle();
			assertNull(install());
		}
		assertFalse(APK.exists());
		byte[] apk = new byte[40000];
		new Random(2).nextBytes(apk);
		// A 40000-byte reader_2.apk filled from a fixed seed; it must be saved byte for byte to
		// APK and offered through an ACTION_VIEW with the package-archive type.
		Files.write(new File(u, "reader_2.apk").toPath(), apk);
		launch();
		settle();
		Intent i = install();
		assertEquals(Uri.fromFile(APK), i.getData());
		assertEquals("application/vnd.android.package-archive", i.getType());
		assertArrayEquals(apk, Files.readAllBytes(APK.toPath()));
	}

	@Test
	public void log() throws Exception {
		int n = StubServer.logs().size();
		long t = System.currentTimeMillis();
		ActivityController<WelcomeActivity> c = launch();
		long r = System.currentTimeMillis();
		// Waits over a second of wall time, so the logged duration in whole seconds is above zero.
		until(() -> System.currentTimeMillis() > r + 1000);
		long p = System.currentTimeMillis();
		c.pause();
		long q = System.currentTimeMillis();
		String name = WelcomeActivity.class.getName();
		until(() -> StubServer.logs().stream().skip(n).anyMatch(m -> name.equals(m.get("activity"))));
		Map<String, String> m = StubServer.logs().stream().skip(n).filter(e -> name.equals(e.get("activity"))).findFirst().get();
		long b = Long.parseLong(m.get("begin")), d = Long.parseLong(m.get("duration"));
		// begin is a wall-clock millisecond time between launch and the pause; duration is whole
		// seconds between (p − b)/1000 and (q − b)/1000, e.g. a pause 1.3 s after begin allows
		// only 1.
		assertTrue(b >= t && b <= p && d >= (p - b) / 1000 && d <= (q - b) / 1000 && d > 0);
	}

	@Test
	public void signature() throws Exception {
		String url = "https://www.reader-host.example/reader/textbook/app/getNewestTextBookSyncKey", tk = Account.login();
		// A signature over the token and nonce n1 gets sync key 5.
		assertEquals(5, HttpRequest.sendPost(url, params(tk, Utils.getSignature(tk, "n1"))).getLong("syncKey"));
		// Both failures send nonc n1, but one signs n2 and the other signs for an unknown token;
		// each must get HTTP 401.
		for (Map<String, String> p : List.of(params(tk, Utils.getSignature(tk, "n2")), params("nobody", Utils.getSignature("nobody", "n1")))) {
			try {
				HttpRequest.sendPost(url, p);
				fail();
			} catch (NetException e) {
				assertEquals(401, e.code);
			}
		}
	}

	private static Map<String, String> params(String token, String sig) {
		return Map.of("token", token, "nonc", "n1", "signature", sig);
	}

	/** Starts the app from its launcher intent; keeps the threads it starts. */
	private ActivityController<WelcomeActivity> launch() {
		// Threads already alive before setup are left out, so only the ones this launch starts are
		// kept.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class, i).setup();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!t.isDaemon() && !before.contains(t)) threads.add(t);
		return c;
	}

	private void settle() throws Exception {
		until(() -> threads.stream().noneMatch(Thread::isAlive));
	}

	private static Intent install() {
		// Drains started intents until an ACTION_VIEW, consuming any others; null means none was
		// sent.
		for (Intent i; (i = next()) != null;)
			if (Intent.ACTION_VIEW.equals(i.getAction())) return i;
		return null;
	}

	private Map<String, String> rows() {
		Map<String, String> r = new TreeMap<>();
		try (Cursor c = app.getContentResolver().query(DownloadActivity.TEXTBOOK, new String[] { "id", "name" }, null, null, null)) {
			while (c.moveToNext()) r.put(c.getString(0), c.getString(1));
		}
		return r;
	}
}
