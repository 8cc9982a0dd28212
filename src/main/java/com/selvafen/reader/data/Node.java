/*
 * Holds one clickable region parsed from a book page: its rectangle, style bit flags, English and
 * Chinese text, and a voice address and length for each language. Book.setCurrPage marks the nodes
 * of a spread's right page and sets their offsets. contains then hit-tests a touch point against
 * the shifted rectangle, and isNormalNode decides whether the node has playable, visible voice.
 */
package com.selvafen.reader.data;

public class Node {
	// 节点属性
	public static final int NODE_STYLE_STUDY = 		0x00000001;
	public static final int NODE_STYLE_CHOICE = 	0x00000002;
	public static final int NODE_STYLE_WRITE = 		0x00000004;
	public static final int NODE_STYLE_YESNO = 		0x00000010;
	public static final int NODE_STYLE_HIDE =		0x00000200;
	public static final int NODE_STYLE_SONG = 		0x00000400;
	public static final int NODE_STYLE_LESSON =		0x00000800;		// 课目录
	public static final int NODE_STYLE_LISTEN =		0x00001000;
	public static final int NODE_STYLE_EXERCISE =	0x00002000;
	public static final int NODE_STYLE_PAGE = 		0x00004000;		// 页码
	public static final int NODE_STYLE_SPELLREAD=	0x00008000;     // 拼读表
	public static final int NODE_STYLE_NEWWORD =	0x00020000;		// 生字
	public static final int NODE_STYLE_WRITERED =	0x00040000;
	public static final int NODE_STYLE_AUTHOR = 	0x00080000;
	public static final int NODE_STYLE_FANGWEN =	0x00200000;
	public static final int NODE_STYLE_KEKELIAN = 	0x00400000;
	
	private int answer;			// 相应节点
	private int nodeID;
	private int parentNodeID;
	private int left;
	private int top;
	private int right;
	private int bottom;
	private int classFlag;
	private String englishText;
	private String chineseText;
	private int englishVoiceAddr;
	private int englishVoiceLen;
	private int chineseVoiceAddr;
	private int chineseVoiceLen;
	private boolean rightPage;
	private int xOffset;
	private int yOffset;
	
	public int getLeft() {
		return left;
	}
	public int getTop() {
		return top;
	}
	public int getRight() {
		return right;
	}
	public int getBottom() {
		return bottom;
	}
	public int getNodeID() {
		return nodeID;
	}
	public int getParentNodeID() {
		return parentNodeID;
	}
	public int getAnswer() {
		return answer;
	}
	public int getClassFlag() {
		return classFlag;
	}
	public String getEnglishText() {
		return englishText;
	}
	public String getChineseText() {
		return chineseText;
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
	public int getChineseVoiceLen() {
		return chineseVoiceLen;
	}
	public boolean isRightPage() {
		return rightPage;
	}
	public void setRightPage(boolean rightPage) {
		this.rightPage = rightPage;
	}
	public int getXOffset() {
		return xOffset;
	}
	public void setXOffset(int xOffset) {
		this.xOffset = xOffset;
	}
	public int getYOffset() {
		return yOffset;
	}
	public void setYOffset(int yOffset) {
		this.yOffset = yOffset;
	}
	/**
	 * Needs voice in either language and no HIDE bit; classFlag 0x201 with chineseVoiceLen 100
	 * gives false because 0x200 is set.
	 */
	public boolean isNormalNode() {
		return (((englishVoiceLen != 0) || (chineseVoiceLen != 0))
				&& ((classFlag & NODE_STYLE_HIDE) == 0));
	}
	
	/**
	 * Only x is shifted by xOffset, while y is compared unshifted; left 10, right 50 and xOffset
	 * 400 match x from 410 to 450.
	 */
	public boolean contains(int x, int y) {
		if ((left + xOffset <= x) && (right + xOffset >= x) && (top <= y) && (bottom >= y))
			return true;
		else
			return false;
	}
	
	/**
	 * Width and height come from the raw coordinates, so the offsets do not change them.
	 */
	public int getWidth() {
		return right - left;
	}
	
	public int getHeight() {
		return bottom - top;
	}
}
