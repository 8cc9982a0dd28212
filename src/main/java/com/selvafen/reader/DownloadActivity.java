/*
 * Lets a user filter textbooks from a content provider by module, grade and publisher, shows the
 * matches in a five-column grid, and either downloads a book through a bound service or opens the
 * copy already on the device. Each spinner change rebuilds an SQL selection, reloads the list,
 * marks books whose files exist locally and installs a fresh adapter. Download progress arrives on
 * binder callbacks, is stored per book id in a concurrent map, and is shown through a Handler that
 * refreshes the grid on the main thread. Spinner listeners are detached while adapters are rebuilt
 * and reattached at the end of loadBooks. D-pad focus moves between the spinner row and the grid
 * by toggling spinner focusability.
 */
package com.selvafen.reader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selvafen.reader.common.ImageLoadUtil;
import com.selvafen.reader.common.VolidateBook;
import com.selvafen.reader.widget.MetroViewBorderImpl;
import com.selvafen.reader.widget.RoundProgressBar;
import com.zhy.autolayout.utils.AutoUtils;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One onItemSelected implementation serves all three spinners and tells them apart by comparing
 * the parent view.
 */
public class DownloadActivity extends BaseActivity implements android.widget.AdapterView.OnItemSelectedListener {
    private LinearLayout spinnerLayout;
    private RecyclerView ryGrade;
    private Spinner spinnerModule;
    private Spinner spinnerGrade;
    private Spinner spinnerPress;

    private static final String[] MODULES = {
            "课本点读", "学前教育"
    };

