/*
 * Gives a fixed channel name, and signs by hashing the token followed by nonc with MD5.
 */
package com.selvafen.service;

public class Utils {
	public static String getChannel() {
		return "selvafen";
	}

	public static String getSignature(String token, String nonc) {
		return MD5.getMD5(token + nonc);
	}
}
