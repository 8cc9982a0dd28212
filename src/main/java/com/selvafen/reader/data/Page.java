/*
 * Plain holder for one page's number, size, text, voice ranges and whether it is the left half of
 * a two-page spread. Book.setCurrPage uses isLeft to pair facing pages and the width to shift
 * right-page nodes.
 */
package com.selvafen.reader.data;

public class Page {
	private int currPage;
	private int currClass;
	private int nodeNum;
	private String text;
	private int width;
	private int heigh;
	private int isLeft;				// 是否是二页合并页左页
	private int englishVoiceAddr;
	private int englishVoiceLen;
	private int chineseVoiceAddr;
	private int chineseVoiceLen;				
	public void setCurrPage(int currPage) {
		this.currPage = currPage;
	}
	public int getCurrPage() {
		return currPage;
	}
	public String getText() {
		return text;
	}
	public int getEnglishVoiceAddr() {
		return englishVoiceAddr;
	}
	public int getEnglishVoiceLen() {
		return englishVoiceLen;
	}
	public int getChineseVoiceAddr() {
		return chineseVoiceAddr;
	}
	public int getCurrClass() {
		return currClass;
	}
	public int getChineseVoiceLen() {
		return chineseVoiceLen;
	}
	public int getNodeNum() {
		return nodeNum;
	}
	public int getWidth() {
		return width;
	}
	public int getHeigh() {
		return heigh;
	}
	/**
	 * Stored as an int, and only 1 counts as left; any other value means a right page.
	 */
	public boolean isLeft() {
		return (isLeft == 1) ? true : false;
	}
}
