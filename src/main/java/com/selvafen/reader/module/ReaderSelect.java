/*
 * Runs a listening quiz of up to five questions drawn at random from nodes that have a flag in
 * 0x9000 and are not a label such as "a" to "f". Each question plays a node's voice, alternating
 * English and Chinese, and the learner's next node request is taken as the answer; it is correct
 * when its English voice address matches the question's. Steps are chained through tagged silences
 * and timers: a silence with a voice param leads to onVoiceComplete, which starts a timer or moves
 * on, and each timer param leads to onTimer. mStyle bit 0x01 marks "waiting for an answer" and bit
 * 0x02 marks "ask in Chinese next". pAnswer marks which nodes have already been drawn.
 */
package com.selvafen.reader.module;

import android.content.Context;

import com.selvafen.reader.R;
import com.selvafen.reader.data.Book;
import com.selvafen.reader.data.Node;

import java.util.Arrays;

public class ReaderSelect extends ReaderModel {
	private static final int READER_SELECT_NUM = 5;
	/**
	 * One byte per book node; 1 means the node has been drawn this quiz, so no node is asked
	 * twice.
	 */
	private byte[] pAnswer = null;
	private int mNodeCount = 0;
	private int mStyle = 0;
	private int mCurrentTimes = 0;
	private int mTotal = 0;
	/**
	 * English voice address of the current question, used as its identity when the answer is
	 * checked.
	 */
	private int mVoiceAddr = 0;
	/**
	 * The clip actually played for the question, English or Chinese; it is replayed after a wrong
	 * first try and after the first timeout.
	 */
	private int mPlayVoiceAddr = 0;
	private int mPlayVoiceLen = 0;
	private int mCorrectNum = 0;
	
	/**
	 * Voice params and timer params share the same values, but they arrive through different
	 * hooks, so they do not clash.
	 */
	private static final int READER_VOICE_PARAM1 = 0x00001000;
	private static final int READER_VOICE_PARAM2 = 0x00001001;
	private static final int READER_VOICE_PARAM3 = 0x00001002;
	private static final int READER_VOICE_PARAM4 = 0x00001003;
	private static final int READER_VOICE_PARAM5 = 0x00001004;
	private static final int READER_VOICE_PARAM6 = 0x00001005;
	
	private static final int READER_TIMER_PARAM1 = 0x00001000;
	private static final int READER_TIMER_PARAM2 = 0x00001001;
	private static final int READER_TIMER_PARAM3 = 0x00001002;

	public ReaderSelect(Context context, Book book, OnReaderModelListener listener) {
		super(context, book, listener);
	}
	
	private void setAnswerMode() {
		mStyle |= 0x01;
	}
	private void clrAnswerMode() {
		mStyle &= ~0x01;
	}
	private boolean isAnswerMode() {
		return ((mStyle & 0x01) == 0x01) ? true : false;
	}

	private void setChineseMode() {
		mStyle |= 0x02;
	}
	private void clrChineseMode() {
		mStyle &= ~0x02;
	}
	private boolean isChineseMode() {
		return ((mStyle & 0x02) == 0x02) ? true : false;
	}

	@Override
	protected void onCreate(Node node) {
		mNodeCount = book.getNodes().size();
		pAnswer = new byte[mNodeCount];
		voiceClearAll();
		// This draw only tests whether any question exists; it marks nodes in pAnswer, so the fill
		// below clears those marks before the quiz starts.
		int index = getNextSelectNode(0x9000, pAnswer);
		if (index != -1) {
			Arrays.fill(pAnswer, (byte)0);
			playPrompt(R.raw.exercise_start);
			// When the start prompt ends, the PARAM2 silence calls nextNodeRequest, which draws
			// the first question.
			playNull(READER_VOICE_PARAM2);
		} else {
			playPrompt(R.raw.exercise_no);
			exitCurrentModel();
		}
		super.onCreate(node);
	}

