/*
 * Connects an Activity's page views to a book of positioned nodes and a swappable reader model.
 * setBook, setPage and setDirectory load the left and right page bitmaps into PagesLayout and then
 * switch to teach mode, which selects the first playable node from the book's start node. D-pad
 * keys and taps move the current index (currNode) among nodes, switch a teach model to study mode
 * first, and pass a chosen node to the model's nodeRequest. The model calls back through
 * OnReaderModelListener to open node content, author and new-word windows and to show evaluation
 * progress or results, and onModelResult builds the next model from the finished node's class
 * flags. Most public methods use book and model directly, so setBook must run before them.
 */
package com.selvafen.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvafen.reader.data.Book;
import com.selvafen.reader.data.Node;
import com.selvafen.reader.evaluate.Evaluate;
import com.selvafen.reader.evaluate.result.ReadSentenceResult;
import com.selvafen.reader.module.ReaderAuthor;
import com.selvafen.reader.module.ReaderModel;
import com.selvafen.reader.module.ReaderNewWord;
import com.selvafen.reader.module.ReaderSelect;
import com.selvafen.reader.module.ReaderStudy;
import com.selvafen.reader.module.ReaderTeach;
import com.selvafen.reader.module.ReaderTutor;
import com.selvafen.reader.popwindow.AuthorWindow;
import com.selvafen.reader.popwindow.NewWordWindow;
import com.selvafen.reader.popwindow.NodeContentWindow;
import com.selvafen.reader.view.EvaluateResultView;
import com.selvafen.reader.view.PagesLayout;

import java.util.List;

public class ReaderWrapper implements ReaderModel.OnReaderModelListener, PagesLayout.IOnReaderTeachListener {
	/**
	 * 问题导读模式.
	 * */
	public static final int READER_MODE_QUESTION = 202;
	/***
	 * 选择模式.
	 */
	public static final int READER_MODE_SELECT = 203;
	/**
	 * 导读模式.
	 */
	public static final int READER_MODE_TEACH = 204;
	/**
	 * 导学模式.
	 * */
	public static final int READER_MODE_STUDY = 201;
	/**
	 * Selected by setReaderModel to build a ReaderTutor model.
	 */
	public static final int READER_MODE_TUTOR = 205;
	public static final int READER_MODE_PAGEID = 206;
	public static final int READER_MODE_CHOICE = 207;
	/**
	 *书写模式.
	 * */
	public static final int READER_MODE_WRITE = 208;
	/**
	 *是非模式.
	 * */
	public static final int READER_MODE_YESNO = 209;
	/**
	 * 生词本模式
	 */
	public static final int READER_MODE_NEWWORD = 210;
	/**
	 * 选择书号
	 */
	public static final int READER_MODE_SELBOOK = 211;
	/**
	 * 读词
	 */
	public static final int READER_MODE_READWORD = 212;
	/**
	 * 作者界面
	 */
	public static final int READER_MODE_AUTHOR = 213;
	
	private Book book = null;
	private ReaderModel model = null;
	/**
	 * Index into book.getNodes() of the selected node, or -1 for none; callers set it one below
	 * where nextNode should start its scan.
	 */
	private int currNode = -1;
	private Context context;
	private View contentView;
	private PagesLayout pagesLayout;
	private View evaluateView;
	private View backgroundView;
	private TextView textView;
	private ImageView imageView;
	private EvaluateResultView resultView;
	private NodeContentWindow nodeContentWindow;
	private AuthorWindow authorWindow;
	private Evaluate evaluate;
	private NewWordWindow newWordWindow;
	
