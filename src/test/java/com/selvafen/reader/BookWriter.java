/*
 * Collects a book's settings, directory entries and pages through chained calls, then serialises
 * it in write(). write() renders one PNG per page and writes the records. The records are a
 * header, class pages, the directory, and per page its fields and nodes, made of little-endian
 * ints, length-prefixed UTF-8 strings, and (address, length) ranges. Every blob those ranges point
 * at (voices, cover, images) is appended after the records.
 */
package com.selvafen.reader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes books in the format of src/main/jni/reader.c. Page images are W x H PNGs showing the
 * record index in 7-segment digits and the frames of the page's nodes; the same voice array
 * given twice is stored once (one address).
 */
public class BookWriter {
	/**
	 * Size of every page image, also written as each page's width and height.
	 */
	public static final int W = 400, H = 560;

	/**
	 * One node: id, flags, frame, English and Chinese texts and voices.
	 */
	private record N(int id, int flags, int l, int t, int r, int b, String en, String cn, byte[] ev, byte[] cv) {}

	public static class PageDef {
		final int currClass;
		final boolean isLeft;
		final String text;
		/**
		 * Page-level voices set through voice(); null ones are written as an empty range.
		 */
		byte[] english, chinese;
		final List<N> nodes = new ArrayList<>();

		PageDef(int currClass, boolean isLeft, String text) {
			this.currClass = currClass;
			this.isLeft = isLeft;
			this.text = text;
		}

		public PageDef voice(byte[] english, byte[] chinese) {
			this.english = english;
			this.chinese = chinese;
			return this;
		}

		public PageDef node(int id, int flags, int left, int top, int right, int bottom, String english, String chinese,
				byte[] englishVoice, byte[] chineseVoice) {
			nodes.add(new N(id, flags, left, top, right, bottom, english, chinese, englishVoice, chineseVoice));
			return this;
		}
	}

	private final String title;
	private final int type;
	private int valuePage, wordStartPage;
	private byte[] voice, cover;
	private int[] classPages = {};
	private final List<String> dirTitles = new ArrayList<>();
	private final List<Integer> dirPages = new ArrayList<>();
	private final List<PageDef> pages = new ArrayList<>();
	private ByteArrayOutputStream out, blobs;
	/**
	 * Keyed by identity: the same array instance is stored once, while equal contents in separate
	 * arrays are stored twice.
	 */
	private Map<byte[], Integer> addrs;
	/**
	 * Added to every blob address, so ranges hold absolute file offsets.
	 */
	private int base;

	static {
		// Lets AWT draw the images without a display.
		System.setProperty("java.awt.headless", "true");
	}

	public BookWriter(String title, int type) {
		this.title = title;
		this.type = type;
		// Default cover: half-size, coloured by the low 24 bits of the title's hash, with no
		// digits (-1) and no frames.
		cover = png(W / 2, H / 2, new Color(title.hashCode() & 0xFFFFFF), -1, List.of());
	}

	public BookWriter valuePage(int page) {
		valuePage = page;
		return this;
	}

	public BookWriter wordStartPage(int page) {
		wordStartPage = page;
		return this;
	}

	public BookWriter voice(byte[] voice) {
		this.voice = voice;
		return this;
	}

	/** null: no cover. */
	public BookWriter cover(byte[] image) {
		cover = image;
		return this;
	}

	public BookWriter classPages(int... pages) {
		classPages = pages;
		return this;
	}

	public BookWriter directory(String title, int page) {
		dirTitles.add(title);
		dirPages.add(page);
		return this;
	}

	/** Adds the next page record (its index is its page number). */
	public PageDef page(int currClass, boolean isLeft, String text) {
		PageDef p = new PageDef(currClass, isLeft, text);
		pages.add(p);
		return p;
	}

	public void write(File file) throws IOException {
		byte[][] images = new byte[pages.size()][];
		for (int i = 0; i < images.length; i++)
			images[i] = png(W, H, Color.WHITE, i, pages.get(i).nodes);
		// The first pass, with base 0, only measures the record part; the second starts blob
		// addresses at that size. This works because every int takes four bytes, so the record
		// size does not depend on base: if the records come to 1200 bytes, the first blob is at
		// 1200.
		records(0, images);
		records(out.size(), images);
		out.writeBytes(blobs.toByteArray());
		Files.write(file.toPath(), out.toByteArray());
	}