	@Override
	protected void onNodeRequest(Node node) {
		// Any node request cancels a pending wait, so an answer given during a timeout period
		// stops the replay chain.
		stopTimer();
		if (!isAnswerMode()) {
			int style = node.getClassFlag();
			// Outside answer mode, a node that is not a quiz question makes the model draw its own
			// question instead.
			if ((style & 0x9000) == 0) {
				nextNodeRequest();
			} else if (!isCorrectText(node)) {
				nextNodeRequest();
			} else {
				mVoiceAddr = node.getEnglishVoiceAddr();
				mCurrentTimes = 0;
				mTotal++;
				setAnswerMode();
				if (!isChineseMode()) {
					mPlayVoiceAddr = node.getEnglishVoiceAddr();
					mPlayVoiceLen = node.getEnglishVoiceLen();
				} else {
					mPlayVoiceAddr = node.getChineseVoiceAddr();
					mPlayVoiceLen = node.getChineseVoiceLen();
				}
				voiceClearAll();
				// mTotal was already incremented, so the first question plays the "question"
				// prompt and later ones play "du".
				if (mTotal > 1) {
					playPrompt(R.raw.du);
				} else {
					playPrompt(R.raw.question);
				}
				playFile(mPlayVoiceAddr, mPlayVoiceLen);
				if ((style & Node.NODE_STYLE_SPELLREAD) != 0) {
					playPrompt(R.raw.whereisword);
				} else if (isChineseMode()) {
					playPrompt(R.raw.howtosayenglish);
				} else {
					playPrompt(R.raw.whereisit);
				}
				// The language flips after the prompt choice above, so questions alternate
				// English, Chinese, English, and so on.
				if (!isChineseMode()) {
					setChineseMode();
				} else {
					clrChineseMode();
				}
				playNull(READER_VOICE_PARAM1);
			}
		} else {
			mCurrentTimes++;
			voiceClearAll();
			// The answer is matched by English voice address alone, so the learner's node must
			// share the question's English clip.
			if (node.getEnglishVoiceAddr() == mVoiceAddr) {
				mCorrectNum++;
				clrAnswerMode();
				playPrompt(R.raw.right);
				playNull(READER_VOICE_PARAM2);
			} else {
				// First wrong try: the touched node's voice plays, then two error prompts, then
				// the question again before another wait. Second wrong try: the node's voice plays
				// with a shorter prompt.
				if (mCurrentTimes == 1) {
					if (node.getEnglishVoiceAddr() != 0) {
						playFile(node.getEnglishVoiceAddr(), node.getEnglishVoiceLen());
					} else if (node.getChineseVoiceAddr() != 0) {
						playFile(node.getChineseVoiceAddr(), node.getChineseVoiceLen());
					}
					playPrompt(R.raw.dotwrong);
					playPrompt(R.raw.answererr);
					playFile(mPlayVoiceAddr, mPlayVoiceLen);
					playNull(READER_VOICE_PARAM1);
				} else if (mCurrentTimes == 2) {
					if (node.getEnglishVoiceAddr() != 0) {
						playFile(node.getEnglishVoiceAddr(), node.getEnglishVoiceLen());
					} else if (node.getChineseVoiceAddr() != 0) {
						playFile(node.getChineseVoiceAddr(), node.getChineseVoiceLen());
					}
					playPrompt(R.raw.wrong2);
					playNull(READER_VOICE_PARAM1);					
				} else {
					// From the third wrong try the question is closed without a point, and the
					// PARAM2 silence moves on to the next draw.
					clrAnswerMode();
					if (node.getEnglishVoiceAddr() != 0) {
						playFile(node.getEnglishVoiceAddr(), node.getEnglishVoiceLen());
					} else if (node.getChineseVoiceAddr() != 0) {
						playFile(node.getChineseVoiceAddr(), node.getChineseVoiceLen());
					}
					if (mCurrentTimes < 5) {
						playPrompt(R.raw.wrong3);
					} else {
						playPrompt(R.raw.classwrong);
					}
					playNull(READER_VOICE_PARAM2);
				}
			}
		}
	}

	@Override
	protected void onNextNodeRequest(Node node) {
		// After five questions the quiz ends even if unused nodes remain; otherwise it ends when
		// no question is left to draw.
		if (mTotal >= READER_SELECT_NUM) {
			exitCurrentModel();
			// exitCurrentModel runs first, so the result prompts are queued after the listener has
			// been told the model ended.
			evaluation();
		} else {
			int index = getNextSelectNode(0x9000, pAnswer);
			if (index != -1) {
				nodeRequest(book.getNodes().get(index));
			} else {
				exitCurrentModel();
				evaluation();
			}
		}
	}

