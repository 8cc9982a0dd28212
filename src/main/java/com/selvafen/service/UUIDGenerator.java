package com.selvafen.service;

import java.security.SecureRandom;

public class UUIDGenerator {
	private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** 24 random ASCII letters and digits, so the id is also 24 bytes. */
	public static String generator() {
		char[] id = new char[24];
		for (int i = 0; i < id.length; i++)
			id[i] = CHARS.charAt(RANDOM.nextInt(CHARS.length()));
		return new String(id);
	}
}
