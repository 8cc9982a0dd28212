/*
 * Shows the locally stored books as a five-column grid for key-driven navigation, ending with a
 * fixed entry that opens DownloadActivity. queryBooks scans the internal and external app
 * directories for .hpd and .hpq files, opens each as a Book to read its title and cover bytes,
 * sorts by title and appends the download entry last. Each row is an Object[] of title, cover
 * (byte[] for a book, a drawable id for the download entry) and path. Clicking a tile opens the
 * book through VolidateBook, the menu key on a book tile offers to delete its file, and a
 * download-finished broadcast triggers a full rescan.
 */
package com.selvafen.reader;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvafen.reader.common.VolidateBook;
import com.selvafen.reader.data.Book;
import com.selvafen.reader.widget.MetroViewBorderImpl;
import com.zhy.autolayout.utils.AutoUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DesktopActivity extends BaseActivity  {
	private BookAdapter mAdapter;
	private List<Object[]> mTextBooks = null;
	
	/**
	 * Rebuilds the whole list from disk on each finished download and redraws every tile.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			mTextBooks = queryBooks();
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常亮
		setContentView(R.layout.desktop_acitvity);
		mTextBooks = queryBooks();
		
		mAdapter = new BookAdapter();
		mAdapter.setHasStableIds(true);
		RecyclerView recyclerView = findViewById(R.id.book_detail);
		GridLayoutManager layoutManager = new GridLayoutManager(this,5); 
		layoutManager.setOrientation(GridLayoutManager.VERTICAL);
		recyclerView.setItemAnimator(null);
		recyclerView.setFocusable(false);
		
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(mAdapter);
		recyclerView.setItemViewCacheSize(18);
		// After each layout pass, focus moves to the first child so D-pad navigation starts on a
		// tile.
		recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				RecyclerView recyclerView = (RecyclerView) v;
				recyclerView.getChildAt(0).requestFocus();
			}
		});
		
		MetroViewBorderImpl metroViewBorderImpl = new MetroViewBorderImpl(this);
		metroViewBorderImpl.setScale(1.02f);
		metroViewBorderImpl.setBackgroundResource(R.drawable.focus2, 20);
		metroViewBorderImpl.attachTo(recyclerView);
        
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selvafen.reader.download.finish");
		registerReceiver(broadcastReceiver, filter);
		
		// A size of 1 means only the appended download entry exists, i.e. no book file was found,
		// so the download screen opens at once.
		if (mTextBooks.size() == 1) {
			Intent intent = new Intent(this, DownloadActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Rows are told apart by title: any row whose title differs from the download entry's is
	 * passed by its path (item[2]) to VolidateBook, both to the constructor and to execute.
	 */
	private void openBook(int index) {
		Object[] item = mTextBooks.get(index);
		if (!((String) item[0]).equals("下载更多课件")) {
			new VolidateBook(this, (String) item[2], 0).execute((String) item[2]);
		} else {
			Intent intent = new Intent(this, DownloadActivity.class);
			startActivity(intent);
		}	
	}
	
	/**
	 * Files that throw while being read are printed and left out, so the result can hold fewer
	 * books than files found.
	 */
	private List<Object[]> queryBooks() {
		
		List<String> files = searchFile();
		List<Object[]> books = new ArrayList<Object[]>(files.size());
		for (String filename : files) {
			try {
				Book book = new Book(filename);
				byte[] image = book.readBookImage();
				books.add(new Object[] { book.getTitle(), image, filename });
				book.release();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		// Sorting uses String.compareTo, which is case-sensitive; it runs before the download
		// entry is appended, so that entry always stays last.
		Collections.sort(books, new Comparator<Object[]>() {

			@Override
			public int compare(Object[] lhs, Object[] rhs) {
				String s1 = (String) lhs[0];
				String s2 = (String) rhs[0];
				return s1.compareTo(s2);
			}
		
		});
		books.add(new Object[] { "下载更多课件", R.drawable.download_textbook, "下载" });
		return books;
	}
	
	/**
	 * Returns absolute paths of entries directly in path whose names end in .hpd or .hpq, ignoring
	 * case; a missing directory or a null listFiles result gives an empty list.
	 */
	private List<String> searchFile(String path) {
		List<String> filelist = new ArrayList<String>();

		File file = new File(path);
		if (file.exists()) {
			File[] files = file.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					boolean flag = false;
					if (filename != null) {
						if (filename.toLowerCase().endsWith(".hpd")) {
							flag = true;
						} else if (filename.toLowerCase().endsWith(".hpq")) {
							flag = true;
						}
					}
					return flag;
				}
			});
			if (files != null) {
				for (int i = 0; i < files.length; i++)
					filelist.add(files[i].getAbsolutePath());
			}
		}

		return filelist;
	}
	
	/**
	 * Internal-directory results come first, but queryBooks re-sorts them by title anyway.
	 */
	private List<String> searchFile() {
		List<String> filelist = new ArrayList<String>();
		filelist.addAll(searchFile(getInternalDir()));
		filelist.addAll(searchFile(getExternalDir()));
		return filelist;
	}
	
	public class BookAdapter extends RecyclerView.Adapter<BookAdapter.ViewHolder> {
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(DesktopActivity.this).inflate(R.layout.adapter_book2, parent, false);
			ViewHolder holder = new ViewHolder(view);
			return holder;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {
			Object[] item = mTextBooks.get(position);
			// The cover's type decides how it is shown: book covers are decoded from bytes, the
			// download entry uses its drawable id.
			if (item[1] instanceof byte[]) {
				byte[] bytes = (byte[]) item[1];
				holder.mPostImg.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
			} else {
				int res = (int) item[1];
				holder.mPostImg.setImageResource(res);
			}
			holder.mTextTitle.setText((String) item[0]);
			holder.itemView.setTag(Integer.valueOf(position));
			holder.layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openBook(position);			
				}
			});
			
			// On a menu key-down over a book row, a confirmation dialog appears; on confirm the
			// file is deleted, and only if deletion succeeds is the row removed and the grid
			// refreshed. Returning false lets the key event continue to default handling.
			holder.layout.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU) {
						final Object[] item = mTextBooks.get(position);
						if (!((String) item[0]).equals("下载更多课件")) {
							new AlertDialog.Builder(DesktopActivity.this)
							.setTitle("删除")
							.setMessage("确定删除课本\"" + item[0] + "\"?")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									File file = new File((String) item[2]);
									if (!file.delete()) {
										return;
									}
									mTextBooks.remove(position);
									mAdapter.notifyDataSetChanged();
								}
							})
							.setNegativeButton("取消", null)
							.show();
						}
					}
					return false;
				}
			});
			
			// Lets the tile take focus so it receives D-pad and menu key events.
			holder.layout.setFocusableInTouchMode(true);
		}

		@Override
		public int getItemCount() {
			return mTextBooks.size();
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			public LinearLayout layout;
			public ImageView mPostImg;
			public TextView mTextTitle;

			public ViewHolder(View itemView) {
				super(itemView);
				// Scales the inflated tile's dimensions with AutoLayout before its child views are
				// looked up.
				AutoUtils.autoSize(itemView);
				layout = itemView.findViewById(R.id.layout_book);
				mPostImg = itemView.findViewById(R.id.iv_image);
				mTextTitle = itemView.findViewById(R.id.tv_title);
			}
		}
	}
}
