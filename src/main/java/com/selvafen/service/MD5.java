package com.selvafen.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5 {
	/** Lowercase hex MD5 of the UTF-8 bytes of text. */
	public static String getMD5(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Lowercase hex MD5 of the file, or null when it can't be read. */
	public static String getMD5(File file) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				md.update(buf, 0, n);
			return hex(md.digest());
		} catch (Exception e) {
			return null;
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}
}
