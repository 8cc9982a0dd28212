/*
 * A checked exception that carries a numeric code along with its message.
 */
package com.selvafen.service;

public class NetException extends Exception {
	public final int code;

	public NetException(int code, String message) {
		super(message);
		this.code = code;
	}
}