	/** A sine tone, 8 kHz mono 16-bit WAV. */
	public static byte[] wav(int hz, int ms) {
		// Eight samples per millisecond at 8000 Hz: wav(440, 20) gives 160 samples, 320 data
		// bytes, 364 bytes with the 44-byte header.
		int n = 8 * ms;
		ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
		// Fields, in order: RIFF size, fmt chunk size 16, PCM, one channel, 8000 Hz, 16000 bytes
		// per second, 2-byte blocks, 16 bits, data size.
		b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(2 * n);
		for (int i = 0; i < n; i++)
			b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000)));
		return b.array();
	}

	/**
	 * Resets all output state, so each call writes a complete file image from scratch.
	 */
	private void records(int base, byte[][] images) {
		this.base = base;
		out = new ByteArrayOutputStream();
		blobs = new ByteArrayOutputStream();
		addrs = new IdentityHashMap<>();
		out.writeBytes("HPD1".getBytes());
		ints(type, valuePage, pages.size(), wordStartPage);
		range(voice);
		str(title);
		range(cover);
		ints(classPages.length);
		ints(classPages);
		ints(dirTitles.size());
		for (int i = 0; i < dirTitles.size(); i++) {
			str(dirTitles.get(i));
			ints(dirPages.get(i));
		}
		for (int i = 0; i < images.length; i++) {
			PageDef p = pages.get(i);
			// Writes the page's class, image size, and 1 for a left page or 0 for a right one.
			ints(p.currClass, W, H, p.isLeft ? 1 : 0);
			str(p.text);
			range(p.english);
			range(p.chinese);
			range(images[i]);
			ints(p.nodes.size());
			for (N n : p.nodes) {
				// Two zeros follow the id before the frame's left, top, right and bottom, then the
				// flags.
				ints(n.id, 0, 0, n.l, n.t, n.r, n.b, n.flags);
				str(n.en);
				str(n.cn);
				range(n.ev);
				range(n.cv);
			}
		}
	}

	/**
	 * Little-endian: ByteArrayOutputStream.write(int) keeps only the low 8 bits, so 0x01020304 is
	 * written 04 03 02 01.
	 */
	private void ints(int... values) {
		for (int v : values) {
			out.write(v);
			out.write(v >> 8);
			out.write(v >> 16);
			out.write(v >> 24);
		}
	}

	private void str(String s) {
		// null is written like an empty string: length 0 and no bytes.
		byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
		ints(b.length);
		out.writeBytes(b);
	}

	private void range(byte[] b) {
		// An absent or empty blob is written as address 0, length 0.
		if (b == null || b.length == 0) {
			ints(0, 0);
			return;
		}
		Integer at = addrs.get(b);
		if (at == null) {
			// A new blob's address is base plus the blob bytes already written.
			addrs.put(b, at = base + blobs.size());
			blobs.writeBytes(b);
		}
		ints(at, b.length);
	}

	/**
	 * Bit s of each entry selects segment seg[s] below.
	 */
	private static final int[] DIGITS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };

	private static byte[] png(int w, int h, Color background, int number, List<N> nodes) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(background);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, w - 1, h - 1);
		g.setColor(Color.BLACK);
		String digits = number < 0 ? "" : Integer.toString(number);
		// Segments a to g of a digit 16 wide and 32 high, strokes 4 thick.
		int[][] seg = { { 0, 0, 16, 4 }, { 12, 0, 4, 16 }, { 12, 16, 4, 16 }, { 0, 28, 16, 4 }, { 0, 16, 4, 16 },
				{ 0, 0, 4, 16 }, { 0, 14, 16, 4 } };
		// Digits are 24 px apart (16 wide plus an 8 px gap), centred, and 50 px above the bottom;
		// "12" on a 400-wide page starts at x = 176.
		for (int i = 0, x = (w - 24 * digits.length()) / 2; i < digits.length(); i++, x += 24)
			for (int s = 0; s < 7; s++)
				if ((DIGITS[digits.charAt(i) - '0'] >> s & 1) != 0)
					g.fillRect(x + seg[s][0], h - 50 + seg[s][1], seg[s][2], seg[s][3]);
		g.setColor(Color.RED);
		// Node frames are outlined in red at their page coordinates.
		for (N n : nodes)
			g.drawRect(n.l, n.t, n.r - n.l, n.b - n.t);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			// Unchecked, so the constructor and write() can call png without declaring it.
			throw new UncheckedIOException(e);
		}
		return png.toByteArray();
	}
}
