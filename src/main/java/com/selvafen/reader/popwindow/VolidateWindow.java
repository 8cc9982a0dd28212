/*
 * Wraps one full-screen, focusable popup built from a fixed layout and anchored to the activity's
 * background view. show, hide and isShowing delegate to that single PopupWindow, which is created
 * once and reused.
 */
package com.selvafen.reader.popwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.selvafen.reader.R;

public class VolidateWindow  {

	private Context context;
	private PopupWindow popupWindow = null;
    private View backgroundView;
    
    public VolidateWindow(Activity activity) {
    	this.context = activity;
    	
    	// Looked up in the activity's current layout, so the activity must have set its content
    	// before this constructor runs.
    	backgroundView = activity.findViewById(R.id.background);
  
		LayoutInflater inflater = activity.getLayoutInflater();  
		View viewGroup = inflater.inflate(R.layout.volidate_popwindow, null, false);
  
        popupWindow = new PopupWindow(viewGroup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);  
        popupWindow.setAnimationStyle(R.style.animations_fade);
        popupWindow.setFocusable(true);  
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // Outside touches do not dismiss the popup.
        popupWindow.setOutsideTouchable(false);
    }

	public void show() {
		popupWindow.showAtLocation(backgroundView,  Gravity.NO_GRAVITY, 0, 0);
	}

	public void hide() {
		popupWindow.dismiss();
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}
}
