/*
 * Tests Book against small files that BookWriter writes into a temporary folder. It covers how
 * setCurrPage picks the left and right pages, the start node and the node list, and how the book
 * type comes from English voices on sampled pages. It also covers how reads past the end and
 * malformed files are refused. open() writes a writer to a fresh file and opens it as a Book, and
 * spread() turns the state after a page change into one string the asserts can compare.
 */
package com.selvafen.reader;

import static org.junit.Assert.*;

import com.selvafen.reader.data.Book;
import com.selvafen.reader.data.Node;
import com.selvafen.reader.data.Page;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BookTest extends Host {
	/**
	 * One short tone shared by every node; since BookWriter stores an identical array once, all
	 * these voices share one blob.
	 */
	private static final byte[] V = BookWriter.wav(440, 20);
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Book open(BookWriter w) throws Exception {
		File f = tmp.newFile();
		w.write(f);
		return new Book(f.getPath());
	}

	/** Four right-only pages, page `english` with English voice. */
	private Book typed(int type, int english, int valuePage) throws Exception {
		// Each page holds one node whose id is its page index, and only page `english` gets an
		// English voice; a negative `english` gives no page one.
		BookWriter w = new BookWriter("t", type).valuePage(valuePage);
		for (int i = 0; i < 4; i++)
			w.page(0, false, "").node(i, 0, 0, 0, 9, 9, "e", "c", i == english ? V : null, V);
		return open(w);
	}

	/**
	 * Formats "current left right start: ids", with "-" for an absent left or right page, e.g. "1
	 * 1 2 0: 2 3 4" for the spread of pages 1 and 2.
	 */
	private static String spread(Book b, int page) {
		b.setCurrPage(page);
		Page l = b.getLeftPage(), r = b.getRightPage();
		StringBuilder s = new StringBuilder(b.getCurrPage() + " " + (l == null ? "-" : l.getCurrPage()) + " "
				+ (r == null ? "-" : r.getCurrPage()) + " " + b.getStartNode() + ":");
		for (Node n : b.getNodes())
			s.append(' ').append(n.getNodeID());
		return s.toString();
	}

	/**
	 * Writes the bytes to a fixed name (null leaves no file there), then requires the constructor
	 * to throw a RuntimeException whose message holds that path.
	 */
	private void refused(byte[] data) throws Exception {
		File f = new File(tmp.getRoot(), "r.hpd");
		if (data != null)
			Files.write(f.toPath(), data);
		try {
			new Book(f.getPath());
			fail();
		} catch (RuntimeException e) {
			assertEquals("读取课本文件[" + f.getPath() + "]错误", e.getMessage());
		}
	}

	@Test
	public void spreads() throws Exception {
		// Page 0 right-only, 1+2 a spread, 3 left-only; clamped at either end.
		BookWriter w = new BookWriter("s", Book.BOOK_TYPE_CHINESE);
		w.page(0, false, "").node(1, 0, 10, 10, 50, 50, "", "a", null, V);
		w.page(0, true, "").node(2, 0, 10, 10, 50, 50, "", "b", null, V).node(3, 0, 60, 60, 90, 90, "", "c", null, V);
		w.page(0, false, "").node(4, 0, 10, 10, 50, 50, "", "d", null, V);
		w.page(0, true, "");
		Book b = open(w);
		// -3 clamps to page 0, which stands alone as a right page.
		assertEquals("0 - 0 0: 1", spread(b, -3));
		assertEquals("1 1 2 0: 2 3 4", spread(b, 1));
		// Pages 1 and 2 share one node list; the start node is the index where the current page's
		// nodes begin, 0 on page 1 and 2 on page 2.
		assertEquals("2 1 2 2: 2 3 4", spread(b, 2));
		// Index 0 is node 2 on the left page and index 2 is node 4 on the right page; right-page
		// hits are tested with x shifted by W.
		Node left = b.getNodes().get(0), right = b.getNodes().get(2);
		assertTrue(left.contains(30, 30) && !right.contains(30, 30));
		assertTrue(right.isRightPage() && right.contains(BookWriter.W + 30, 30) && !left.contains(BookWriter.W + 30, 30));
		// 9 clamps to the last page, 3, a left page with no partner and no nodes.
		assertEquals("3 3 - 0:", spread(b, 9));
		// Switched to another file, the book reads that file's directory.
		assertEquals(0, b.getDirectoryInfo().getNum());
		w = new BookWriter("d", Book.BOOK_TYPE_CHINESE).directory("第一课", 0);
		w.page(0, true, "");
		File f = tmp.newFile();
		w.write(f);
		b.setBook(f.getPath());
		assertArrayEquals(new String[] { "第一课" }, b.getDirectoryInfo().getTitles());
	}

	@Test
	public void types() throws Exception {
		// Sampled pages are 1, 2 and 3 (valuePage + 4/3, 8/3, 3); page 0 is not sampled.
		assertEquals(Book.BOOK_TYPE_ENGLISH, typed(Book.BOOK_TYPE_MATH, 3, 0).getType());
		// Only page 0 has an English voice and it is not sampled, so the English type falls back
		// to Chinese.
		assertEquals(Book.BOOK_TYPE_CHINESE, typed(Book.BOOK_TYPE_ENGLISH, 0, 0).getType());
		assertEquals(Book.BOOK_TYPE_CHINESEEXERCISE, typed(Book.BOOK_TYPE_CHINESEEXERCISE, -1, 0).getType());
		// valuePage 4 puts every sample out of range: no nodes, so not English.
		assertEquals(Book.BOOK_TYPE_CHINESE, typed(Book.BOOK_TYPE_ENGLISH, 3, 4).getType());
		// Chinese mode follows the current page: on when it has no English voice, off on page 3,
		// and a manual setting lasts only until the page changes.
		Book b = typed(Book.BOOK_TYPE_MATH, 3, 0);
		assertTrue(b.isChineseMode());
		b.setCurrPage(3);
		assertFalse(b.isChineseMode());
		b.setChineseMode(true);
		assertTrue(b.isChineseMode());
		b.setChineseMode(false);
		b.setCurrPage(2);
		assertTrue(b.isChineseMode());
	}

	@Test
	public void refusals() throws Exception {
		BookWriter w = new BookWriter("r", Book.BOOK_TYPE_CHINESE);
		w.page(0, true, "");
		Book b = open(w);
		byte[] all = Files.readAllBytes(new File(b.getFilename()).toPath()), buf = new byte[8];
		int n = all.length;
		// readFile stops at the end of the file, returning 3 when 3 bytes remain and -1 at the
		// end.
		assertEquals(3, b.readFile(buf, n - 3, 8));
		assertArrayEquals(Arrays.copyOfRange(all, n - 3, n), Arrays.copyOf(buf, 3));
		assertEquals(-1, b.readFile(buf, n, 8));
		assertNull(b.readPageImage(1));
		// A missing file, a file one byte short, and a wrong first byte are all refused with the
		// same message.
		refused(null);
		refused(Arrays.copyOf(all, n - 1));
		all[0] = 'X';
		refused(all);
	}
}
