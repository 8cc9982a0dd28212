/*
 * Handles nodes flagged NODE_STYLE_NEWWORD. A one-character word with a network reported opens the
 * listener's new-word window. Otherwise the node's Chinese voice plays, its content shows, and a
 * five-second tagged silence ends in onVoiceComplete, which hides the content.
 */
package com.selvafen.reader.module;

import android.content.Context;

import com.selvafen.reader.data.Book;
import com.selvafen.reader.data.Node;

public class ReaderNewWord extends ReaderModel {
	private static final int READER_VOICE_PARAM1 = 0x00001000;
	
	public ReaderNewWord(Context context, Book book, OnReaderModelListener listener) {
		super(context, book, listener);
	}
	
	@Override
	protected void onNodeRequest(Node node) {
		// Only nodes with flag NODE_STYLE_NEWWORD are handled here; others go back to the listener.
		int classflag = node.getClassFlag();
		if ((classflag & Node.NODE_STYLE_NEWWORD) == 0) {
			exitCurrentModel(node);
		} else {
			String word = node.getChineseText().trim();
			// The length is taken after trim, so a single character with spaces around it still
			// counts as one.
			if (word.length() == 1 && checkNetwork()) {
				showNewWordWindow(node);
			} else {
				voiceClearAll();
				playFile(node.getChineseVoiceAddr(), node.getChineseVoiceLen());
				showNodeContent(node, ReaderModel.CHINESE_MODE);
				playNull(5000, READER_VOICE_PARAM1);
			}
		}
	}

	@Override
	protected void onVoiceComplete(int voiceParam) {
		hideNodeContent();
	}
}
