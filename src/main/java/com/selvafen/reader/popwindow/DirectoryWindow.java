/*
 * Shows the book's table of contents as a full-screen list and moves the reader to the chosen
 * entry. The constructor loads the titles from the book's DirectoryInfo into a SimpleAdapter keyed
 * by "name". When the activity implements OnDismissListener, it is told when the popup closes. A
 * tap converts the entry's page to an index into the book's class page table, clamps it, passes
 * that page to the wrapper and dismisses the popup.
 */
package com.selvafen.reader.popwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.selvafen.reader.R;
import com.selvafen.reader.ReaderWrapper;
import com.selvafen.reader.data.Book;
import com.selvafen.reader.data.DirectoryInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 目录窗口
 */
public class DirectoryWindow implements AdapterView.OnItemClickListener{

    private PopupWindow popupWindow = null;
    private ListView listView;
    private DirectoryInfo directoryInfo;
    private Context context;
    private ReaderWrapper wrapper;

    public DirectoryWindow(Activity activity, ReaderWrapper wrapper) {

        this.wrapper = wrapper;
        context = activity;

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View viewGroup = layoutInflater.inflate(
                R.layout.directory_popupwindow, null, false);

        // Shared by the list rows and onItemClick, so row position i maps to titles[i] and
        // pages[i].
        directoryInfo = wrapper.getBook().getDirectoryInfo();

        List<Map<String, String>> infos = new ArrayList<>(directoryInfo.getNum());
        for (int i = 0; i < directoryInfo.getNum(); i ++) {
            Map<String, String> item = new HashMap<>();
            item.put("name", directoryInfo.getTitles()[i]);
            infos.add(item);
        }
        // Each row's "name" value goes into listview_textview of R.layout.listview.
        String[] from = new String[]{"name"};

        int[] to = new int[]{R.id.listview_textview};
        SimpleAdapter simpleAdapter = new SimpleAdapter(activity, infos, R.layout.listview, from, to);
        listView = viewGroup.findViewById(R.id.list_view);
        listView.setAdapter(simpleAdapter);
        listView.setSelector(R.drawable.selected);
        listView.setOnItemClickListener(this);

        popupWindow = new PopupWindow(viewGroup, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,true);
        popupWindow.setAnimationStyle(R.style.animations_fade);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(false);
        if (activity instanceof PopupWindow.OnDismissListener)
           popupWindow.setOnDismissListener((PopupWindow.OnDismissListener)activity);
    }

    public void show(View view) {
        // An empty directory shows a toast instead of an empty list.
        if (directoryInfo.getNum() > 0)
            popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,0,0);
        else
            Toast.makeText(context, "本书没有目录",
                    Toast.LENGTH_SHORT).show();
    }

    public void hide() {
        popupWindow.dismiss();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        int page = directoryInfo.getPages()[position];
        Book book = wrapper.getBook();
        int[] pages = book.getClassPages();
        // 将目录页码转换为课程页表中的下标
        page = page - book.getValuePage();
        // Out-of-range indexes are clamped. For example, with valuePage 3, directory page 10 gives
        // index 7, and page 1 gives -2, which becomes 0.
        if (page < 0)
            page = 0;
        if (page >= pages.length)
            page = pages.length -1;

        // setDirectory receives the page stored in the class table, not the directory page itself.
        wrapper.setDirectory(pages[page]);
        hide();
    }
}
