package com.selvafen.reader.data;

/**
 * The book's table of contents, filled by native code: titles and their pages run in parallel.
 */
public class DirectoryInfo {
	private int num;
	private String[] titles;
	private int[] pages;
	public int getNum() {
		return num;
	}
	public String[] getTitles() {
		return titles;
	}
	public int[] getPages() {
		return pages;
	}
}
