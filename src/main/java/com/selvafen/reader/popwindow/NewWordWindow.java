/*
 * Shows a full-screen popup that steps through the single-character words found in a book's
 * new-word nodes, one word at a time. show collects these words into newWords and picks the one
 * belonging to the given node, then loadWord renders it. With a network, a LoadUrl task fetches an
 * HTML page for the word and shows it in the WebView. Without a network, or when the fetch fails,
 * the word appears as plain text instead. Left and right keys move index through the list, and the
 * shared VoiceList is reset so only the current word's audio is queued; dismissing the popup
 * clears it.
 */
package com.selvafen.reader.popwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.selvafen.reader.R;
import com.selvafen.reader.data.Book;
import com.selvafen.reader.data.Node;
import com.selvafen.reader.voice.VoiceList;
import com.selvafen.service.Account;
import com.selvafen.service.UUIDGenerator;
import com.selvafen.service.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NewWordWindow  {

	/**
	 * Shows the word as plain text; after a load, only one of this and webView is visible.
	 */
	private TextView textView;
	private WebView webView;
	private Context context;
	private PopupWindow popupWindow = null;
	
	/**
	 * Rebuilt on every show; index points into it and stays within 0..size-1 while the popup is
	 * open.
	 */
	private ArrayList<WordInfo> newWords;
	private int index;
	private Book book;
	
	/**
	 * One single-character word. size is how many such words its node yielded, and audio is queued
	 * only when that count is 1.
	 */
	private class WordInfo {
		public String name;
		public Node node;
		public int size;
	}

    public NewWordWindow(Activity activity) {
    	this.context = activity;
    	
		LayoutInflater inflater = activity.getLayoutInflater();  
		View viewGroup = inflater.inflate(R.layout.newword_popwindow, null, false);
		
		textView = viewGroup.findViewById(R.id.textView);
    	
		webView = viewGroup.findViewById(R.id.author);
    	// Starts with an empty page so the WebView has content before the first word loads.
    	String strPage = defaultPage();
    	webView.loadDataWithBaseURL("", strPage, "text/html;charset=UTF-8", null, "");

  
        // Focusable so the content view receives the D-pad and Enter keys handled below; outside
        // touches do not dismiss it.
        popupWindow = new PopupWindow(viewGroup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);  
        popupWindow.setAnimationStyle(R.style.animations_fade);
        popupWindow.setFocusable(true);  
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(false);
        
        // Leaves no queued audio behind once the popup closes.
        popupWindow.setOnDismissListener(new OnDismissListener(){
			@Override
			public void onDismiss() {
				VoiceList.clearVoiceList();
			}});
        
        viewGroup.setFocusable( true );
        viewGroup.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				// Up and down are forwarded to the WebView and reported as unhandled, for both
				// press and release.
				if( KeyEvent.KEYCODE_DPAD_DOWN == keyCode ) {
    				webView.dispatchKeyEvent(event);
    				return false;
    			} else if( KeyEvent.KEYCODE_DPAD_UP == keyCode ) {
    				webView.dispatchKeyEvent(event);
    				return false;
    			} else if( event.getAction() == KeyEvent.ACTION_DOWN ) {
				
					// Left and right act on key press only. At either end of the list the index
					// stays put and a short toast is shown.
					if( KeyEvent.KEYCODE_DPAD_LEFT == keyCode ) {
						if( index > 0 ) {
							index--;
							loadWord();
							return true;
						} else {
							Toast.makeText(context, "没有了", Toast.LENGTH_SHORT).show();
							return true;
						}
					} else if( KeyEvent.KEYCODE_DPAD_RIGHT == keyCode ) {
						if( index < (newWords.size() - 1) ) {
							index++;
							loadWord();
							return true;
						} else {
							Toast.makeText(context, "没有了", Toast.LENGTH_SHORT).show();
							return true;
						}
					}
				} else {
				
					// This branch runs for non-press actions, so Enter or centre replays the
					// current word on key release. The voice list is cleared, and refilled only
					// when the word's node holds just that one word.
					if( KeyEvent.KEYCODE_DPAD_CENTER == keyCode ||
						KeyEvent.KEYCODE_ENTER == keyCode ) {
						
						WordInfo wordInfo = newWords.get(index);
						VoiceList.clearVoiceList();
						if( wordInfo.size == 1 ) {
	                   		VoiceList.addReaderVoice(book, wordInfo.node.getChineseVoiceAddr(), wordInfo.node.getChineseVoiceLen());
			    		}
				
						return true;
					} else {
	    				return false;
	    			}
				}
				
				
				// Left and right releases, and other pressed keys, reach here and stay unhandled.
				return false;
			}
		});
        
    }
    
    private String defaultPage() {
    	return "        <html>\n"
    			+ "        <head>\n"
    			+ "        </head>\n"
    			+ "        <body style=\"font-size:30px;background:#F2C3C3\">\n"
    			+ "        </body>\n"
    			+ "        </html>";    	
    }
    
    private String defaultWordPage() {
    	WordInfo wordInfo = newWords.get(index);
    	return "        <html>\n"
    			+ "        <head>\n"
    			+ "        </head>\n"
    			+ "        <body style=\"font-size:200px;text-align:center;background:#F2C3C3\">\n"
    			+ wordInfo.name
    			+ "        </body>\n"
    			+ "        </html>";    	
    }
    
	/**
	 * Each call resets the book, the index and the word list.
	 */
	public void show(View view, Book book, Node node) {
		this.book = book;
		index = 0;
		getNewWords(book);
		// Returns before showAtLocation, so an empty list never opens the window with an invalid
		// index.
		if( newWords.isEmpty() ) {
			return;
		}
		// Finds the word whose node is the same object as node; if none matches, index stays 0.
		for( int i = 0 ; i < newWords.size() ; i++ ) {
			WordInfo wordInfo = newWords.get(i);
			if( wordInfo.node == node ) {
				index = i;
				break;
			}
		}
		// loadWord reads index, so it must follow the search above.
		loadWord();
		popupWindow.showAtLocation(view,  Gravity.NO_GRAVITY, 0, 0);
	}

	private void loadWord() {
		
		WordInfo wordInfo = newWords.get(index);
		// Online, the page is fetched asynchronously and the views change only when the task
		// finishes.
		if( checkNetwork() ) {
	    	LoadUrl task = new LoadUrl(wordInfo); 
			task.execute("");
		} else {
			// Offline path: show the word as text and hide the WebView, which is reset to the
			// empty page.
			textView.setText(wordInfo.name);
			textView.setVisibility(View.VISIBLE);
        	String strPage = defaultPage();
        	webView.loadDataWithBaseURL("", strPage, "text/html;charset=UTF-8", null, "");					
			webView.setVisibility(View.GONE);
		}
		
		// Runs whether or not the page loads, so audio always follows the current index.
		VoiceList.clearVoiceList();
		if( wordInfo.size == 1 ) {
			VoiceList.addReaderVoice(context, book, wordInfo.node.getChineseVoiceAddr(), wordInfo.node.getChineseVoiceLen());
		}
	}

    /**
     * Walks the book's nodes in order and keeps those whose class flag has the new-word bit set.
     * Each of a node's words is tagged with that node's word count; for example, a flagged node
     * with text "x y" yields two entries with size 2.
     */
    private void getNewWords(Book book) {
    	
    	newWords = new  ArrayList<WordInfo>();
    	
		List<Node> nodes = book.getNodes();
        for( Node sNode: nodes ) { 
        	int classFlag = sNode.getClassFlag();
        	// only nodes flagged as new-word entries
        	if( (classFlag & Node.NODE_STYLE_NEWWORD) != 0 ) {
        		ArrayList<WordInfo> wordInfos = getNewWords( sNode );
    			for( WordInfo wordInfo: wordInfos ) {
    				wordInfo.size = wordInfos.size();
    				newWords.add(wordInfo);
    			}
        	}
		}
	}

	/**
	 * Splits the node's Chinese text on spaces, CR and LF, keeping only tokens exactly one char
	 * long. For example, "a bc\nd" gives tokens "a", "bc" and "d", so the result holds "a" and
	 * "d". Empty or all-separator text yields an empty list.
	 */
	private ArrayList<WordInfo> getNewWords(Node node) {
		
		String str = node.getChineseText();
		ArrayList<WordInfo> wordInfos = new ArrayList<WordInfo>();
		
		int i = 0;
		while( true ) {

			while( i < str.length() ) {
				char c = str.charAt(i);
				if( c == ' ' || c == '\r' || c == '\n' ) {
					i++;
				} else {
					break;
				}
			}
			
			String temp = new String();
			// The skip loop stopped on a non-separator, so each outer pass consumes at least one
			// char, and the outer loop ends.
			while( i < str.length() ) {
				char c = str.charAt(i);
				if( c == ' ' || c == '\r' || c == '\n' ) {
					break;
				} else {
					temp += c;
					i++;
				}
			}
				
			if( temp.length() == 1 ) {
				WordInfo wordInfo = new WordInfo();
				wordInfo.name = temp;
				wordInfo.node = node;
				wordInfos.add(wordInfo);
			}
			
			// Stops once the text is used up; the last token was already handled above.
			if( i == str.length() ) {
				break;
			}
		}

		return wordInfos;
	}
    
    /**
     * Returns true whenever the system reports any active network info. Any exception while
     * querying counts as no network.
     */
    private boolean checkNetwork() {
    	NetworkInfo networkInfo = null;
    	try {
    		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    		networkInfo = connectivityManager.getActiveNetworkInfo();
    	} catch(Exception e1) {
    		networkInfo = null;
    	}
    	if(networkInfo != null) {
    		return true;
    	}
    	return false;
    }
    
	/**
	 * Fetches a word page off the main thread. onPostExecute then updates the views on the main
	 * thread, for the word captured at creation.
	 */
	private class LoadUrl extends AsyncTask<String, Integer, String> {

		private WordInfo wordInfo;
		
    	public LoadUrl(WordInfo wordInfo) {
    		this.wordInfo = wordInfo;
    	}
		/**
		 * The urls argument is ignored. The URL is built from the encoded word plus a query of
		 * user id, nonce and signature. Returns the body only on HTTP 200, and null on any other
		 * status or on an exception.
		 */
		protected String doInBackground(String... urls) {
			
			String html = null;

			try {
		    	String userId = Account.login();
		    	String nonce = UUIDGenerator.generator();
		    	String signature = Utils.getSignature(userId, nonce);
				
	        	String url = "https://www.reader.example/words/" + URLEncoder.encode(wordInfo.name, "utf-8")
	        			   + ".html"
	        			   + "?token=" + userId + "&nonc=" + nonce + "&signature=" + signature;
	        	HttpClient httpClient = new DefaultHttpClient();
	        	HttpGet httpGet = new HttpGet(url);
	        	HttpResponse httpResponse = httpClient.execute(httpGet);
				if( httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
					html = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return html;
		}
		
		/**
		 * A null page falls back to plain text, the same as the offline path in loadWord.
		 */
		protected void onPostExecute(String strPage) {
			if( strPage != null ) {
				textView.setText(wordInfo.name);
				textView.setVisibility(View.GONE);

				// The site base URL lets relative links in the fetched page resolve against it.
				webView.loadDataWithBaseURL("https://www.reader.example", strPage, "text/html;charset=UTF-8", null, "");
				webView.setVisibility(View.VISIBLE);
			} else {
				textView.setText(wordInfo.name);
				textView.setVisibility(View.VISIBLE);
	        	webView.loadDataWithBaseURL("https://www.reader.example", defaultPage(), "text/html;charset=UTF-8", null, "");					
				webView.setVisibility(View.GONE);
			}
			
		}
	}
}
