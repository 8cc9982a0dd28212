/*
 * Wraps a native reader handle (readerData) for a textbook file and exposes its pages, clickable
 * nodes, images and directory through it. setBook opens the file natively and hands this object to
 * the native parseBookInfo. It then classifies the book as English if sampled pages carry English
 * voice. setCurrPage must run before nodes or the left and right pages are used; it pairs the
 * requested page with its facing page and merges both pages' nodes into one list. release frees
 * the handle, and readFile, readPageImage(int) and readBookImage return -1 or null while it is
 * zero.
 */
package com.selvafen.reader.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Book {
	/**
	 * In Java, setBook only ever writes ENGLISH or CHINESE; any other type value stays as it was
	 * after parseBookInfo.
	 */
	public static final int BOOK_TYPE_ENGLISH = 0;
	public static final int BOOK_TYPE_ENGLISHEXERCISE = 1;
	public static final int BOOK_TYPE_CHINESE = 2;
	public static final int BOOK_TYPE_CHINESEEXERCISE = 3;
	public static final int BOOK_TYPE_MATH = 4;
	public static final int BOOK_TYPE_MATHEXERCISE = 5;
	public static final int BOOK_TYPE_WENTONG = 6;
	
	private String filename; 							// 文件名
	private int index;									// 当前页索引
	private int pageNum; 								// 总页数
	private Page[] pages;
	private String title;
	private int valuePage;								// 实际开始页码
	private int voiceAddr;
	private int voiceLen;
	private int type;       							// 课本类型
	private DirectoryInfo directoryInfo;
	private int[] classPages;									// 课文页码目录数组
	private int wordStartPage;								// 生字表开始页码

	private Page leftPage;							    // 左侧页内容
	private Page rightPage;								// 右侧页内容
	
	private List<Node> nodes;							// 解析的节点
	private int leftNodeIndex;							// 左侧页节点起始索引
	private int rightNodeIndex;							// 右侧页节点起始索引
	private boolean hasNormalNode; 						// 是否有正常的语音节点（语音长度不为零，而且没有IS_HIDE属性）
	/**
	 * Zero means no reader is open.
	 */
	private long readerData;							// 底层Reader指针
	private int startNode;
	private boolean isChineseMode = false;				// 是否为中文模式
	
	public Book() {
	}
	
	public Book(String filename) {
		setBook(filename);
	}
	
	/**
	 * Called before opening another file and when parsing fails, so an old handle is freed before
	 * the field is overwritten.
	 */
	public void release() {
		destory(readerData);
		readerData = 0L;
	}

	/**
	 * Samples the pages one third, two thirds and three quarters of the way past valuePage; with
	 * valuePage 2 and pageNum 90 that is pages 32, 62 and 69. Any node there with English voice
	 * gives true, and an exception gives false.
	 */
	private boolean isEnglishBook() {
		try {
			Node[] nodes = parsePageNode(readerData, valuePage + pageNum/3);
			for (Node node : nodes) {
				if (node.getEnglishVoiceLen() > 0) {
					return true;
				}
			}
			nodes = parsePageNode(readerData, valuePage + pageNum*2/3);
			for (Node node : nodes) {
				if (node.getEnglishVoiceLen() > 0) {
					return true;
				}
			}
			nodes = parsePageNode(readerData, valuePage + pageNum*3/4);
			for (Node node : nodes) {
				if (node.getEnglishVoiceLen() > 0) {
					return true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	public void setBook(String filename) {
		if (filename == null) {
			throw new RuntimeException("没有课本文件");
		}
		// With the same filename nothing is reopened or reparsed, so repeated calls are cheap.
		// Clearing directoryInfo makes getDirectoryInfo parse the new file lazily.
		if (!filename.equals(this.filename)) {
			release();
			directoryInfo = null;
			readerData = init(filename);
			if (readerData == 0L) {
				throw new RuntimeException("读取课本文件[" + filename + "]错误");
			}
			int ret = parseBookInfo(readerData, this);
			// A nonzero result counts as failure; the handle is freed first so no reader stays
			// open behind the exception.
			if (ret != 0) {
				release();
				throw new RuntimeException("读取课本文件[" + filename + "]错误");
			}
			setFilename(filename);
			if (isEnglishBook()) {
				type = BOOK_TYPE_ENGLISH;
			} else {
				// A book marked English whose sampled pages have no English voice becomes Chinese;
				// other types are kept.
				if (type == BOOK_TYPE_ENGLISH) {
					type = BOOK_TYPE_CHINESE;
				}
			}
		}
	}
	
	/**
	 * Clamps into range, so pageNum 10 with currPage 12 gives index 9 and -3 gives 0.
	 */
	public void setCurrPage(int currPage) {
		index = currPage;
		if (index < 0) index = 0;
		if (index >= pageNum) index = pageNum - 1;
		leftPage = null;
		rightPage = null;
		leftNodeIndex = 0;
		rightNodeIndex = 0;
		Page currentPage = pages[index];
		// A left page pairs with the next page if that one is a right page, and a right page pairs
		// with the previous page if that one is left; otherwise the other side stays null.
		if (currentPage.isLeft()) {
			leftPage = currentPage;
			if (index < pageNum -1) {
				if (!pages[index+1].isLeft()) {
					rightPage = pages[index+1];
				}
			}
		} else {
			rightPage = currentPage;
			if (index > 0) {
				if (pages[index-1].isLeft()) {
					leftPage = pages[index-1];
				}
			}
		}
		// Left nodes come first, so leftNodeIndex is 0 and rightNodeIndex equals the left node
		// count; 5 left and 3 right nodes give rightNodeIndex 5 and a list of 8.
		nodes = new ArrayList<Node>();
		if (leftPage != null) {
			leftNodeIndex = nodes.size();
			Node[] leftNodes = parsePageNode(readerData, leftPage.getCurrPage());
			nodes.addAll(Arrays.asList(leftNodes));
		}
		if (rightPage != null) {
			rightNodeIndex = nodes.size();
			Node[] rightNodes = parsePageNode(readerData, rightPage.getCurrPage());
			for (Node node : rightNodes) {
				node.setRightPage(true);
				// The right page's width becomes each right node's xOffset, so Node.contains tests
				// it shifted across the spread.
				node.setXOffset(rightPage.getWidth());
				node.setYOffset(rightPage.getHeigh());
			}
			nodes.addAll(Arrays.asList(rightNodes));
		}
		// startNode points at the first node of the page actually requested.
		if (currentPage.isLeft()) {
			startNode = 0;
		} else {
			startNode = rightNodeIndex;
		}
		// Set when at least one node has voice and lacks the HIDE flag.
		hasNormalNode = false;
		for (Node node : nodes) {
			if (node.isNormalNode()) {
				hasNormalNode = true;
				break;
			}
		}
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getValuePage() {
		return valuePage;
	}

	public int getPageNum() {
		return pageNum;
	}

	public int getVoiceAddr() {
		return voiceAddr;
	}

	public int getVoiceLen() {
		return voiceLen;
	}
	
	public int getType() {
		return type;
	}
	
	public int getCurrPage() {
		return index;
	}

	public int getWordStartPage() {
		return wordStartPage;
	}

	/**
	 * Parsed at most once per opened file, because setBook clears it when the file changes.
	 */
	public DirectoryInfo getDirectoryInfo() {
		if (directoryInfo == null) {
			directoryInfo = new DirectoryInfo();
			parseBookDirectoryInfo(readerData, directoryInfo);
		}
		return directoryInfo;
	}
	
	public Page getLeftPage() {
		return leftPage;
	}
	
	public Page getRightPage() {
		return rightPage;
	}
	
	public byte[] getLeftPageImage() {
		byte[] imageData = null;
		if (leftPage != null) {
			imageData = readPageImage(readerData, leftPage.getCurrPage());
		}
		return imageData;
	}
	
	public byte[] getRightPageImage() {
		byte[] imageData = null;
		if (rightPage != null) {
			imageData = readPageImage(readerData, rightPage.getCurrPage());
		}
		return imageData;
	}
	
	public int[] getClassPages() {
		return classPages;
	}

	public int getLeftNodeIndex() {
		return leftNodeIndex;
	}

	public int getRightNodeIndex() {
		return rightNodeIndex;
	}
	
	public List<Node> getNodes() {
		return nodes;
	}
	
	public Page[] getPages() {
		return pages;
	}
	
	public boolean isHasNormalNode() {
		return hasNormalNode;
	}

	public int getStartNode() {
		return startNode;
	}

	public void setStartNode(int startNode) {
		this.startNode = startNode;
	}
	
	public int readFile(byte[] buffer, int offset, int length) {
		if (readerData != 0L) {
			return readFile(readerData, buffer, offset, length);
		} else {
			return -1;
		}
	}
	
	public byte[] readPageImage(int page) {
		byte[] data = null;
		if (readerData != 0L) {
			data = readPageImage(readerData, page);
		}
		return data;
	}
	
	public byte[] readBookImage() {
		byte[] data = null;
		if (readerData != 0L) {
			data = readBookImage(readerData);
		}
		return data;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// The native reader is released first, so afterwards neither this object nor the copy
		// holds one, and its read methods return -1 or null.
		if (readerData != 0L) {
			destory(readerData);
			readerData = 0L;
		}
		return super.clone();
	}
	
	/**
	 * With no spread loaded, or no node on it carrying English voice, the result is always true;
	 * otherwise the stored flag decides.
	 */
	public boolean isChineseMode() {
		if (nodes != null) {
			for (Node node : nodes) {
				if (node.getEnglishVoiceLen() > 0) {
					return isChineseMode;
				}
			}
			return true;
		} else {
			return true;
		}
		
	}

	public void setChineseMode(boolean isChineseMode) {
		this.isChineseMode = isChineseMode;
	}

	/**
	 * Each native call takes the handle from init; the library is loaded once by the static block
	 * below.
	 */
	private native long init(String filename);
	private native void destory(long readerData);
	private native int parseBookInfo(long readerData, Book book);
	private native int parseBookDirectoryInfo(long readerData, DirectoryInfo directoryInfo);
	private native Node[] parsePageNode(long readerData, int page);
	private native byte[] readPageImage(long readerData, int page);
	private native byte[] readBookImage(long readerData);
	private native int readFile(long reader, byte[] buffer, int offset, int length);
	public native static int decodeVoice(String filename);

	static {
		System.loadLibrary("Reader");
	}
}
