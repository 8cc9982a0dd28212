/*
 * Handles nodes flagged NODE_STYLE_AUTHOR. onCreate picks a node and sends it through the base
 * class's message queue to onNodeRequest, which reduces the node's Chinese text to a trailing
 * name. If AuthorInfo knows that name and a network is reported, the listener's author window
 * opens. Otherwise the node's content is shown, its Chinese voice plays and a five-second silence
 * follows; the silence is tagged with param 0, and its completion reaches onVoiceComplete, which
 * hides the content again.
 */
package com.selvafen.reader.module;

import android.content.Context;
import android.util.Log;

import com.selvafen.reader.R;
import com.selvafen.reader.data.AuthorInfo;
import com.selvafen.reader.data.Book;
import com.selvafen.reader.data.Node;

public class ReaderAuthor extends ReaderModel {

	public ReaderAuthor(Context context, Book book,
			OnReaderModelListener listener) {
		super(context, book, listener);
	}
	
	@Override
	protected void onCreate(Node node) {
		// With no node given, the first node in book order with flag NODE_STYLE_AUTHOR is used; if
		// there is none, the prompts play and the model exits with a null result.
		if (node == null) {
			Node findnode = null;
			for (int i=0; i<book.getNodes().size(); i++) {
				Node checknode = book.getNodes().get(i);
				int flag = checknode.getClassFlag();
				if ((flag & Node.NODE_STYLE_AUTHOR) != 0) {
					findnode = checknode;
					break;
				}
			}
			if (findnode != null) {
				nodeRequest(findnode);
			} else {
				// Queued audio is dropped first, so the two prompts play right away instead of
				// after whatever was already in the list.
				voiceClearAll();
				playPrompt(R.raw.noauthor);
				playPrompt(R.raw.study);
				exitCurrentModel();
			}
		} else {
			nodeRequest(node);
		}
	}

	@Override
	protected void onNodeRequest(Node node) {
		int classflag = node.getClassFlag();
		// Nodes without flag NODE_STYLE_AUTHOR go back to the listener through onModelResult(node).
		if ((classflag & Node.NODE_STYLE_AUTHOR) == 0) {
			exitCurrentModel(node);
		} else {
			String word = node.getChineseText();
			Log.e("reader", "old:" + word);
			// Each cut keeps only the text after the last space, then after the last ASCII or
			// full-width closing bracket, in that order; for example "[Tang]LiBai" has no space
			// and no ")" and becomes "LiBai" at the "]" step, while text with none of these marks
			// is kept whole.
			int index = word.lastIndexOf(" ");
			if (index != -1)
				word = word.substring(index+1);
			index = word.lastIndexOf(")");
			if (index != -1)
				word = word.substring(index+1);
			index = word.lastIndexOf("）");
			if (index != -1)
				word = word.substring(index+1);
			index = word.lastIndexOf("]");
			if (index != -1)
				word = word.substring(index+1);
			index = word.lastIndexOf("】");
			if (index != -1)
				word = word.substring(index+1);
			
			Log.e("reader", "new:" + word);
			boolean succ = false;
			AuthorInfo inst = AuthorInfo.instance();
			// A null AuthorInfo instance counts the same as a name it does not know.
			if (inst != null) {
				if (inst.getAuthorIndex(word) != -1)
					succ = true;
			}
			// The window is only opened when both the lookup and the network check pass; either
			// failing falls back to playing the node's own voice.
			if (succ && checkNetwork()) {
				showAuthorWindow(word);
			} else {
				showNodeContent(node, ReaderModel.CHINESE_MODE);
				voiceClearAll();
				playFile(node.getChineseVoiceAddr(), node.getChineseVoiceLen());
				// The param 0 is non-null, so this silence is registered with the model as its
				// completion listener; its completion triggers onVoiceComplete, which hides the
				// content shown above.
				playNull(5000, 0);
			}
		}
	}

	@Override
	protected void onVoiceComplete(int voiceParam) {
		// Any voice param hides the content, since param 0 is the only one this class queues.
		hideNodeContent();
	}
}
