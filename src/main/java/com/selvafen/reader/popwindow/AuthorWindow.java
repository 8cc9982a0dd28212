/*
 * Shows a full-screen popup with an author's introduction and plays its audio. The constructor
 * builds the popup once around a web view. show looks up the author by title, renders the title
 * and text as HTML, starts the author audio and displays the popup. The voice list is cleared
 * before the audio starts and again when the popup is dismissed.
 */
package com.selvafen.reader.popwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.selvafen.reader.R;
import com.selvafen.reader.data.AuthorInfo;
import com.selvafen.reader.voice.VoiceList;

/**
 * 作者介绍
 */
public class AuthorWindow {

    private PopupWindow popupWindow = null;
    private WebView webView;
    private Context context;


    public AuthorWindow(Activity activity) {
        context = activity;

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View viewGroup = layoutInflater.inflate(
                R.layout.author_popwindow, null, false);

        webView = viewGroup.findViewById(R.id.author);
        // Loads an empty page so the web view has content before the first show.
        webView.loadData(buildHtml("", ""), "text/html;charset=UTF-8", null);

        popupWindow = new PopupWindow(viewGroup,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,true);
        popupWindow.setAnimationStyle(R.style.animations_fade);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(false);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                VoiceList.clearVoiceList();
            }
        });
    }

    public void show(View view, String title) {

        AuthorInfo info = AuthorInfo.instance();
        // Nothing is shown when the author data is missing or the title has no entry (index -1).
        if (info != null) {
            int index = info.getAuthorIndex(title);

            if (index != -1) {
                String response = buildHtml(title, info.getAuthorInfo(index));

                webView.loadDataWithBaseURL("", response, "text/html;charset=UTF-8", null, "");

                // Called before playAuthorInfo, so the author audio starts on an emptied list.
                VoiceList.clearVoiceList();

                info.playAuthorInfo(index);

                popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,0,0);
            }
        }
    }

    /**
     * Title and text are inserted verbatim, so any markup they contain is rendered.
     */
    private String buildHtml(String title, String context) {
        String webHtml = "<html>\n" +
                "<head>\n" +
                "</head>\n" +
                "<body style=\"font-size:30px;background:#F2C3C3\">\n" +
                "\t<div style=\"text-align:center\">\n" +
                "\t\t<B>";
        webHtml += title;
        webHtml += "</B>\n" +
                "            </div>\n" +
                "            <div style=\"text-indent:60px\">";
        webHtml += context;
        webHtml += "</div>\n" +
                "        </body>\n" +
                "        </html>";
        return webHtml;
    }
}
