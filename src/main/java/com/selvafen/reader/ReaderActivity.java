/*
 * Shows a book in full screen through a ReaderWrapper and switches between two input modes. The
 * book path comes from the "path" intent extra and its last page from the "books" shared
 * preferences; the page is written back on every pause. In study mode the page view holds focus
 * and D-pad keys go to the wrapper; when the wrapper declines a key, function mode starts, where a
 * row of buttons takes focus and up and down cycle through it. Lifecycle callbacks and the
 * directory popup pause and resume the wrapper, and a media-eject receiver closes the screen when
 * the book file disappears.
 */
package com.selvafen.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.selvafen.reader.data.AuthorInfo;
import com.selvafen.reader.data.Book;
import com.selvafen.reader.popwindow.DirectoryWindow;
import com.selvafen.reader.view.PagesLayout;

import java.io.File;

public class ReaderActivity extends BaseActivity implements View.OnClickListener, PopupWindow.OnDismissListener, View.OnTouchListener {
	
	private ReaderWrapper wrapper;
	private DirectoryWindow directoryWindow;
	private PagesLayout readerView;
	private View[] buttons;
	private View backgroundView;
	private boolean recording = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// Keeps the display awake while reading.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.reader_acitvity);
		IntentFilter intentFilter = new IntentFilter();
		// Eject broadcasts carry a file URI, so the filter needs the "file" scheme to match them.
		intentFilter.addDataScheme("file");
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		registerReceiver(broadcastReceiver, intentFilter);
		AuthorInfo.newInstance(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Each start discards any earlier wrapper and reopens the book from the same intent at its
		// saved page.
		if(wrapper != null){
			wrapper.destroy();
		}
		wrapper = new ReaderWrapper(this);
		openBook(getIntent());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Depends on onStart having created the wrapper.
		wrapper.resume();
	}
	