	/**
	 * Looks up every view by id, so the Activity's content layout must already be set; registering
	 * as the PagesLayout listener routes touches to onReaderTeach.
	 */
	public ReaderWrapper(Activity activity) {
		this.context = activity;
		this.contentView = activity.findViewById(R.id.content);
		this.pagesLayout = activity.findViewById(R.id.pagesLayout);
		this.pagesLayout.setOnReaderTeachListener(this);
		this.evaluateView = activity.findViewById(R.id.evaluate);
		this.backgroundView = activity.findViewById(R.id.background);
		this.textView = activity.findViewById(R.id.textView);
		this.imageView = activity.findViewById(R.id.imageView);
		this.resultView = activity.findViewById(R.id.evaluateResult);
		this.nodeContentWindow = new NodeContentWindow(activity);
		this.authorWindow = new AuthorWindow(activity);
		this.evaluate = new Evaluate(this.context);
		this.newWordWindow = new NewWordWindow(activity);
	}
	/**
	 * 设置书目，并跳转到页面.
	 * */
	public void setBook(String path, int pageIndex) {
		// Start node 0 makes teach mode set currNode to -1, so its first scan begins at index 0.
		this.book = new Book(path);
		this.book.setCurrPage(pageIndex);
		this.book.setStartNode(0);
		this.pagesLayout.setPageBitmap(this.book.getLeftPageImage(), this.book.getRightPageImage());
		this.setReaderModel(ReaderWrapper.READER_MODE_TEACH);
	}
	/**
	 * 获取书目.
	 * */
	public Book getBook() {
		return this.book;
	}
	/**
	 * 跳转页面.
	 * */
	public void setDirectory(int pageIndex) {
		// Unlike setPage, this keeps the book's current start node, so teach mode resumes its scan
		// from there.
		this.book.setCurrPage(pageIndex);
		this.book.setChineseMode(false);
		this.pagesLayout.setPageBitmap(this.book.getLeftPageImage(), this.book.getRightPageImage());
		this.setReaderModel(ReaderWrapper.READER_MODE_TEACH);
	}
	public void setPage(int pageIndex) {
		this.book.setCurrPage(pageIndex);
		this.book.setStartNode(0);
		this.book.setChineseMode(false);
		this.pagesLayout.setPageBitmap(this.book.getLeftPageImage(), this.book.getRightPageImage());
		this.setReaderModel(ReaderWrapper.READER_MODE_TEACH);
	}
	public void resume() {
		this.setReaderModel(ReaderWrapper.READER_MODE_TEACH);
	}
	/**
	 * Same steps as pause, plus cancelling an evaluation in progress.
	 */
	public void popupwindow() {
		this.model.voiceClearAll();
		this.model.stopTimer();
		this.model.cancelEvaluation();
		this.nodeContentWindow.hide();
		this.hideEvaluate();
	}
	public void pause() {
		this.model.voiceClearAll();
		this.model.stopTimer();
		this.nodeContentWindow.hide();
		this.hideEvaluate();
	}
	public void destroy() {
		if(this.book != null) {
			this.book.release();
			this.book = null;
		}
	}
	/**
	 * Steps by two because each spread shows a left and a right page image; from page 4 this loads
	 * page 6.
	 */
	public void nextPage() {
		int pageIndex = this.book.getCurrPage();
		this.setPage(pageIndex+2);
	}
	public void prevPage() {
		int pageIndex = this.book.getCurrPage();
		this.setPage(pageIndex-2);
	}
	public boolean enable() {
		return this.book.isHasNormalNode();
	}
	/**
	 * Scans forward from currNode+1 for a node that has English or Chinese voice and lacks
	 * NODE_STYLE_HIDE, wrapping at the end. The loop exits only by finding such a node, so it
	 * relies on isHasNormalNode meaning at least one node qualifies.
	 */
	private boolean nextNode() {
		boolean ret = false;
		if(this.book.isHasNormalNode()) {
			List<Node> nodeList = this.book.getNodes();
			for(int i = (this.currNode+1); true; i++) {
				// With 5 nodes and currNode 4, i starts at 5 and wraps here to 0; with currNode -1
				// it starts at 0.
				if(i == nodeList.size()) {
					i = 0;
				}
				Node node = nodeList.get(i);
				if(node.getEnglishVoiceLen() == 0 && node.getChineseVoiceLen() == 0) {
					continue;
				}
				int classFlag = node.getClassFlag();
				// skip nodes flagged as unused
				if((classFlag & Node.NODE_STYLE_HIDE) != 0) {
					continue;
				}
				this.currNode = i;
				this.showCurrentNode(node);
				ret = true;
				break;
			}
		}
		return ret;
	}
	/**
	 * Among playable nodes earlier in the list, picks one whose offset top lies at least 20 units
	 * above the current node's top and whose bottom-centre is nearest to the current top-centre.
	 * When none qualifies, it falls back to list order through prevNode.
	 */
	private boolean upNode() {
		boolean ret = false;
		if(this.book.isHasNormalNode()) {
			int found = -1;
			int dist = Integer.MAX_VALUE;
			List<Node> nodeList = this.book.getNodes();
			Node currNode = nodeList.get(this.currNode);
			// Current top 300 with yOffset 0 gives limitY 280, so a node with top 290 on the same
			// line is not treated as above.
			int limitY = currNode.getTop() - 20 + currNode.getYOffset();
			for(int i = 0; i < this.currNode; i++) {
				Node node = nodeList.get(i);
				if(node.getEnglishVoiceLen() == 0 && node.getChineseVoiceLen() == 0) {
					continue;
				}
				int classFlag = node.getClassFlag();
				if((classFlag & Node.NODE_STYLE_HIDE) != 0) {
					continue;
				}
				if((node.getTop() + node.getYOffset()) <= limitY) {
					int d = this.distance_updown(node, currNode);
					if(dist > d) {
						found = i;
						dist = d;
					}
				}
			}
			if(found != -1) {
				this.currNode = found;
				Node node = this.book.getNodes().get(this.currNode);
				this.showCurrentNode(node);
			}
			else {
				// Setting currNode to the list size makes prevNode begin at size-1, the last node.
				this.currNode = nodeList.size();
				this.prevNode();
			}
			ret = true;
		}
		return ret;
	}
	/**
	 * Mirror of upNode: looks for a playable node whose offset top is at least 20 units below the
	 * current top, nearest from the current bottom-centre to its top-centre, and falls back to
	 * nextNode from index 0.
	 */
	private boolean downNode() {
		boolean ret = false;
		if(this.book.isHasNormalNode()) {
			int found = -1;
			int dist = Integer.MAX_VALUE;
			List<Node> nodeList = this.book.getNodes();
			Node currNode = nodeList.get(this.currNode);
			int limitY = currNode.getTop() + 20 + currNode.getYOffset();
			// Starting at currNode itself selects nothing extra, since its own top can never reach
			// limitY, which is 20 below it.
			for(int i = this.currNode; i < nodeList.size(); i++) {
				Node node = nodeList.get(i);
				if(node.getEnglishVoiceLen() == 0 && node.getChineseVoiceLen() == 0) {
					continue;
				}
				int classFlag = node.getClassFlag();
				if((classFlag & Node.NODE_STYLE_HIDE) != 0) {
					continue;
				}
				if((node.getTop() + node.getYOffset()) >= limitY) {
					int d = this.distance_updown(currNode, node);
					if(dist > d) {
						found = i;
						dist = d;
					}
				}
			}
			if(found != -1) {
				this.currNode = found;
				Node node = this.book.getNodes().get(this.currNode);
				this.showCurrentNode(node);
			}
			else {
				// -1 makes nextNode start its scan at index 0.
				this.currNode = -1;
				this.nextNode();
			}
			ret = true;
		}
		return ret;
	}
	/**
	 * Mirror of nextNode, scanning backward and wrapping from index 0 to the last node, with the
	 * same requirement that some node qualifies.
	 */
	private boolean prevNode() {
		boolean ret = false;
		if(this.book.isHasNormalNode()) {
			List<Node> nodeList = this.book.getNodes();
			for(int i = (this.currNode-1); true; i--) {
				if(i < 0) {
					i = nodeList.size() - 1;
				}
				Node node = nodeList.get(i);
				if(node.getEnglishVoiceLen() == 0 && node.getChineseVoiceLen() == 0) {
					continue;
				}
				int classFlag = node.getClassFlag();
				if((classFlag & Node.NODE_STYLE_HIDE) != 0) {
					continue;
				}
				this.currNode = i;
				this.showCurrentNode(node);
				ret = true;
				break;
			}
		}
		return ret;
	}
	/**
	 * Squared Euclidean distance; (0,0) and (3,4) give 25.
	 */
	private int distance(Point p1, Point p2) {
		return (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y);
	}
	/**
	 * Squared distance from n1's bottom-centre to n2's top-centre. Horizontal centres ignore
	 * xOffset. Example: n1 left 0, width 100, bottom 50; n2 left 60, width 40, top 80; offsets 0
	 * give x = 50-80 = -30, y = -30, result 1800.
	 */
	private int distance_updown(Node n1, Node n2) {
		int x = (n1.getLeft() + n1.getWidth()/2) - (n2.getLeft() + n2.getWidth()/2);
		int y = (n1.getBottom() + n1.getYOffset()) - (n2.getTop() + n2.getYOffset());
		return (x * x + y * y);
	}
	/**
	 * Squared distance from n1's offset right edge to n2's offset left edge, measured between
	 * vertical centres that ignore yOffset.
	 */
	private int distance_leftright(Node n1, Node n2) {
		int x = (n1.getRight() + n1.getXOffset()) - (n2.getLeft() + n2.getXOffset());
		int y = (n1.getTop() + n1.getHeight()/2) - (n2.getTop() + n2.getHeight()/2);
		return (x * x + y * y);
	}
	/**
	 * Only nodes earlier in the list whose offset right edge is at or left of the current left
	 * edge are candidates; the nearest by distance_leftright wins. Returns true even when none is
	 * found and the selection stays put.
	 */
	private boolean leftNode() {
		boolean ret = false;
		if(this.book.isHasNormalNode()) {
			int found = -1;
			int dist = Integer.MAX_VALUE;
			List<Node> nodeList = this.book.getNodes();
			Node currNode = nodeList.get(this.currNode);
			for(int i = 0; i < this.currNode; i++) {
				Node node = nodeList.get(i);
				if(node.getEnglishVoiceLen() == 0 && node.getChineseVoiceLen() == 0) {
					continue;
				}
				int classFlag = node.getClassFlag();
				if((classFlag & Node.NODE_STYLE_HIDE) != 0) {
					continue;
				}
				if((node.getRight() + node.getXOffset()) <= (currNode.getLeft() + currNode.getXOffset())) {
					int d = this.distance_leftright(node, currNode);
					if(dist > d) {
						found = i;
						dist = d;
					}
				}
			}
			if(found != -1) {
				this.currNode = found;
				Node node = this.book.getNodes().get(this.currNode);
				this.showCurrentNode(node);
			}
			ret = true;
		}
		return ret;
	}
	/**
	 * Only nodes later in the list whose offset left edge is at or right of the current right edge
	 * are candidates. Returns true only when a node is found.
	 */
	private boolean rightNode() {
		boolean ret = false;
		if(this.book.isHasNormalNode()) {
			int found = -1;
			int dist = Integer.MAX_VALUE;
			List<Node> nodeList = this.book.getNodes();
			Node currNode = nodeList.get(this.currNode);
			for(int i = this.currNode + 1; i < nodeList.size(); i++) {
				Node node = nodeList.get(i);
				if(node.getEnglishVoiceLen() == 0 && node.getChineseVoiceLen() == 0) {
					continue;
				}
				int classFlag = node.getClassFlag();
				if((classFlag & Node.NODE_STYLE_HIDE) != 0) {
					continue;
				}
				if((node.getLeft() + node.getXOffset()) >= (currNode.getRight() + currNode.getXOffset())) {
					int d = this.distance_leftright(currNode, node);
					if(dist > d) {
						found = i;
						dist = d;
					}
				}
			}
			if(found != -1) {
				this.currNode = found;
				Node node = this.book.getNodes().get(this.currNode);
				this.showCurrentNode(node);
				ret = true;
			}
		}
		return ret;
	}
	public void repeat() {
		if(this.model != null) {
			this.model.repeat();
		}
	}
	private void showCurrentNode(Node node) {
		this.pagesLayout.showNode(node);
	}
	/**
	 * currNode must be a valid index here.
	 */
	public void showNode() {
		Node node = this.book.getNodes().get(this.currNode);
		this.pagesLayout.showNode(node);
	}
	public void hideNode() {
		this.pagesLayout.hideNode();
	}
	
	
	/**
	 * Every key first hides the content window and evaluation panel and cancels evaluation. A
	 * teach model is switched to study mode, which stops the automatic sequence. English books
	 * move up and down in list order, while other books move spatially. Returns false for keys
	 * other than the D-pad and Enter, and for a right press that finds no node.
	 */
	public boolean dispatchKeyEvent(int keyCode) {
		this.nodeContentWindow.hide();
		this.hideEvaluate();
		this.model.cancelEvaluation();
		if(this.model instanceof ReaderTeach) {
			this.setReaderModel(ReaderWrapper.READER_MODE_STUDY);
		}
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			if(this.book.getType() == Book.BOOK_TYPE_ENGLISH) {
				result = this.prevNode();
			}
			else {
				result = this.upNode();
			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if(this.book.getType() == Book.BOOK_TYPE_ENGLISH) {
				result = this.nextNode();
			}
			else {
				result = this.downNode();
			}
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			result = this.leftNode();
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			result = this.rightNode();
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// currNode may be -1 or past the end, so the node is sent to the model only when the
			// index is in range.
			if(this.currNode >= 0 && this.currNode < this.book.getNodes().size()) {
				Node node = this.book.getNodes().get(this.currNode);
				this.model.nodeRequest(node);
			}
			break;
		default:
			result = false;
		}
		return result;
	}
	/**
	 * Evaluation always runs under a study model. After a switch, which called playPrompt, voices
	 * are cleared again before evaluating the node at currNode.
	 */
	public void startEvaluate() {
		if(!(this.model instanceof ReaderStudy)) {
			this.setReaderModel(ReaderWrapper.READER_MODE_STUDY);
			this.model.voiceClearAll();
		}
		Node node = this.book.getNodes().get(this.currNode);
		this.model.startEvaluation(node);
	}
	public void stopEvaluate() {
		this.model.stopEvaluation();
	}
	@Override
	public void onModelResult(Node nodeInfo) {
		this.nodeContentWindow.hide();
		this.model.destroy();
		int classFlag = 0;
		if(nodeInfo != null) {
			classFlag = nodeInfo.getClassFlag();
		}
		int readerMode = ReaderWrapper.READER_MODE_STUDY;
		if((classFlag & Node.NODE_STYLE_AUTHOR) != 0) {
			readerMode = ReaderWrapper.READER_MODE_AUTHOR;
		}
		else if((classFlag & Node.NODE_STYLE_NEWWORD) != 0) {
			readerMode = ReaderWrapper.READER_MODE_NEWWORD;
		}
		switch (readerMode) {
		case READER_MODE_STUDY:
			this.model = new ReaderStudy(this.context, this.book, this, this.evaluate);
			break;
		case READER_MODE_AUTHOR:
			this.model = new ReaderAuthor(this.context, this.book,  this);
			break;
		case READER_MODE_NEWWORD:
			this.model = new ReaderNewWord(this.context, this.book, this);
			break;
		default:
			break;
		}
		this.model.create(nodeInfo);
	}
	public void setReaderModel(int readerMode) {
		this.nodeContentWindow.hide();
		if(this.model != null) {
			this.model.destroy();
		}
		switch (readerMode) {
		case READER_MODE_QUESTION:
			break;
		case READER_MODE_SELECT:
			this.model = new ReaderSelect(this.context, this.book, this);
			break;
		case READER_MODE_TEACH:
			// Start node 3 gives currNode 2, so nextNode scans from 3. The node is selected before
			// the ReaderTeach model is constructed.
			this.currNode = this.book.getStartNode() - 1;
			this.nextNode();
			this.model = new ReaderTeach(this.context, this.book, this);
			break;
		case READER_MODE_STUDY:
			this.model = new ReaderStudy(this.context, this.book, this, this.evaluate);
			// Clearing queued voices before playing the study prompt keeps earlier audio from
			// overlapping it.
			this.model.voiceClearAll();
			this.model.playPrompt(R.raw.study);
			break;
		case READER_MODE_PAGEID:
			break;
		case READER_MODE_TUTOR:
			this.model = new ReaderTutor(this.context, this.book, this);
			break;
		case READER_MODE_CHOICE:
			break;
		case READER_MODE_WRITE:
			break;
		case READER_MODE_YESNO:
			break;
		case READER_MODE_AUTHOR:
			model = new ReaderAuthor(this.context, this.book,  this);
			break;
		}
		// create is called on whatever model the field holds after the switch.
		this.model.create();
	}
	@Override
	public void showNodeContent(Node node, int teachStyle) {
		this.nodeContentWindow.show(this.contentView, this.pagesLayout.getNodeRect(node), node, teachStyle);
	}
	@Override
	public void hideNodeContent() {
		this.nodeContentWindow.hide();
	}
	/**
	 * Matches by reference, not by equals, and returns -1 when the node is not in the book's list.
	 */
	private int getCurrentNode(Node node) {
		int currnode = -1;
		List<Node> nodeList = this.book.getNodes();
		for(int i = 0; i < nodeList.size(); i++) {
			if(node == nodeList.get(i)) {
				currnode = i;
				break;
			}
		}
		return currnode;
	}
	@Override
	public void onNodeChanged(Node node) {
		// Keeps currNode in step with a node the model moved to on its own, so key navigation
		// continues from it.
		this.currNode = this.getCurrentNode(node);
		this.showCurrentNode(node);
	}
	@Override
	public void hideEvaluate() {
		this.evaluateView.setVisibility(View.GONE);
	}
	@Override
	public void showAuthorWindow(String author) {
		this.authorWindow.show(this.backgroundView, author);
	}
	@Override
	public void showNewWordWindow(Node node) {
		this.newWordWindow.show(this.backgroundView, this.book, node);
	}
	@Override
	public void showEvaluating(String content) {
		this.textView.setText(content);
		this.resultView.setVisibility(View.GONE);
		this.textView.setVisibility(View.VISIBLE);
		this.imageView.setVisibility(View.VISIBLE);
		this.evaluateView.setVisibility(View.VISIBLE);
        AnimationDrawable anim = (AnimationDrawable) imageView.getDrawable();
        anim.start();
	}
	@Override
	public void showEvaluatedResult(ReadSentenceResult result) {
		this.resultView.setResult(result);
		
		this.resultView.setVisibility(View.VISIBLE);
		this.textView.setVisibility(View.GONE);
		this.imageView.setVisibility(View.GONE);
		this.evaluateView.setVisibility(View.VISIBLE);
	}
	@Override
	public void showEvaluatedResult(int score) {
		this.resultView.setResult(score);
		
		this.resultView.setVisibility(View.VISIBLE);
		this.textView.setVisibility(View.GONE);
		this.imageView.setVisibility(View.GONE);
		this.evaluateView.setVisibility(View.VISIBLE);
	}
	@Override
	public void showEvaluatedError(String errMsg) {
		this.textView.setText(errMsg);
		this.resultView.setVisibility(View.GONE);
		this.textView.setVisibility(View.VISIBLE);
		this.imageView.setVisibility(View.GONE);
		this.evaluateView.setVisibility(View.VISIBLE);
	}
	@Override
	public void onReaderTeach(int x, int y) {
		List<Node> nodes = this.book.getNodes();
		for(int i = 0; i < nodes.size(); i++) {
			if(nodes.get(i).contains(x, y)) {
				if(this.model instanceof ReaderTeach) {
					this.setReaderModel(ReaderWrapper.READER_MODE_STUDY);
				}
				this.currNode = i;
				this.showCurrentNode(nodes.get(i));
				this.model.nodeRequest(nodes.get(i));
				break;
			}
		}
	}
}
