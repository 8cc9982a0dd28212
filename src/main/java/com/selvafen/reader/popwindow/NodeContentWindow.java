/*
 * Shows a small, non-focusable popup beside a rectangle on a view, holding a node's English or
 * Chinese text depending on the reader mode. Each show dismisses any current popup, sets the text,
 * then builds a new PopupWindow sized to the measured content. As a result, popupWindow is
 * replaced on every call. A touch or key on the content, or hide, dismisses it and sets the field
 * to null.
 */
package com.selvafen.reader.popwindow;

import android.app.Activity;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selvafen.reader.R;
import com.selvafen.reader.data.Node;
import com.selvafen.reader.module.ReaderModel;

public class NodeContentWindow {
	
	private TextView textView;
	private View viewGroup;
	private PopupWindow popupWindow = null;

	
    public NodeContentWindow(Activity activity) {
    	
    	
		LayoutInflater inflater = activity.getLayoutInflater();  
		viewGroup = inflater.inflate(R.layout.nodecontent_popwindow, null, false);
		
		textView = viewGroup.findViewById(R.id.textView);
		
		initPopupWindow();
    }

    private void initPopupWindow() {
    	
    	// measure(0, 0) passes unspecified specs, so the window takes the content's natural size;
    	// it must run after the text is set.
    	viewGroup.measure(0, 0);
  
        popupWindow = new PopupWindow(viewGroup, viewGroup.getMeasuredWidth(), viewGroup.getMeasuredHeight(), true);
        popupWindow.setAnimationStyle(R.style.animations_fade);
        popupWindow.setFocusable(false);  
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        
        // Any touch dismisses the popup; returning false leaves the event unconsumed.
        viewGroup.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if( popupWindow != null && popupWindow.isShowing() ) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}});
        
        viewGroup.setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if( popupWindow != null && popupWindow.isShowing() ) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}});
    }
    
	public void show(View view, RectF rect, Node node, int mode) {

		if( popupWindow != null && popupWindow.isShowing() ) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		
		String text;
		if( mode == ReaderModel.ENGLISH_MODE ) {
			text = node.getEnglishText();
		} else {
			text = node.getChineseText();
		}
		
		// With empty text, the previous popup is already closed and nothing new is shown.
		if( text.isEmpty() ) {
			return;
		}
		
		textView.setText(text);
		
		// Rebuilt after setText so the measured size fits the new text.
		initPopupWindow();
		
		// By default the popup is centred under the rectangle. For example, rect left 100, width
		// 40 and popup width 60 give x = 100 + 20 - 30 = 90, with y at the rect's bottom.
		int x = (int)(rect.left + rect.width() / 2 - popupWindow.getWidth() / 2);
		int y = (int)(rect.top + rect.height());
		// If it would end within 20 px of the view's bottom, try above the rect, then to its left,
		// else to its right. In the last two cases it is centred vertically beside the rect.
		if( y + popupWindow.getHeight() >= view.getHeight() - 20 ) {
			if( rect.top > popupWindow.getHeight() ) {
				y = (int)(rect.top - popupWindow.getHeight());
			} else if( rect.left > popupWindow.getWidth() ) {
				x = (int)(rect.left - popupWindow.getWidth());
				y = (int)(rect.top + rect.height() / 2 - popupWindow.getHeight() / 2);
			} else {
				x = (int)(rect.right);
				y = (int)(rect.top + rect.height() / 2 - popupWindow.getHeight() / 2);
			}
		}
		
		// x and y are relative to view, so its left and top offsets are added.
		popupWindow.showAtLocation(view,  Gravity.NO_GRAVITY, view.getLeft() + x, view.getTop() + y);
	}
	
	public void hide() {
		if( popupWindow != null && popupWindow.isShowing() ) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

}
