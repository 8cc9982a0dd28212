package com.selvafen.reader.voice;

import com.selvafen.reader.data.Book;

import java.io.IOException;
import java.io.InputStream;

/** The length bytes of the book file from byte index, read through Book.readFile. */
public class ReaderFileInputStream extends InputStream {

    private final Book book;
    private int pos;
    private final int end;

    /** Throws when the book can't be read at index (closed, or index past its end). */
    public ReaderFileInputStream(Book book, int index, int length) throws IOException {
        if (book.readFile(new byte[0], index, 0) < 0) {
            throw new IOException("Can't read the book at " + index);
        }
        this.book = book;
        pos = index;
        end = index + length;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        len = Math.min(len, end - pos);
        if (len <= 0) {
            return -1;
        }
        byte[] buf = off == 0 ? b : new byte[len];
        int n = book.readFile(buf, pos, len);
        if (n <= 0) {
            return -1;
        }
        if (buf != b) {
            System.arraycopy(buf, 0, b, off, n);
        }
        pos += n;
        return n;
    }
}