	@Override
	protected void onPause() {
		wrapper.pause();
		// Persists the current page every time the screen leaves the foreground.
		savePage();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		wrapper.destroy();
		wrapper = null;
		unregisterReceiver(broadcastReceiver);
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction(); 
			// Finishes only if the open book file is gone; ejecting another volume leaves the
			// reader running.
			if (action.equals(Intent.ACTION_MEDIA_EJECT)) { 
				String filename = wrapper.getBook().getFilename();
				if(filename != null){
					File file = new File(filename);
					if(!file.exists()){
						Toast.makeText(ReaderActivity.this, "课件被移除", Toast.LENGTH_SHORT).show();
						finish();
					}
				}
	        }
		}  
	};
	
	/**
	 * A missing path, or any exception while loading, shows a toast and closes the activity.
	 */
	private void openBook(Intent intent){
		String filename = intent.getStringExtra("path");
		if(filename != null){
			try{
				// Unseen paths start at page 0.
				int page = getPage(filename);
				wrapper.setBook(filename, page);
				directoryWindow = new DirectoryWindow(this, wrapper);
				populate(wrapper.getBook());
				setStudyMode();
			}catch(Exception e){
				e.printStackTrace();
				Toast.makeText(this, "课本文件错误", Toast.LENGTH_LONG).show();
				finish();
			}
		}else{
			Toast.makeText(this, "没有课本文件", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/**
	 * English books get five buttons, others four; the chinese_layout is hidden in both branches.
	 * Index 1 is the next-page button in both arrays, which setFunctionMode relies on.
	 */
	private void populate(Book book){
		int[] ids;
		if(book.getType() == Book.BOOK_TYPE_ENGLISH){
			ids = new int[]{R.id.english_prev_page, R.id.english_next_page, R.id.english_teach, R.id.english_select, R.id.english_directory};
			findViewById(R.id.chinese_layout).setVisibility(View.GONE);
			findViewById(R.id.other_layout).setVisibility(View.GONE);
		}else{
			ids = new int[]{R.id.prev_page, R.id.next_page, R.id.teach, R.id.directory};
			findViewById(R.id.chinese_layout).setVisibility(View.GONE);
			findViewById(R.id.english_layout).setVisibility(View.GONE);
		}
		buttons = new View[ids.length];
		for(int i = 0; i < ids.length; i++){
			View view = findViewById(ids[i]);
			view.setOnClickListener(this);
			view.setOnTouchListener(this);
			buttons[i] = view;
		}
		backgroundView = findViewById(R.id.background);
		readerView = findViewById(R.id.pagesLayout);
		readerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the page leaves function mode; returning false lets the page view still
				// handle the touch.
				if(!isStudyMode()){
					setStudyMode();
				}
				return false;
			}
		});
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			if(keyCode == KeyEvent.KEYCODE_DPAD_UP){
				if(isStudyMode()){
					if(!wrapper.dispatchKeyEvent(keyCode)){
						setFunctionMode();
					}
					return true;
				}
				int index = getFunctionFocused();
				int i = index - 1;
				if(i < 0){
					i = buttons.length - 1;
				}
				selectButton(index, i);
				return true;
			}else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
				if(isStudyMode()){
					if(!wrapper.dispatchKeyEvent(keyCode)){
						setFunctionMode();
					}
					return true;
				}
				int index = getFunctionFocused();
				int i = index + 1;
				i %= buttons.length;
				selectButton(index, i);
				return true;
			}else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
				if(isStudyMode()){
					if(!wrapper.dispatchKeyEvent(keyCode)){
						setFunctionMode();
					}
					return true;
				}
				// Left and right return to study mode only if the wrapper allows it, but the key
				// is consumed either way.
				if(wrapper.enable()){
					setStudyMode();
				}
				return true;
			}else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
				if(isStudyMode()){
					if(!wrapper.dispatchKeyEvent(keyCode)){
						setFunctionMode();
					}
					return true;
				}
				if(wrapper.enable()){
					setStudyMode();
				}
				return true;
			}else if(keyCode == KeyEvent.KEYCODE_MENU){
				if(isStudyMode()){
					setFunctionMode();
				}else{
					setStudyMode();
				}
				return true;
			}else if(keyCode == KeyEvent.KEYCODE_BACK){
				if(!isStudyMode()){
					setStudyMode();
				}else{
					finish();
				}
				return true;
			}else if(keyCode == KeyEvent.KEYCODE_ESCAPE){
				if(!isStudyMode()){
					setStudyMode();
				}else{
					finish();
				}
				return true;
			}else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER){
				if(isStudyMode()){
					wrapper.dispatchKeyEvent(keyCode);
					return true;
				}
			}else if(keyCode == KeyEvent.KEYCODE_VOICE_ASSIST){
				// The flag ignores repeated key-down events while held, so evaluation starts once
				// per press and stops on release.
				if(!isRecording()){
					setRecording();
					wrapper.startEvaluate();
				}
				return true;
			}
		} else if(event.getAction() == KeyEvent.ACTION_UP){
			if(keyCode == KeyEvent.KEYCODE_VOICE_ASSIST){
				if(isRecording()){
					clrRecording();
					wrapper.stopEvaluate();
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	private boolean isStudyMode(){
		// Study mode is defined purely by the page view not being disabled.
		return !readerView.isDisable();
	}
	
	private void setStudyMode(){
		readerView.setDisable(false);
		readerView.requestFocus();
		for(View button : buttons){
			button.setEnabled(false);
			button.setSelected(false);
			button.clearFocus();
		}
	}
	
	/**
	 * Enables all buttons but focuses and selects only the second, the next-page button.
	 */
	private void setFunctionMode(){
		readerView.setDisable(true);
		readerView.clearFocus();
		for(View button : buttons){
			button.setEnabled(true);
			button.setFocusable(true);
			button.setFocusableInTouchMode(true);
		}
		buttons[1].setFocusable(true);
		buttons[1].requestFocus();
		buttons[1].setSelected(true);
	}
	
	private int getFunctionFocused(){
		for(int i = 0; i < buttons.length; i++){
			if(buttons[i].isFocused()){
				return i;
			}
		}
		// -1 means no button has focus.
		return -1;
	}
	
	private void selectButton(int index, int i){
		if(index >= 0){
			buttons[index].setSelected(false);
			buttons[index].clearFocus();
		}
		buttons[i].requestFocus();
		buttons[i].setSelected(true);
	}

	
	@Override
	public void onClick(View v) {
		// Every action returns to study mode first. Teach flips the book's Chinese mode and
		// restarts from node 0, so pressing it again toggles back. Directory pauses the wrapper
		// before showing the popup.
		switch(v.getId()){
			case R.id.english_prev_page :
			case R.id.prev_page :
			case R.id.chinese_prev_page :
				setStudyMode();
				wrapper.prevPage();
				break;
			case R.id.english_next_page :
			case R.id.next_page :
			case R.id.chinese_next_page :
				setStudyMode();
				wrapper.nextPage();
				break;
			case R.id.english_teach :
			case R.id.teach :
			case R.id.chinese_teach :
				{
					setStudyMode();
					wrapper.getBook().setStartNode(0);
					boolean b = wrapper.getBook().isChineseMode();
					wrapper.getBook().setChineseMode(!b);
					wrapper.setReaderModel(ReaderWrapper.READER_MODE_TEACH);
					break;
				}
			case R.id.chinese_author :
				setStudyMode();
				wrapper.setReaderModel(ReaderWrapper.READER_MODE_AUTHOR);
				break;
			case R.id.directory :
			case R.id.english_directory :
			case R.id.chinese_directory :
				setStudyMode();
				wrapper.pause();
				directoryWindow.show(backgroundView);
				break;
			case R.id.english_select :
				setStudyMode();
				wrapper.setReaderModel(ReaderWrapper.READER_MODE_SELECT);
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Down marks only this button selected and pressed; every other action, including move and
		// cancel, releases it and runs onClick. Returning true consumes the event, so these
		// buttons act through this path rather than the normal click dispatch.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			for(View button : buttons){
				button.setSelected(false);
			}
			v.setPressed(true);
			v.setSelected(true);
		}else{
			v.setPressed(false);
			onClick(v);
		}
		return true;
	}
	
	/**
	 * One integer per book path in the "books" file; commit writes synchronously.
	 */
	private void savePage(String path, int page){
		SharedPreferences sp = getSharedPreferences("books", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(path, page);
		editor.commit();
	}
	
	private void savePage(){
		Book book = wrapper.getBook();
		if(book != null){
			int page = book.getCurrPage();
			String path = book.getFilename();
			savePage(path, page);
		}
	}
	
	/**
	 * Stores the open book's path under "currentBook" in the same preferences file.
	 */
	private void saveCurrentBook(){
		Book book = wrapper.getBook();
		if(book != null){
			SharedPreferences sp = getSharedPreferences("books", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("currentBook", book.getFilename());
			editor.commit();
		}
	}
	
	private int getPage(String path){
		SharedPreferences sp = getSharedPreferences("books", MODE_PRIVATE);
		// Defaults to 0 for a book never saved.
		return sp.getInt(path, 0);
	}
	
	private String getCurrentBook(){
		SharedPreferences sp = getSharedPreferences("books", MODE_PRIVATE);
		// Null when no book has been recorded.
		return sp.getString("currentBook", null);
	}

	@Override
	public void onDismiss() {
		// Resumes the wrapper paused when the directory popup opened.
		wrapper.resume();
	}
	
	private void setRecording(){
		this.recording = true;
	}
	
	private void clrRecording(){
		this.recording = false;
	}
	
	private boolean isRecording(){
		return this.recording;
	}
}
