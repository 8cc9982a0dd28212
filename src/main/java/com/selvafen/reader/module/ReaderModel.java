/*
 * Base class for reader modes, where every outside request becomes a Message to a Handler built on
 * this object. handleMessage then calls the matching protected hook (onNodeRequest, onCreate,
 * onTimer and the others), so hooks run one at a time on the handler's thread and only after the
 * caller has returned. Subclasses override the hooks and reach the UI only through the listener
 * wrappers, each of which does nothing when the listener is null. Audio is queued on the static
 * VoiceList. Tagged silences call onCompletion, and the Timer's task posts MSG_TIMEROUT, so voice
 * completions and timeouts come back through the same queue as requests.
 */
package com.selvafen.reader.module;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.selvafen.reader.data.Book;
import com.selvafen.reader.data.Node;
import com.selvafen.reader.evaluate.result.ReadSentenceResult;
import com.selvafen.reader.voice.AbsVoicePlay;
import com.selvafen.reader.voice.ReaderVoicePlay;
import com.selvafen.reader.voice.VoiceList;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ReaderModel implements Handler.Callback,
				AbsVoicePlay.OnCompletionListener {

	public interface OnReaderModelListener {
		void showNodeContent(Node node, int mode);
		void hideNodeContent();
		void onNodeChanged(Node node);
		void showEvaluating(String title);
		void showEvaluatedResult(int stars);
		void showEvaluatedResult(ReadSentenceResult result);
		void showEvaluatedError(String err);
		void hideEvaluate();
		void showAuthorWindow(String name);
		void showNewWordWindow(Node node);
		void onModelResult(Node node);
	}
	
	public static final int	ENGLISH_MODE = 1;
	public static final int	CHINESE_MODE = 2;

	/**
	 * These are the what-codes that handleMessage switches on; the timer and voice-complete codes
	 * carry their int param in arg1, and node requests carry the Node in obj.
	 */
	public static final int	MSG_NODEREQUEST = 0x00100000;
	public static final int	MSG_NEXTREQUEST = 0x00100001;
	public static final int	MSG_VOICECOMPLETE = 0x00100002;
	public static final int	MSG_TIMEROUT = 0x00100003;
	public static final int	MSG_STARTEVALUATE = 0x00100004;
	public static final int	MSG_STOPEVALUATE = 0x00100005;
	public static final int	MSG_CANCELEVALUATE = 0x00100006;
	public static final int	MSG_CREATE = 0x00100007;
	public static final int	MSG_REPEAT = 0x00100008;
	public static final int	MSG_COMPARE = 0x00100009;

	public static final int	MSG_SHOW_NODECONTENT = 0x00100020;
	public static final int	MSG_NODECHANGE = 0x00100021;

	private static final String RECORD_FILENAME = "reader.amr";
	/**
	 * new Handler(callback) binds to the constructing thread's Looper and throws if that thread
	 * has none, so a model must be built on a looper thread such as the main thread.
	 */
	private Handler handler = new Handler(this);
	protected Context context;
	protected Book book;
	private Timer timer;
	private OnReaderModelListener listener;
	
	public ReaderModel(Context context, Book book, OnReaderModelListener listener) {
		this.context = context;
		this.book = book;
		this.listener = listener;
	}
	
	/**
	 * The request is posted, not run inline, so a hook that calls nodeRequest finishes first and
	 * the new request is handled afterwards.
	 */
	public void nodeRequest(Node node) {
		handler.sendMessage(Message.obtain(handler, MSG_NODEREQUEST, node));
	}

	public void nextNodeRequest(Node node) {
		handler.sendMessage(Message.obtain(handler, MSG_NEXTREQUEST, node));
	}
	
	public final void nextNodeRequest() {
		// Posts a null obj, so onNextNodeRequest receives null and must pick its own node.
		handler.sendMessage(Message.obtain(handler, MSG_NEXTREQUEST, null));
	}
	
	public final void voiceComplete(int param) {
		// Delivered as MSG_VOICECOMPLETE with the param in arg1, which reaches
		// onVoiceComplete(param).
		handler.sendMessage(Message.obtain(handler, MSG_VOICECOMPLETE, param, 0));
	}
	
	public final void startEvaluation(Node node) {
		handler.sendMessage(Message.obtain(handler, MSG_STARTEVALUATE, node));
	}
	
	public final void stopEvaluation() {
		handler.sendMessage(Message.obtain(handler, MSG_STOPEVALUATE));
	}

	public final void cancelEvaluation() {
		handler.sendMessage(Message.obtain(handler, MSG_CANCELEVALUATE));
	}

	public final void create() {
		handler.sendMessage(Message.obtain(handler, MSG_CREATE, null));
	}
	
	public final void create(Node node) {
		handler.sendMessage(Message.obtain(handler, MSG_CREATE, node));
	}

	public final void repeat() {
	}

	public void destroy() {
	}
	
	public final void compare() {			
	}
	
	protected final void showNodeContent(Node node, int mode) {
		if (listener != null)
			listener.showNodeContent(node, mode);
	}
	
	protected final void hideNodeContent() {
		if (listener != null)
			listener.hideNodeContent();
	}

	protected final void nodeChanged(Node node) {
		if (listener != null)
			listener.onNodeChanged(node);
	}

	protected void showEvaluating(String title) {
		if (listener != null)
			listener.showEvaluating(title);
	}

	protected void showEvaluatedResult(int stars) {
		if (listener != null)
			listener.showEvaluatedResult(stars);
	}
	
	protected void showEvaluatedResult(ReadSentenceResult result) {
		if (listener != null)
			listener.showEvaluatedResult(result);
	}

	protected void showEvaluatedError(String err) {
		if (listener != null)
			listener.showEvaluatedError(err);
	}
	
	protected void hideEvaluate() {
		if (listener != null)
			listener.hideEvaluate();
	}
	
	protected void showAuthorWindow(String name) {
		if (listener != null)
			listener.showAuthorWindow(name);
	}
	
	protected void showNewWordWindow(Node node) {
		if (listener != null)
			listener.showNewWordWindow(node);
	}

	/**
	 * Any earlier timer is cancelled first, so at most one timeout is pending; for example
	 * startTimer(15, p) posts MSG_TIMEROUT about 15000 ms later and onTimer(p) then runs on the
	 * handler thread, not on the Timer's own thread.
	 */
	public final void startTimer(int seconds, final int param) {
		stopTimer();
		timer = new Timer();
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				handler.sendMessage(Message.obtain(handler, MSG_TIMEROUT, param, 0));
				
			}
		};
		timer.schedule(task, seconds * 1000);
	}
	
	public final void stopTimer() {
		if (timer != null) {
			// Cancelling stops a task that has not yet run, but a MSG_TIMEROUT that the task
			// already posted stays in the handler queue and is still delivered.
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * A null result tells the listener the model ended without a node to pass on.
	 */
	protected final void exitCurrentModel() {
		if (listener  != null)
			listener.onModelResult(null);		
	}
	
	/**
	 * Hands a node this model does not handle back to the listener through onModelResult.
	 */
	protected final void exitCurrentModel(Node node) {
		if (listener  != null)
			listener.onModelResult(node);		
	}
	
	/**
	 * The hooks below do nothing by default; each subclass overrides only the ones its flow needs.
	 */
	protected void onNodeRequest(Node node) {
	};

	protected void onNextNodeRequest(Node node) {
	};

	protected void onVoiceComplete(int voiceParam) {
	}

	protected void onTimer(int timerParam) {
	}
	
	protected void onStartEvaluate(Node node) {
	}
	
	protected void onStopEvaluate() {
	}	
	
	protected void onCancelEvaluate() {
	}
	
	protected void onCreate(Node node) {
		// With a null node the default creation does nothing; with a node it behaves like a posted
		// nodeRequest.
		if (node != null) {
			nodeRequest(node);
		}
	}
	
	protected void onRepeat() {		
	}
	
	protected void onCompare() {		
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_NODEREQUEST:
			onNodeRequest((Node)msg.obj);
			break;
			
		case MSG_NEXTREQUEST:
			onNextNodeRequest((Node)msg.obj);
			break;

		case MSG_VOICECOMPLETE:
			onVoiceComplete(msg.arg1);
			break;
			
		case MSG_TIMEROUT:
			onTimer(msg.arg1);
			break;

		case MSG_STARTEVALUATE:
			onStartEvaluate((Node)msg.obj);
			break;
			
		case MSG_STOPEVALUATE:
			onStopEvaluate();
			break;
			
		case MSG_CANCELEVALUATE:
			onCancelEvaluate();
			break;
			
		case MSG_CREATE:
			onCreate((Node)msg.obj);
			break;
			
		case MSG_REPEAT:
			onRepeat();
			break;
			
		case MSG_COMPARE:
			onCompare();
			break;
		}
		// Returning false lets Handler's own handleMessage run as well; message codes with no case
		// here are ignored.
		return false;
	}

	/**
	 * VoiceList is static, so clearing it drops audio that any model queued, not only this one's.
	 */
	public void voiceClearAll() {
		VoiceList.clearVoiceList();
	}
	
	public void playFile(int addr, int len) {
		VoiceList.addReaderVoice(context, book, addr, len);
	}
	
	public void playPrompt(int res) {
		VoiceList.addPromptVoice(context, res);
	}

	/**
	 * A zero-length silence registered with this model; when it completes, onCompletion(param)
	 * leads to onVoiceComplete(param), so it is queued at the end of a sequence as a tag for the
	 * next step.
	 */
	protected void playNull(int param) {
		VoiceList.addNullVoice(0, this, param);
	}
	
	/**
	 * A null param queues a silence with no listener, so no onVoiceComplete follows it; a non-null
	 * param gives the tagged form with the given length in milliseconds.
	 */
	protected void playNull(int duration, Integer param) {
		if (param != null)
			VoiceList.addNullVoice(duration, this, param);
		else
			VoiceList.addNullVoice(duration);
	}

	protected void record(int duration) {
		// record and playRecord build the same path in the external cache directory, so playRecord
		// plays back the file that record writes to.
		String filename = context.getExternalCacheDir().getAbsolutePath() + "/" + RECORD_FILENAME;
		VoiceList.addRecord(filename, duration);
	}
	
	protected void playRecord() {
		String filename = context.getExternalCacheDir().getAbsolutePath() + "/" + RECORD_FILENAME;
		VoiceList.addFileVoice(filename);
	}
	
	/**
	 * Opens the book's voice segment only to read its length; an IOException is printed and 0 is
	 * returned, so a failed read looks the same as a zero-length clip.
	 */
	protected int getVoiceDuration(int addr, int len) {
		try {
			ReaderVoicePlay play = new ReaderVoicePlay(book, addr, len);
			return play.getDuration();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public void onCompletion(int param) {
		// Voice completions are re-posted rather than handled here, so onVoiceComplete always runs
		// on the handler thread.
		voiceComplete(param);
	}
	
	/**
	 * Returns true whenever the system reports an active network, without checking that it is
	 * connected; an exception while asking, or a null NetworkInfo, gives false.
	 */
	protected boolean checkNetwork() {
		boolean succ = false;
		NetworkInfo netInfo = null;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			netInfo = connectivityManager.getActiveNetworkInfo();
		} catch (Exception e) {
		}
		
		if (netInfo != null) {
			succ = true;
		}

		return succ;
	}

}