	@Override
	protected void onVoiceComplete(int voiceParam) {
		switch (voiceParam) {
		case READER_VOICE_PARAM1:
			// PARAM1 follows each question or retry: after 15 s of no answer, TIMER1 replays the
			// question and queues PARAM4, which waits 15 s more for TIMER2.
			startTimer(15, READER_TIMER_PARAM1);
			break;
			
		case READER_VOICE_PARAM2:
			nextNodeRequest();
			break;
			
		case READER_VOICE_PARAM3:
			exitCurrentModel();
			break;

		case READER_VOICE_PARAM4:
			startTimer(15, READER_TIMER_PARAM2);
			break;
			
		case READER_VOICE_PARAM5:
			startTimer(10, READER_TIMER_PARAM3);
			break;
			
		case READER_VOICE_PARAM6:
			hideEvaluate();
			break;
		}
	}

	@Override
	protected void onTimer(int timerParam) {
		switch (timerParam) {
		case READER_TIMER_PARAM1:
			voiceClearAll();
			playFile(mPlayVoiceAddr, mPlayVoiceLen);
			playNull(READER_VOICE_PARAM4);
			break;

		// TIMER2 plays the answer prompt and queues PARAM5; 10 s later TIMER3 drops the question
		// without a point and draws the next one.
		case READER_TIMER_PARAM2:
			voiceClearAll();
			playPrompt(R.raw.answer);
			playNull(READER_VOICE_PARAM5);
			break;
			
		case READER_TIMER_PARAM3:
			clrAnswerMode();
			nextNodeRequest();
			break;
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		hideEvaluate();
		stopTimer();
	};
	
	private void evaluation() {
		voiceClearAll();
		if (mTotal > 0) {
			// Scores in whole tenths: 4 of 5 gives 8, which picks copper, and the stars are (8 +
			// 1) / 2 = 4; 5 of 5 gives 10 and 5 stars; 3 of 5 gives 6 and 3 stars.
			int percent = mCorrectNum * 10 / mTotal;
			if (percent == 10) {
				playPrompt(R.raw.golden);
			} else if (percent > 8) {
				playPrompt(R.raw.silver);
			} else if (percent == 8) {
				playPrompt(R.raw.copper);
			} else {
				playPrompt(R.raw.less80);
			}
			showEvaluatedResult((percent + 1) /2);
			// The one-second PARAM6 silence leads to onVoiceComplete, which hides the score; with
			// no questions asked, only the study prompt plays.
			playNull(1000, READER_VOICE_PARAM6);
		}
		playPrompt(R.raw.study);
	}
	
	private boolean isCorrectText(Node node) {
		boolean ret = false;
		// The text is lowercased and compared as a whole, so "A" and "Song" are rejected while
		// "apple" passes.
		String str = node.getEnglishText().toLowerCase();
		if (str.compareTo("a")!=0 &&
			str.compareTo("b")!=0 &&
			str.compareTo("c")!=0 &&
			str.compareTo("d")!=0 &&
			str.compareTo("e")!=0 &&
			str.compareTo("f")!=0 &&
			str.compareTo("practice")!=0 &&
			str.compareTo("song")!=0) {
			ret = true;
		}
		return ret;
	}

	// Marks random unused nodes until one carries any of the style flags and its text is a real
	// question; returns its index, or -1 once every node has been drawn.
	private int getNextSelectNode(int style, byte[] pAnswer) {
		// Marks random unused nodes until one carries any of the style flags and its text is a
		// real question; returns its index, or -1 once every node has been drawn.
		int index;
		Node node;
		do {
			int c = 0;
			for (int i=0; i<mNodeCount; i++) {
				if (pAnswer[i] == 1)
					c++;
			}
			// The mark count is taken again on each pass, so an empty book (mNodeCount 0) returns
			// -1 at once; once all nodes are marked, the inner retry loop is never reached.
			if (c == mNodeCount)
				return -1;
			do {
				// Math.random() is below 1, so the index is always within 0 to mNodeCount-1; the
				// loop retries until it lands on an unmarked node.
				index = (int)(Math.random() * mNodeCount);
			} while (pAnswer[index] != 0);
			// A node is marked even when it fails the test below, so rejected nodes are not drawn
			// again in this quiz.
			pAnswer[index] = 1;
			node = book.getNodes().get(index);
		} while ((node.getClassFlag() & style) == 0 || !isCorrectText(node));
		return index;
	}
}
