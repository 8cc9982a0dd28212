package com.selvafen.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvafen.reader.voice.VoiceList;
import com.selvafen.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Does the host's part for the tests and the start command: the stub server, activities started
 * from the intents the app sends, DownloadService's binder, the main looper and the clock. */
@RunWith(Host.Runner.class)
public abstract class Host {
	/** Loads org.apache.http from the class path (httpclient), not from android-all. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> c) throws InitializationError {
			super(c);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	public static final String SERVICE = "com.selvafen.reader.DownloadService";
	/** What MediaPlayer was given to play, in order: see source(). */
	public static final List<String> played = new ArrayList<>();

	@Before
	public void host() throws Exception {
		// A television is never in touch mode.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
		StubServer.start(new File("stubs/server"));
		VoiceList.clearVoiceList();
		played.clear();
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source(source));
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		Intent intent = new Intent(SERVICE).setPackage("com.selvafen.reader");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName("com.selvafen.reader", DownloadService.class.getName()), service.onBind(intent));
	}

	@After
	public void unhost() {
		VoiceList.clearVoiceList();
	}

	/** A played source: a path, "fd@<offset>" for a file range, android.resource://... for a raw
	 * resource, or voice(bytes) for a book voice copied to the cache folder. */
	private static String source(DataSource source) {
		String name = ReflectionHelpers.getField(source, "dataSource");
		File file = new File(name);
		try {
			return file.getName().equals("voice") ? voice(Files.readAllBytes(file.toPath())) : name;
		} catch (Exception e) {
			return name;
		}
	}

	public static String voice(byte[] bytes) {
		return "voice#" + Arrays.hashCode(bytes);
	}

	public static String raw(int res) {
		return "android.resource://com.selvafen.reader/" + res;
	}

	/** Builds and resumes the activity that the intent names, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception {
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
		idle(0);
		return controller.get();
	}

	/** The next activity the app asked to start, or null. */
	public static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until the condition holds (the app's own threads work meanwhile). */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			if (condition.getAsBoolean()) return;
			Thread.sleep(25);
			idle(10);
		}
		throw new AssertionError("timed out");
	}

	/** The texts of the visible text views under the view, one per line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}

	public static File screenshot(View view, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