    private static final String[] READER_GRADES = {
            "一年级", "二年级", "三年级",
            "四年级", "五年级", "六年级",
            "七年级", "八年级", "九年级", "全部"
    };
    private static final String[] PRESCHOOL_GRADES = {"幼儿园"};
    /**
     * Replaced on every load; the adapter holds this same list, so a BookInfo changed by a
     * download listener shows up on the next refresh.
     */
    private List<BookInfo> mBooks = new ArrayList<>();
    private List<String> publishers = new ArrayList<>();
    /**
     * Switches between the two grade arrays with the module; its indices are both spinner
     * positions and the basis for stored grade numbers.
     */
    private String[] grades = READER_GRADES;
    private String curModule = MODULES[0];
    private String curGrade = READER_GRADES[0];
    private String curPublisher = "";
    private String curLoadKey = "";
    private boolean isFirst = true;
    private MetroViewBorderImpl mMetroViewBorderImpl;
    /**
     * Adapter position of the grid item that last gained focus, read by onKeyDown to decide
     * whether up-navigation may return to the spinners.
     */
    private int bookFocusIndex = 0;
    /**
     * Queried both for the publisher list and for the book rows.
     */
    public static final Uri TEXTBOOK = Uri.parse("content://com.selvafen.reader.SyncDataProvider/textbook");
    private IDownload mDownload;
    /**
     * Maps book id to percent (0 to 100). An entry exists only while a download is running; it is
     * written from binder threads and read in onBindViewHolder, and because it is keyed by id,
     * progress still shows after the list is reloaded.
     */
    private Map<String, Integer> mDownloads = new ConcurrentHashMap<>();
    private final static int MSG_REFRESH = 0x1230;
    private MenuItemAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.download_activity);
        // The connection is asynchronous, so mDownload stays null until onServiceConnected runs.
        bindDownload();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call made in onCreate.
        unbindService(connection);
    }

    private void bindDownload(){
        // The package is set so the action intent resolves to a service in this app.
        Intent intent = new Intent("com.selvafen.reader.DownloadService");
        intent.setPackage("com.selvafen.reader");
        bindService(intent,connection, Context.BIND_AUTO_CREATE);
    }

    private void initView() {
        spinnerLayout = findViewById(R.id.spinner_layout);
        ryGrade = findViewById(R.id.ry_grade);
        spinnerModule = findViewById(R.id.spinner_module);
        spinnerGrade = findViewById(R.id.spinner_grade);
        spinnerPress = findViewById(R.id.spinner_press);

        mMetroViewBorderImpl = new MetroViewBorderImpl(this);
        mMetroViewBorderImpl.setScale(1f);
        mMetroViewBorderImpl.setBackgroundResource(R.drawable.focus2, 40);
        // The focus border follows focus inside both the spinner row and the grid.
        mMetroViewBorderImpl.attachTo(spinnerLayout);
        mMetroViewBorderImpl.attachTo(ryGrade);

        // With no item animator, the frequent notifyDataSetChanged calls from progress updates
        // redraw without change animations.
        ryGrade.setItemAnimator(null);
        // The RecyclerView itself takes no focus; its item views do, since onBindViewHolder makes
        // each one focusable.
        ryGrade.setFocusable(false);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 5);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        ryGrade.setLayoutManager(layoutManager);

        spinnerModule.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, MODULES));
        spinnerModule.setSelection(0);
        spinnerModule.setOnFocusChangeListener(mSpinnerFocusChangeListener);

        // resetSpinner clears this listener again and loadBooks reattaches it, together with the
        // other two.
        spinnerModule.setOnItemSelectedListener(this);

        resetSpinner();
    }

    /**
     * Runs on startup and on every module change. All listeners are cleared first, so setAdapter
     * and setSelection here do not call onItemSelected while grades and publishers are half
     * rebuilt.
     */
    private void resetSpinner() {
        spinnerModule.setOnItemSelectedListener(null);
        spinnerGrade.setOnItemSelectedListener(null);
        spinnerPress.setOnItemSelectedListener(null);
        if (curModule.equals("课本点读")) {
            grades = READER_GRADES;
        } else {
            grades = PRESCHOOL_GRADES;
        }
        // Grade and publisher both go back to the first entry. getPublisher always returns at
        // least one entry, so get(0) has an element.
        curGrade = grades[0];
        publishers = getPublisher();
        curPublisher = publishers.get(0);

        //年级
        spinnerGrade.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, grades));
        // curGrade is grades[0], so this selects position 0.
        spinnerGrade.setSelection(getGradeSelect(curGrade));
        spinnerGrade.setOnFocusChangeListener(mSpinnerFocusChangeListener);
        //出版社
        spinnerPress.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, publishers));
        spinnerPress.setSelection(getPressSelect(curPublisher));
        spinnerPress.setOnFocusChangeListener(mSpinnerFocusChangeListener);
        loadBooks();
    }

    //通过所选中的module，获取对应的教材的出版社
    public List<String> getPublisher() {
        String module = curModule;
        List<String> press = new ArrayList<>();

        try {
            //通过module获取数据库中出版社，按教材数量排序返回出版社列表
            String selection = "module = ? group by publisher ORDER BY count(*) desc";
            Cursor cursor = getContentResolver().query(TEXTBOOK, new String[]{"publisher"}, selection, new String[]{module}, null);
            if (null != cursor) {
                int columnIndex = cursor.getColumnIndex("publisher");
                if (-1 != columnIndex) {
                    while (cursor.moveToNext()) {
                        press.add(cursor.getString(columnIndex));
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (press.size()<=0){
            press.add("全部");
        }
        return press;
    }

    //获取年级对应的序号，前端写死的。
    private int getGradeIndex(String grade) {
        for (int i = 0; i < grades.length; i++)
            if (grade.equals(grades[i]))
                return curModule.equals("学前教育") ? i : i + 1;
        return 1;
    }

    //获取“年级”spanner中的下标
    private int getGradeSelect(String grade) {
        for (int i = 0; i < grades.length; i++)
            if (grades[i].equals(grade))
                return i;
        return 0;
    }

    //获取“出版社”spanner中的下标
    private int getPressSelect(String press) {
        for (int i = 0; i < publishers.size(); i++)
            if (publishers.get(i).equals(press))
                return i;
        return 0;
    }

    /**
     * Builds one BookInfo per row. A column the cursor lacks leaves that field at null, or 0 for
     * grade. If the query throws, the exception is printed and the books collected so far are
     * returned. A null cursor gives an empty list.
     */
    private List<BookInfo> loadBooks(String selection, String[] selectionArgs) {
        List<BookInfo> bookInfos = new ArrayList<>();
        try {
            Cursor cursor = getContentResolver().query(TEXTBOOK, null, selection, selectionArgs, null);
            //在数据库表中取出所有满足条件的书本然后生成BookInfo，放入List
            if (null != cursor) {
                int indexId = cursor.getColumnIndex("id");
                int indexName = cursor.getColumnIndex("name");
                int indexIcon = cursor.getColumnIndex("icon");
                int indexModule = cursor.getColumnIndex("module");
                int indexSubject = cursor.getColumnIndex("subject");
                int indexPublisher = cursor.getColumnIndex("publisher");
                int indexGrade = cursor.getColumnIndex("grade");
                int indexPart = cursor.getColumnIndex("part");
                int indexPath = cursor.getColumnIndex("path");
                while (cursor.moveToNext()) {
                    BookInfo bookInfo = new BookInfo();
                    if (-1 != indexId) {
                        bookInfo.id = cursor.getString(indexId);
                    }
                    if (-1 != indexName) {
                        bookInfo.name = cursor.getString(indexName);
                    }
                    if (-1 != indexIcon) {
                        bookInfo.icon = cursor.getString(indexIcon);
                    }
                    if (-1 != indexModule) {
                        bookInfo.module = cursor.getString(indexModule);
                    }
                    if (-1 != indexSubject) {
                        bookInfo.subject = cursor.getString(indexSubject);
                    }
                    if (-1 != indexPublisher) {
                        bookInfo.publisher = cursor.getString(indexPublisher);
                    }
                    if (-1 != indexGrade) {
                        // grade is the only column read as a number; it matches the values
                        // produced by getGradeIndex.
                        bookInfo.grade = cursor.getInt(indexGrade);
                    }
                    if (-1 != indexPart) {
                        bookInfo.part = cursor.getString(indexPart);
                    }
                    if (-1 != indexPath) {
                        bookInfo.path = cursor.getString(indexPath);
                    }
                    bookInfos.add(bookInfo);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookInfos;
    }

    /**
     * While a spinner has focus, DPAD_UP is consumed, so focus cannot leave the spinner row
     * upward.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (isSpinnerFocus) {
                return true;
            }
            // Spinners become focusable again when the grid is empty or the last focused item is
            // at position 5 or less. For example, position 3 lets up-navigation reach the spinners
            // and position 7 does not. The event then goes to the default handling.
            if (null == mAdapter || bookFocusIndex <= 5) {
                setSpinnerFocusable(true);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The grade goes into the clause as a number, and the publisher is bound as an argument.
     * Example: reader module, "三年级", publisher P gives "module = ? and grade = 3 and publisher =
     * ?" with arguments [module, P]. Choosing "全部" drops that condition.
     */
    private void loadBooks() {
        String selection = "module = ?";
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(curModule);
        if (!curGrade.equals("全部"))
            selection += " and grade = " + getGradeIndex(curGrade);
        if (!curPublisher.equals("全部")) {
            selection += " and publisher = ?";
            selectionArgs.add(curPublisher);
        }
        mBooks = loadBooks(selection, selectionArgs.toArray(new String[0]));
        // This must run before the adapter is created, so the first bind already sees localPath.
        getLocalFile();

        if (null == mBooks || 0 >= mBooks.size()) {
            // A null mAdapter also makes onKeyDown allow up-navigation and makes the refresh
            // Handler do nothing.
            ryGrade.setAdapter(null);
            mAdapter = null;
            Toast.makeText(this, "没有课本", Toast.LENGTH_SHORT).show();
        } else {
            mAdapter = new MenuItemAdapter(this, mBooks);
            mAdapter.setHasStableIds(true);
            ryGrade.setAdapter(mAdapter);
            ryGrade.scrollToPosition(0);
        }

        // Listeners come back only after the new adapter is installed, which ends the detach
        // period started in resetSpinner.
        spinnerModule.setOnItemSelectedListener(DownloadActivity.this);
        spinnerGrade.setOnItemSelectedListener(DownloadActivity.this);
        spinnerPress.setOnItemSelectedListener(DownloadActivity.this);
    }

    /**
     * External storage is used when it is mounted, otherwise internal storage. onFinish repeats
     * this choice, so the recorded localPath matches the filename given to the service.
     */
    private String getDownloadDir(){
        String dir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = getExternalDir();
        }else{
            dir = getInternalDir();
        }
        return dir;
    }

    /**
     * Internal storage is checked first and external second, so a file present in both ends with
     * the external path.
     */
    private void getLocalFile(){
        getLocalFile(getInternalDir());
        getLocalFile(getExternalDir());
    }
    private void getLocalFile(String localDir) {
        for (BookInfo bookInfo : mBooks) {
            // The "点读机/" segment is removed from the table path. The local file is the directory
            // plus the rest of the path, the same rule used for the download target and in
            // onFinish.
            String localPath = localDir + bookInfo.path.replaceAll("点读机/", "");
            File file = new File(localPath);
            if(file.exists()){
                bookInfo.localPath = localPath;
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A module change rebuilds grades, publishers and both spinners. A grade or publisher
        // change only reloads the books.
        if (parent == spinnerModule) {
            curModule = MODULES[position];
            resetSpinner();
        } else if (parent == spinnerGrade) {
            curGrade = grades[position];
            loadBooks();
        } else {
            curPublisher = publishers.get(position);
            loadBooks();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * One table row. localPath does not come from the table: it is set when the file is found on
     * disk or a download finishes, and null means the book is not on the device.
     */
    private class BookInfo implements Serializable {
        public String id;
        public String name;
        public String icon;
        public String module;
        public String subject;
        public String publisher;
        public int grade;
        public String part;
        public String path;
        public String localPath;
    }

    /**
     * URL-encodes the first two slash-separated segments separately and joins them with a literal
     * "/", so the separator is not encoded. Segments after the second are not included. For
     * example, "a b/c.zip" becomes "a+b/c.zip", because URLEncoder turns a space into "+".
     */
    private String urlEncode(String path){
        try {
            String[] paths = path.split("/");
            paths[0]= URLEncoder .encode(paths[0], "utf-8");
            paths[1]= URLEncoder .encode(paths[1], "utf-8");
            path = paths[0]+"/"+paths[1];
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return path;
    }
    public class MenuItemAdapter extends RecyclerView.Adapter<MenuItemAdapter.ViewHolder> {
        private Context mContext;
        private List<BookInfo> mBooks = null;
        /**
         * Ring colours are read once per adapter instead of on every bind.
         */
        private int white = 0;
        private int roundColor = 0;
        private int black  = 0;
        public MenuItemAdapter(Context context, List<BookInfo> mBooks) {
            this.mContext = context;
            this.mBooks = mBooks;
            black = mContext.getResources().getColor(R.color.colorPrimary);
            white = mContext.getResources().getColor(R.color.whiteColor);
            roundColor = mContext.getResources().getColor(R.color.roundColor);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_book, parent, false);
            ViewHolder vh = new ViewHolder(view);
            // The ring width and text size are given in dp and converted to pixels for the current
            // density.
            vh.roundProgressBar.setRoundWidth(DimenUtils.dip2px(mContext, 3));
            vh.roundProgressBar.setCircleColor(white);
            vh.roundProgressBar.setTextColor(black);
            vh.roundProgressBar.setTextSize(DimenUtils.dip2px(mContext, 18));
            vh.roundProgressBar.setCircleProgressColor(roundColor);
            vh.roundProgressBar.setTextIsDisplayable(true);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder vh, final int position) {
            final BookInfo mBook = mBooks.get(position);
            if (!TextUtils.isEmpty(mBook.icon)) {
                // The cover URL is the image base plus the encoded icon path. With no icon, a
                // bundled placeholder is shown.
                String photoUrl = "http://books.example/image/"+urlEncode(mBook.icon);
                ImageLoadUtil.loadImageView(photoUrl, vh.ivImage);
            } else
                vh.ivImage.setImageResource(R.drawable.reader_item);

            vh.tvTitle.setText(mBook.name);
            vh.itemView.setFocusable(true);

            // Focusing an item records its position and makes the spinners unfocusable, so
            // up-navigation stays inside the grid until onKeyDown lets it out.
            vh.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        bookFocusIndex = position;
                        setSpinnerFocusable(false);
                    }
                }
            });
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final BookInfo bookInfo = mBooks.get(position);
                    // With no local copy, a download starts. Otherwise the local path is handed to
                    // VolidateBook.
                    if(bookInfo.localPath == null){
                        try {
                            // The threshold is 100 × 1024 × 1024 = 104,857,600 bytes. Falling
                            // below it only shows a warning, and the download still starts.
                            if(getAvailableSize()<100*1024*1024)
                                Toast.makeText(DownloadActivity.this, "空间不足,可能影响正常使用", Toast.LENGTH_SHORT).show();
                            vh.ivFlag.setVisibility(View.VISIBLE);
                            vh.ivFlag.setBackgroundResource(R.drawable.down_begin);
                            vh.roundProgressBar.setMax(100);
                            vh.roundProgressBar.setVisibility(View.VISIBLE);
                            // The 0 entry is stored before the service call, so a rebind before
                            // the first progress callback still shows the ring.
                            mDownloads.put(bookInfo.id, 0);
                            String filename = getDownloadDir()+bookInfo.path.replaceAll("点读机/", "");
                            String url = "http://www.books.example/download/"+urlEncode(bookInfo.path);
                            // The listener's binder goes to the service, and its callbacks run on
                            // a binder thread rather than the main thread.
                            mDownload.download(filename,url,new BookDownloadListener(bookInfo).asBinder());
                        } catch (Exception e) {
                            e.printStackTrace();
                            mDownloads.remove(bookInfo.id);
                            vh.ivFlag.setVisibility(View.GONE);
                            vh.roundProgressBar.setVisibility(View.GONE);
                        }
                    }else{
                        new VolidateBook(DownloadActivity.this,bookInfo.localPath,0).execute(new String[]{bookInfo.localPath});
                    }
                }
            });

            // Recycled views keep earlier state, so every branch sets visibility explicitly. A
            // local file shows the finished flag, an id in mDownloads shows the ring at the stored
            // percent, and anything else hides both.
            if(!TextUtils.isEmpty(mBook.localPath)){
                vh.ivFlag.setVisibility(View.VISIBLE);
                vh.ivFlag.setBackgroundResource(R.drawable.down_finish);
                vh.roundProgressBar.setVisibility(View.GONE);
            }else {
                if (mDownloads.containsKey(mBook.id)) {
                    Integer p = mDownloads.get(mBook.id);
                    vh.ivFlag.setVisibility(View.VISIBLE);
                    vh.ivFlag.setBackgroundResource(R.drawable.down_begin);
                    vh.roundProgressBar.setVisibility(View.VISIBLE);
                    vh.roundProgressBar.setMax(100);
                    vh.roundProgressBar.setProgress(p);
                    vh.roundProgressBar.setPause(false);
                } else {
                    vh.ivFlag.setVisibility(View.GONE);
                    vh.roundProgressBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mBooks != null ? mBooks.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public List<BookInfo> getBooks() {
            return mBooks;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            ImageView ivImage;
            TextView tvTitle;
            FrameLayout layoutBook;
            RoundProgressBar roundProgressBar;
            ImageView ivFlag;

            public ViewHolder(View itemView) {
                super(itemView);
                ivImage = itemView.findViewById(R.id.iv_image);
                tvTitle = itemView.findViewById(R.id.tv_title);
                layoutBook = itemView.findViewById(R.id.layout_book);
                roundProgressBar = itemView.findViewById(R.id.roundProgressBar);
                ivFlag = itemView.findViewById(R.id.iv_flag);
                AutoUtils.autoSize(itemView);
            }
        }
    }

    /**
     * Toggled by grid focus (off) and by onKeyDown (on), so the D-pad reaches the spinners only
     * from the top of the grid or when the grid is empty.
     */
    private void setSpinnerFocusable(boolean focusable) {
        spinnerModule.setFocusable(focusable);
        spinnerGrade.setFocusable(focusable);
        spinnerPress.setFocusable(focusable);
    }

    /**
     * Shared by all three spinners through one focus listener; it reflects the focus change that
     * happened most recently.
     */
    private boolean isSpinnerFocus = false;
    private View.OnFocusChangeListener mSpinnerFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            isSpinnerFocus = hasFocus;
            // While a spinner is focused the border is transparent. It returns to the focus2
            // drawable when focus leaves.
            if (hasFocus) {
                mMetroViewBorderImpl.setBackgroundColor(
                        getResources().getColor(android.R.color.transparent), 0);
            } else {
                mMetroViewBorderImpl.setBackgroundResource(R.drawable.focus2,
                        40);
            }
        }
    };

    /**
     * Each method adds 0.5 and truncates, which rounds positive results to the nearest whole
     * number. For example, dip2px(3) at density 1.5 gives (int) 5.0 = 5.
     */
    public static class DimenUtils {
        /**
         * 根据手机的分辨率从 sp 的单位 转成为 px(像素)
         */
        public static int sp2px(Context context, float spValue) {
            final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
            return (int) (spValue * fontScale + 0.5f);
        }

        /**
         * 根据手机的分辨率从 px(像素) 的单位 转成为 sp
         */
        public static int px2sp(Context context, float pxValue) {
            final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
            return (int) (pxValue / fontScale + 0.5f);
        }

        /**
         * 根据手机的分辨率将dip的单位转成px(像素)
         */
        public static int dip2px(Context context, int dipValue) {
            float scale = context.getResources().getDisplayMetrics().density;
            return (int) (0.5F + dipValue * scale);
        }

        /**
         * 根据手机的分辨率将 px(像素)值 转成 dip 值
         */
        public static int px2dip(Context context, float pxValue) {
            float scale = context.getResources().getDisplayMetrics().density;
            return (int) (0.5F + pxValue / scale);
        }
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there. Binder callbacks
     * post MSG_REFRESH here instead of touching views directly.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH) {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Sets mDownload when the service connects and clears it when the connection drops.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDownload = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDownload = IDownload.Stub.asInterface(service);
        }
    };

    /**
     * One listener per started download. It keeps the BookInfo taken from the list, so onFinish
     * updates the same object the adapter shows.
     */
    class BookDownloadListener extends IOnDownloadListener.Stub{

        private long lastTime = System.currentTimeMillis();
        private BookInfo bookInfo;

        public BookDownloadListener(BookInfo bookInfo) {
            this.bookInfo = bookInfo;
        }

        @Override
        public void onStart() throws RemoteException {

        }

        @Override
        public void progress(long position, long length) throws RemoteException {
            long time = System.currentTimeMillis();
            if(time - lastTime > 500){
                //元素更新完之后，给handle发送一个通知
                mDownloads.put(bookInfo.id,(int)(position*100/length));
                mHandler.sendMessage(mHandler.obtainMessage(MSG_REFRESH));
                lastTime = time;
            }
        }

        @Override
        public void onFinish() throws RemoteException {
            try {
                String localDir = getDownloadDir();
                String filename = bookInfo.path.replaceAll("点读机/", "");
                bookInfo.localPath = localDir + filename;
                mDownloads.remove(bookInfo.id);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_REFRESH));
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onException() throws RemoteException {

        }
    }

    /**
     * Free bytes on external storage, found as block size times available blocks. For example,
     * 4096 × 25,600 = 104,857,600, exactly the warning threshold used on click.
     */
    private long getAvailableSize(){
        File path= Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();//each block has many bytes
        long availableBlocks = stat.getAvailableBlocks();
        return blockSize*availableBlocks;
    }
}
