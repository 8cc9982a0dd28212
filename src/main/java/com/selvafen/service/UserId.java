package com.selvafen.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UserId {

	private static String id = null;
	
	private static String FILENAME = "/data/data/com.selvafen.reader/reader";
	
	/**
	 * The id is cached for the process. It is read from FILENAME, or generated and saved when that
	 * file is absent or shorter than an id.
	 */
	public static synchronized String getUserId() {
		if(id == null) {
			id = read();
			if(id == null) {
				id = UUIDGenerator.generator();
				write(id);
			}
		}
		return id;
	}
	
	/**
	 * Failures are only logged. The id still works for this run, but a new one is generated in the
	 * next process.
	 */
	private static void write(String id) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(FILENAME);
			out.write(id.getBytes());
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private static String read() {
		String id = null;
		File file = new File(FILENAME);
		if(file.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				// Only the first 24 bytes are read, decoded with the platform default charset. A
				// shorter file gives no id, so a fresh one is generated.
				byte[] buff = new byte[24];
				if(in.read(buff) == buff.length) {
					id = new String(buff);
				}
			} catch(FileNotFoundException e) {
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();
			} finally {
				if(in != null) {
					try {
						in.close();
					} catch(IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return id;
	}
	
}
