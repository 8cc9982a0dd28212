/*
 * Tests the voice queue against Robolectric's shadow media player. A one-node book carrying a
 * generated WAV is written and opened. Reader, file, prompt and null voices are then queued, and
 * the played sources and null-voice callbacks are compared after idling.
 */
package com.selvafen.reader;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;

import com.selvafen.reader.data.Book;
import com.selvafen.reader.data.Node;
import com.selvafen.reader.voice.VoiceList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class VoiceTest extends Host {
	/** In order, a failing item skipped, the marker after the voices; clearing stops with no report. */
	@Test
	public void queue() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		byte[] v = BookWriter.wav(300, 20);
		File f = new File(c.getCacheDir(), "v.hpd");
		BookWriter w = new BookWriter("V", 0);
		w.page(1, true, "").node(1, 0, 0, 0, 9, 9, "a", "", v, null);
		w.write(f);
		Book b = new Book(f.getPath());
		b.setCurrPage(0);
		Node n = b.getNodes().get(0);
		// Robolectric makes setting the data source /bad throw this IOException, so the second
		// queued item fails and must be absent from played.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/bad"), new IOException("bad"));
		List<Long> done = new ArrayList<>();
		long t = SystemClock.uptimeMillis();
		VoiceList.addReaderVoice(c, b, n.getEnglishVoiceAddr(), n.getEnglishVoiceLen());
		VoiceList.addFileVoice("/bad");
		VoiceList.addPromptVoice(c, R.raw.study);
		VoiceList.addNullVoice(0, p -> done.add(SystemClock.uptimeMillis() - t + p), 7000);
		idle(1000);
		assertEquals(List.of(voice(v), raw(R.raw.study)), played);
		assertEquals(List.of(7200L), done);
		// This entry and /b are both still pending when the queue is cleared, so done must keep
		// one entry and /b must never reach played.
		VoiceList.addNullVoice(500, p -> done.add(0L), 1);
		VoiceList.addFileVoice("/b");
		idle(100);
		VoiceList.clearVoiceList();
		idle(1000);
		// There is no idle after this line, yet the next assertion expects /a already in played,
		// so the queue must accept and start work again after a clear.
		VoiceList.addFileVoice("/a");
		assertEquals(List.of(voice(v), raw(R.raw.study), "/a"), played);
		assertEquals(1, done.size());
		b.release();
	}
}
