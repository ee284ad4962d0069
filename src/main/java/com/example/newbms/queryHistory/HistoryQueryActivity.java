/*
 * Requests stored history records over the Bluetooth link handled by DataProcess, collects the
 * returned byte chunks, turns them into table rows, and shows, pages and exports them. The read
 * button sends the request and starts a one-second poll. Chunks arrive through the "hisDataAccept"
 * local broadcast into saveData, which treats the first chunk as a 16-byte header holding the
 * frame count and appends the rest to dataArr. handleData, run by the poll, waits for the end
 * marker or for reading to stop, splits dataArr into frames and parses them on a worker thread
 * with History_ProcessData into mListData. The rows are then shown 50 at a time or written to .xls
 * files in 10000-row batches, and static fields carry state between the static parsers and this
 * instance, so onCreate must create mHandler before data arrives and onDestroy clears those
 * fields.
 */
package com.example.newbms.queryHistory;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.newbms.BLE.BLEActivity;
import com.example.newbms.DataProcess;
import com.example.newbms.R;
import com.example.newbms.others.ExcelUtils;
import com.example.newbms.others.FileUtils;
import com.example.newbms.others.HexUtil;
import com.example.newbms.others.ToastUtil;
import com.example.newbms.parentActivity;
import com.example.newbms.queryHistory.widget.CommonViewHolder;
import com.example.newbms.queryHistory.widget.HRecyclerView;
import com.example.newbms.queryHistory.widget.SuperRecycler;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryQueryActivity extends parentActivity
        implements SuperRecycler.OnBottomCallback {

    /**
     * Parsed rows, one List<String> per frame, filled by History_ProcessData on the parse thread
     * and read by paging and export on the main thread; onCreate replaces it and onDestroy sets it
     * to null, which the static parser checks before adding a row.
     */
    public static volatile ArrayList<List<String>> mListData = new ArrayList<>();
    /**
     * Number of rows that each addPageData call copies into the adapter.
     */
    private static final int PAGE_SIZE = 50;
    public static final String FILE_FOLDER = "aaBMS";
    /**
     * Shown only in the text of the export toast; the files themselves go under the path from
     * FileUtils.getSaveExcelPath plus FILE_FOLDER.
     */
    public static final String SAVE_FILE_FOLDER = "Android/data/com.example.newbms/files" + "/" + FILE_FOLDER;
    private static EditText mLoopEt;
    /**
     * First column of the most recently parsed row; cleared on each read button press and in
     * onDestroy.
     */
    private static String lastRecordNum = null;
    /**
     * Main-thread handler created by setDataTask; saveData sends it message 1 once the header's
     * frame count is stored.
     */
    private static Handler mHandler;
    /**
     * The self-reposting poll task; startHandler replaces it and stopHandler clears it, so null
     * means no poll is scheduled.
     */
    private static Runnable mRunnable;
    private static ProgressBar mProgress;
    private static TextView mReadingTv;
    private static final String TAG = "his";
    /**
     * Row counter reset to 0 before each read; History_ProcessData uses it to tag only the first
     * parsed row with the frame count.
     */
    public static int frameCnt;
    private HRecyclerView mRecycleView;
    private CoinAdapter mCoinAdapter;
    private Button mReadBt;
    /**
     * Rows currently handed to the adapter, a growing prefix of mListData extended one page at a
     * time.
     */
    private ArrayList<List<String>> mAllPageData;
    private MyBroadcastReceiver receiver = new MyBroadcastReceiver();
    private HisDataBroadcastReceiver dataReceiver = new HisDataBroadcastReceiver();
    private LoadingDialog mLoading;
    private LoadingDialog mHandleLoading;
    private Button mExportBtn;
    private static Context mContext;
    /**
     * Raw bytes received for the current read: the 16-byte header chunk followed by every later
     * chunk, ending in a 16-byte end marker once the read completes.
     */
    private static byte[] dataArr;
    private Handler handler = new Handler();
    private TextView mFrameCountTv;
    private EditText mFrameLastTv;
    /**
     * Cell count that sets the header columns, the minimum payload length and the balance width;
     * read from DataProcess in onCreate and reset to 0 in onDestroy.
     */
    private static int cellNum;
    /**
     * True from a started read until it finishes or is stopped; while it is true, pressing the
     * read button in its read state starts nothing.
     */
    private boolean isReading = false;
    /**
     * Next page to append; setData resets it together with lastPage.
     */
    private int pageIndex = 0;
    private boolean lastPage = false;

    /**
     * 导出excel文件存放的路径及名称
     */
    private String saveFileName;

    private FrameLayout loadingContent;

    private TextView mFrameLenTv;

    private Button mPathBtn;

    /**
     * * 最大保存数据
     */
    private int max_save = 100000;

    // 分批导出
    private int exportLen = 10000;
    /**
     * Next batch number for exportData; reset to 0 on each export click and advanced after each
     * batch is cut, so batch n is written with file suffix n+1.
     */
    private int exportIndex = 0;

    /**
     * Callback that exportData passes to ExcelUtils.writeObjListToExcel; its success method either
     * chains the next batch or ends the export.
     */
    public interface ExportCallback {
        void success();
    }

    /**
     * Sizes max_save from memory, resets the static state left by any earlier instance, builds the
     * views, creates mHandler, asks for storage permissions and registers both receivers.
     */
    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        // getTotalMemory returns whole GiB, and more memory allows more rows to be kept. For
        // example, 7,800,000 kB is 7 GiB, which keeps 100000 rows. A failed read returns 0 and,
        // like less than 3 GiB, keeps 10000 rows.
        long totalMemory = getTotalMemory();
        if (totalMemory < 3) {
            max_save = 10000;
        } else if (totalMemory >= 39) {
            max_save = 460000;
        } else if (totalMemory >= 35) {
            max_save = 400000;
        } else if (totalMemory >= 29) {
            max_save = 360000;
        } else if (totalMemory >= 25) {
            max_save = 300000;
        } else if (totalMemory >= 21) {
            max_save = 260000;
        } else if (totalMemory >= 17) {
            max_save = 200000;
        } else if (totalMemory >= 11) {
            max_save = 140000;
        } else if (totalMemory >= 7) {
            max_save = 100000;
        } else if (totalMemory >= 5) {
            max_save = 60000;
        } else if (totalMemory >= 3) {
            max_save = 40000;
        }
        // The application context is kept statically so the static getWorkStatus can read string
        // resources; onDestroy clears it.
        mContext = getApplicationContext();
        // These fields are static and outlive an earlier instance, so each new screen starts with
        // no rows, no raw buffer and a zero row counter.
        frameCnt = 0;
        mListData = new ArrayList<>();
        dataArr = null;
        // Keeps the high byte of entry 39; for example 0x1000 gives 16 cells.
        cellNum = DataProcess.mainInfoArray[39] >> 8;
        initView();
        mLoading = new LoadingDialog(this).setLoadingText(getResources().getString(R.string.loading));
        // Must run before any chunk reaches saveData, which sends its message through mHandler.
        setDataTask();

        // Each permission is asked for in its own request, with request codes 1 and 2.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, 1);
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE
        }, 2);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lastHistoryData");
        // The "lastHistoryData" receiver is registered on the context, while data chunks come only
        // through LocalBroadcastManager below; both receivers are unregistered in onDestroy.
        registerReceiver(receiver, intentFilter);

        IntentFilter dataIntentFilter = new IntentFilter();
        dataIntentFilter.addAction("hisDataAccept");
        // Chunk broadcasts sent through LocalBroadcastManager reach dataReceiver and from there
        // saveData.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(dataReceiver, dataIntentFilter);
    }

    private void testFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] localData_Array = FileUtils.readStringFromAssets(getApplicationContext());
                saveData(localData_Array);
                DataProcess.frameNum = 1000;
                startHandler();
            }
        }).start();
    }

    private void testSampleFrames() {
        String raw = "55 AA 00 00 AA 55 01 01 40 41 01 00 3D 00 00 00";
        String[] tempArray = raw.split(" ");
        byte[] mixArray = new byte[tempArray.length];
        for (int i = 0; i < tempArray.length; i++) {
            byte b = hexToByte(tempArray[i]);
            mixArray[i] = b;
        }
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        saveData(mixArray);
        DataProcess.frameNum = 10;
        for (int i = 0; i < DataProcess.frameNum; i++) {
            String raw1 = "55 AA 00 00 AA 55 01 00 40 47 03 00 00 00 00 41 56 0B 0F 09 16 13 03 5A 64 00 00 00 00 00 00 00 00 00 40 00 00 00 00 5E 10 5E 10 60 10 61 10 5D 10 60 10 5F 10 61 10 5E 10 61 10 5E 10 5F 10 63 10 62 10 5B 10 60 10 5F 10 5F 10 19 1A 1A 1C 1C 20";
            String[] tempArray1 = raw1.split(" ");
            byte[] mixArray1 = new byte[tempArray1.length];
            for (int j = 0; j < tempArray1.length; j++) {
                byte b = hexToByte(tempArray1[j]);
                mixArray1[j] = b;
            }
            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            saveData(mixArray1);
        }
        String raw2 = "55 AA 00 00 AA 55 01 FF 4F 04 FF FF FF FF 46 6C ";
        String[] tempArray2 = raw2.split(" ");
        byte[] mixArray2 = new byte[tempArray2.length];
        for (int i = 0; i < tempArray2.length; i++) {
            byte b = hexToByte(tempArray2[i]);
            mixArray2[i] = b;
        }
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        saveData(mixArray2);
        startHandler();
    }

    /**
     * Reads the first line of /proc/meminfo, takes its second whitespace-separated token as a kB
     * count and turns it into whole GiB by integer division; an IOException leaves the result at
     * 0.
     */
    private long getTotalMemory() {
        long result = 0;
        try {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(fr, 8192);
            String text = br.readLine();
            String[] array = text.split("\\s+");
            // For example "MemTotal: 3900000 kB" gives 3900000 / 1024 = 3808, then 3808 / 1024 = 3
            // after truncation.
            result = Integer.valueOf(array[1]) / 1024 / 1024;
            br.close();
        } catch (IOException ignored) {

        }
        return result;
    }

    /**
     * Parses one hex token and keeps its low 8 bits, so "FF" gives 255 and then the byte -1.
     */
    public byte hexToByte(String val) {
        return (byte) (Integer.parseInt(val, 16));
    }

    /**
     * Builds mHandler, which reacts only to message 1, sent by saveData after the header's frame
     * count is stored.
     */
    @SuppressLint("HandlerLeak")
    private void setDataTask() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    if (mProgress != null && DataProcess.frameNum > 0) {
                        // The progress maximum is the expected byte total for the announced frame
                        // count; for 10 frames it is 10 * 75 + 32 = 782. handleData sets progress
                        // against the same formula.
                        mProgress.setMax(DataProcess.frameNum * 75 + 16 * 2);
                    }
                    if (mFrameCountTv != null && DataProcess.frameNum > 0) {
                        mFrameCountTv.setText(String.valueOf(DataProcess.frameNum));
                    }
                    // A header count of -1 (all four count bytes 0xFF) shows the read error and a
                    // count of 0 shows the no-records message; neither changes the progress
                    // maximum or the count text.
                    if (DataProcess.frameNum == -1) {
                        Toast.makeText(getApplicationContext(), R.string.historyReadErr, Toast.LENGTH_LONG).show();
                    }
                    if (DataProcess.frameNum == 0) {
                        Toast.makeText(getApplicationContext(), R.string.historyReadNone, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
    }

    /**
     * Rebuilds the table from mListData: resets paging, sets the header from getTitle, creates a
     * new adapter over an empty mAllPageData and appends the first page. With no rows it only
     * shows a toast and returns before touching the table.
     */
    private void setData() {
        if (mListData == null || mListData.size() == 0) {
            ToastUtil.show(getApplicationContext(), getResources().getString(R.string.his_read_none));
            return;
        }


        pageIndex = 0;
        lastPage = false;
        mAllPageData = new ArrayList<>();
        // Header and rows line up only because getTitle and History_ProcessData produce the same
        // column count for the same cellNum.
        mRecycleView.setHeaderListData(getTitle(cellNum).toArray(new String[0]));
        mCoinAdapter = new CoinAdapter(getApplicationContext(), mAllPageData, R.layout.item_layout, cellNum
                , new CommonViewHolder.onItemCommonClickListener() {
            @Override
            public void onItemClickListener(int pos) {
            }

            @Override
            public void onItemLongClickListener(int pos) {

            }
        });
        mRecycleView.setAdapter(mCoinAdapter);
        addPageData();

        mRecycleView.setVisibility(View.VISIBLE);
    }

    /**
     * Appends the next PAGE_SIZE rows of mListData to mAllPageData. With 120 rows, page 0 adds
     * rows 0 to 49 and page 1 adds 50 to 99. For page 2, to is 150, which is not below 120, so it
     * adds 100 to 119 and sets lastPage, after which calls return at once.
     */
    private void addPageData() {
        if (lastPage) {
            return;
        }
        int from = pageIndex * PAGE_SIZE;
        int to = from + PAGE_SIZE;
        List<List<String>> nowPageData;
        // subList is a view of mListData; addAll below copies its elements into mAllPageData, so
        // the adapter never holds the view itself.
        if (to < mListData.size()) {
            nowPageData = mListData.subList(from, to);
        } else {
            if (from < mListData.size()) {
                nowPageData = mListData.subList(from, mListData.size());
            } else {
                nowPageData = new ArrayList<>();
            }
            lastPage = true;
        }
        mAllPageData.addAll(nowPageData);
        // The inserted range starts at from, which equals the adapter's old size, because every
        // page before the last added exactly PAGE_SIZE rows.
        mCoinAdapter.notifyItemRangeInserted(from, nowPageData.size());
        pageIndex++;
    }

    /**
     * Empties the shown rows when a new read starts; the caller clears mListData separately.
     */
    private void reSetRecycleView() {
        mAllPageData.clear();
        mCoinAdapter.notifyDataSetChanged();
    }

    private void initView() {
        loadingContent = findViewById(R.id.loadingContent);
        // Returning true consumes every touch that reaches the loading overlay while it is visible
        // during an export.
        loadingContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mRecycleView = findViewById(R.id.id_hrecyclerview);
        // HRecyclerView calls onBottom when the list is scrolled to its end, which pages in more
        // rows.
        mRecycleView.setOnBottomListener(this);

        mFrameCountTv = findViewById(R.id.frame_count);
        mFrameLenTv = findViewById(R.id.frame_len);
        mFrameLastTv = findViewById(R.id.frame_last);

        mReadBt = findViewById(R.id.history_read);
        // One button both starts and stops a read; its current label decides which.
        mReadBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastRecordNum = null;
                String btnStr = mReadBt.getText().toString();
                // Start path: it needs a loop number and a connected link. It then clears rows and
                // raw data, sets DataProcess.frameNum to -1 until a header arrives, sends the
                // request and starts the poll.
                if (btnStr.equals(getApplicationContext().getString(R.string.histopryRead))) {
                    if (!isReading) {
                        if ("".equals(mLoopEt.getText().toString())) {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.historyErrHint), Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (!BLEActivity.BLEConnectState) {
                            String notConnected = getResources().getString(R.string.blue_not_connect);
                            Toast.makeText(getApplicationContext(), notConnected, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        DataProcess.finishFlag = false;
                        DataProcess.frameNum = -1;
                        frameCnt = 0;
                        if (mListData == null)
                            mListData = new ArrayList<>();
                        mListData.clear();
                        if (mCoinAdapter != null) {
                            reSetRecycleView();
                        }
                        dataArr = null;
                        DataProcess.isSendHis = true;
                        // The request value is the loop number plus 0x4000; a loop of 3 sends
                        // 0x4003.
                        DataProcess.pack_sendData(Integer.parseInt(mLoopEt.getText().toString()) + 0x4000, 0x00);
                        // Blocks the main thread for one second before the poll is scheduled.
                        SystemClock.sleep(1000);
                        // The poll runs even before any header comes; handleData keeps returning
                        // early until frameNum is positive and 16 bytes are present.
                        startHandler();
                        isReading = true;
                        setProgressVisible(true);
                        mProgress.setMin(0);
                        mReadBt.setText(R.string.historyStopRead);
                        mLoopEt.setEnabled(false);
                    }
                } else {
                    // Stop path: sends the five-argument form of the command and clears isSendHis,
                    // which makes the next poll in handleData parse whatever whole frames have
                    // already arrived.
                    DataProcess.pack_sendData(null, 1, Integer.parseInt(mLoopEt.getText().toString()) + 0x4000, 0x00, 0x00);
                    DataProcess.isSendHis = false;
                    setProgressVisible(false);
                    mReadBt.setText(R.string.histopryRead);
                    mLoopEt.setEnabled(true);
                    isReading = false;
                }
            }
        });

        // Runs the same stop sequence as the read button's stop path, and does nothing while the
        // loop field is blank.
        findViewById(R.id.history_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!"".equals(mLoopEt.getText().toString().trim())) {
                    DataProcess.pack_sendData(null, 1, Integer.parseInt(mLoopEt.getText().toString()) + 0x4000, 0x00, 0x00);
                    DataProcess.isSendHis = false;
                    setProgressVisible(false);
                    mReadBt.setText(R.string.histopryRead);
                    mLoopEt.setEnabled(true);
                    isReading = false;
                }

            }
        });

        mExportBtn = findViewById(R.id.export_excel);
        // Ensures the output folder exists, shows the overlay, resets batching and runs exportData
        // 600 ms later on the main thread. With no rows it does nothing, and a failed mkdirs shows
        // the permission hint instead.
        mExportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListData.size() == 0) {
                    return;
                }
                String path = FileUtils.getSaveExcelPath(getApplicationContext());
                File file = new File(path, FILE_FOLDER);
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        String openReadPermission = getResources().getString(R.string.open_read_permission);
                        ToastUtil.showLong(getApplicationContext(), openReadPermission);
                        return;
                    }
                }
                final String dirName = path + "/" + FILE_FOLDER;
                loadingContent.setVisibility(View.VISIBLE);
                // Both must be reset, because an earlier export leaves hasData false and
                // exportIndex past the end.
                exportIndex = 0;
                hasData = true;
                mFrameCountTv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exportData(dirName);
                    }
                }, 600);
            }
        });
        mLoopEt = findViewById(R.id.history_cycle);

        mProgress = findViewById(R.id.history_process);
        mReadingTv = findViewById(R.id.tv_reading);

        findViewById(R.id.title_menu).setVisibility(View.INVISIBLE);
        TextView titleText = findViewById(R.id.title_text);
        // The title shows the "bmsType" extra, or stays empty when that extra is absent.
        String type = getIntent().getStringExtra("bmsType");
        if (type == null) {
            type = "";
        }
        titleText.setText(type);
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the "historyBackAction" local broadcast before closing, just as
                // onBackPressed does.
                sendLocalBroadcast();
                finish();
            }
        });

        mPathBtn = findViewById(R.id.open_export_path);
        mPathBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryQueryActivity.this, FileListActivity.class);
                startActivity(intent);
            }
        });

        // Writes the whole raw buffer, header and marker included, as a hex text file named from
        // the "packNo" extra and the current time; nothing happens while dataArr is null or empty.
        findViewById(R.id.export_original).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataArr != null && dataArr.length > 0) {
                    String str = HexUtil.bytes2hex(dataArr, dataArr.length);

                    // 导出数据到文件
                    String txtFolder = FileUtils.getSaveExcelPath(getApplicationContext()) + "/" + FILE_FOLDER;
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date date = new Date(System.currentTimeMillis());
                    String name = getIntent().getStringExtra("packNo") + "_" + simpleDateFormat.format(date) + ".txt";
                    FileUtils.savaFile(str, txtFolder + "/" + name);
                    ToastUtil.show(getApplicationContext(), "success");
                }
            }
        });
    }

    /**
     * Stays true until exportData cuts the final batch; the write callback uses it to choose
     * between the next batch and finishing.
     */
    private boolean hasData = true;

    /**
     * Copies one batch of up to exportLen rows from mListData, writes it to its own .xls file on a
     * new thread, and on success calls itself for the next batch. With 25000 rows, batch 0 takes
     * rows 0 to 9999 and batch 1 takes 10000 to 19999. For batch 2, 25000 is not above 30000, so
     * it takes 20000 to 24999 and clears hasData, giving files suffixed _1, _2 and _3.
     */
    private void exportData(final String dirName) {
        final ArrayList<List<String>> saveData = new ArrayList<>();
        // The test is strictly greater, so exactly 20000 rows end in two full files, with no third
        // empty one.
        if (mListData.size() > (exportIndex + 1) * exportLen) {
            int fromIndex = exportIndex * exportLen;
            int toIndex = exportIndex * exportLen + exportLen;
            for (int i = fromIndex; i < toIndex; i++) {
                saveData.add(mListData.get(i));
            }
            exportIndex++;
        } else {
            int fromIndex = exportIndex * exportLen;
            for (int i = fromIndex; i < mListData.size(); i++) {
                saveData.add(mListData.get(i));
            }
            exportIndex++;
            hasData = false;
        }

        // 保存的文件名称
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(System.currentTimeMillis());
        // The batch number in the name is read after exportIndex was advanced, so it starts at 1;
        // the timestamp is taken again for each batch.
        final String fName = getIntent().getStringExtra("packNo") + "_" + simpleDateFormat.format(date) + "_" + exportIndex;

        List<String> arr = getTitle(cellNum);
        final String[] columnName = new String[arr.size()];
        arr.toArray(columnName);
        // The rows are already copied into saveData on the calling thread, so the writer works on
        // its own list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ExcelUtils.initExcel(dirName + "/" + fName + ".xls",
                        columnName);
                saveFileName = dirName + "/" + fName + ".xls";
                ExcelUtils.writeObjListToExcel(saveData, saveFileName, getApplicationContext(), new ExportCallback() {
                    @Override
                    public void success() {
                        // Each next batch starts only when this callback runs, so batches are
                        // written one after another.
                        if (hasData) {
                            exportData(dirName);
                        } else {
                            // The view post moves the final UI changes onto the main thread.
                            mFrameCountTv.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mPathBtn.setVisibility(View.VISIBLE);
                                    loadingContent.setVisibility(View.GONE);
                                    Toast.makeText(HistoryQueryActivity.this,
                                            getResources().getString(R.string.has_export_to) + " " + SAVE_FILE_FOLDER,
                                            Toast.LENGTH_LONG).show();
                                }
                            }, 300);
                        }
                    }
                });
            }
        }).start();
    }

    private static void setLoopEt(String loopEt) {
        if (mLoopEt == null) {
            return;
        }
        String str = mLoopEt.getText().toString();
        if ("".equals(str) || TextUtils.isEmpty(str)) {
            int loop = Integer.parseInt(loopEt);
            if (loop >= 0 && loop <= 9)
                mLoopEt.setText(loopEt);
        }
    }

    /**
     * Shows or hides the progress bar and its label together; the null check covers calls after
     * onDestroy, which clears both views.
     */
    private static void setProgressVisible(boolean visible) {
        if (mProgress == null) {
            return;
        }
        if (visible) {
            mProgress.setVisibility(View.VISIBLE);
            mReadingTv.setVisibility(View.VISIBLE);
        } else {
            mProgress.setVisibility(View.GONE);
            mReadingTv.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the column header list: 9 fixed columns, one per cell (at least 14), 4 temperatures,
     * then 60 alarm, fault and state columns. For cellNum 16 that is 9 + 16 + 4 + 60 = 89 names,
     * the same count History_ProcessData puts in each row.
     */
    public ArrayList<String> getTitle(int cellNum) {
        // Rows are padded with "0" up to 14 cells, so the header keeps at least 14 cell columns as
        // well.
        if (cellNum < 14) {
            cellNum = 14;
        }
        ArrayList<String> titleList = new ArrayList<>();
        String cycleNum = getResources().getString(R.string.hr_cycle_num);
        String recordNum = getResources().getString(R.string.hr_record_num);
        String bmsTime = getResources().getString(R.string.hr_bms_time);
        String workMode = getResources().getString(R.string.hr_work_mode);
        String current = getResources().getString(R.string.hr_current);
        String faultCode = getResources().getString(R.string.hr_fault_code);
        String balance = getResources().getString(R.string.hr_balance);

        titleList.add(cycleNum);
        titleList.add(recordNum);
        titleList.add(bmsTime);
        titleList.add(workMode);
        titleList.add("SOC");
        titleList.add("SOH");
        titleList.add(current);
        titleList.add(faultCode);
        titleList.add(balance);
        String battery = getResources().getString(R.string.hr_battery);
        // Cell names are numbered from 1. The four temperature names that follow are always added,
        // whatever DataProcess.TempNum is.
        for (int b = 0; b < cellNum; b++) {
            titleList.add(battery + (b + 1));
        }
        /*
         *  温度点1-4
         */
        titleList.add("T1");
        titleList.add("T2");
        titleList.add("T3");
        titleList.add("T4");

        /*
         * 告警信息
         * DisCharge和Charge对调
         */
        String overVoltAlm = getResources().getString(R.string.hr_OverVoltAlm);
        String overVoltAlmPrt = getResources().getString(R.string.hr_OverVoltAlmPrt);
        String underVoltAlm = getResources().getString(R.string.hr_UnderVoltAlm);
        String underVoltAlmPrt = getResources().getString(R.string.hr_UnderVoltAlmPrt);
        String voltDiffMaxAlm_H = getResources().getString(R.string.hr_VoltDiffMaxAlm_H);
        String voltDiffMaxAlmPrt_H = getResources().getString(R.string.hr_VoltDiffMaxAlmPrt_H);
        String voltDiffMaxAlm_L = getResources().getString(R.string.hr_VoltDiffMaxAlm_L);
        String voltDiffMaxAlmPrt_L = getResources().getString(R.string.hr_VoltDiffMaxAlmPrt_L);

        // From here on, each name sits at the position of one bit column in the row: 8 each for
        // bytes 17 to 20, 5 for byte 21, 8 each for bytes 22 and 23 and 7 for byte 24. Adding or
        // removing a name here shifts every later header.
        titleList.add(overVoltAlm);                                 // 总电压过高报警
        titleList.add(overVoltAlmPrt);                              // 总电压过高保护
        titleList.add(underVoltAlm);                                // 总电压过低报警
        titleList.add(underVoltAlmPrt);                             // 总电压过低保护
        titleList.add(voltDiffMaxAlm_H);                            // 压差大报警
        titleList.add(voltDiffMaxAlmPrt_H);                         // 压差过大保护
        titleList.add(voltDiffMaxAlm_L);                            // 压差小报警
        titleList.add(voltDiffMaxAlmPrt_L);                         // 压差过小保护

        String dchgOverCurrentAlm = getResources().getString(R.string.hr_ChgOverCurrentAlm);
        String dchgOverCurrentAlmPrt = getResources().getString(R.string.hr_ChgOverCurrentAlmPrt);
        String dchgShortCircuit = getResources().getString(R.string.hr_ChgShortCircuit);
        String chgOverCurrentAlm = getResources().getString(R.string.hr_DchgOverCurrentAlm);
        String chgOverCurrentAlmPrt = getResources().getString(R.string.hr_DchgOverCurrentAlmPrt);
        String chgShortCircuit = getResources().getString(R.string.hr_DchgShortCircuit);


        titleList.add(dchgOverCurrentAlm);    // 放电过流报警
        titleList.add(dchgOverCurrentAlmPrt); // 放电过流保护
        titleList.add(dchgShortCircuit);      // 放电短路保护
        titleList.add(chgOverCurrentAlm);     // 充电过流报警
        titleList.add(chgOverCurrentAlmPrt);  // 充电过流保护
        titleList.add(chgShortCircuit);       // 充电保护


        String dchgHighTemAlm = getResources().getString(R.string.hr_ChgHighTemAlm);
        String dchgHighTemAlmPrt = getResources().getString(R.string.hr_ChgHighTemAlmPrt);
        String dchgLowTemAlm = getResources().getString(R.string.hr_ChgLowTemAlm);
        String dchgLowTemAlmPrt = getResources().getString(R.string.hr_ChgLowTemAlmPrt);
        String dchgDiffhTemMax = getResources().getString(R.string.hr_ChgDiffhTemMax);
        String chgHighTemAlm = getResources().getString(R.string.hr_DchgHighTemAlm);
        String chgHighTemAlmPrt = getResources().getString(R.string.hr_DchgHighTemAlmPrt);
        String chgLowTemAlm = getResources().getString(R.string.hr_DchgLowTemAlm);
        String chgLowTemAlmPrt = getResources().getString(R.string.hr_DchgLowTemAlmPrt);
        String chgDiffhTemMax = getResources().getString(R.string.hr_DchgDiffhTemMax);

        titleList.add(dchgHighTemAlm);         // 放电高温报警
        titleList.add(dchgHighTemAlmPrt);      // 放电高温保护
        titleList.add(dchgLowTemAlm);          // 放电低温报警
        titleList.add(dchgLowTemAlmPrt);       // 放电低温保护
        titleList.add(dchgDiffhTemMax);        // 放电温差过大保护
        titleList.add(chgHighTemAlm);          // 充电高温报警
        titleList.add(chgHighTemAlmPrt);       // 充电高温保护
        titleList.add(chgLowTemAlm);           // 充电低温报警
        titleList.add(chgLowTemAlmPrt);        // 充电低温保护
        titleList.add(chgDiffhTemMax);         // 充电温差过大保护

        String dchgMosHighTemAlm = getResources().getString(R.string.hr_ChgMosHighTemAlm);
        String dchgMosHighTemAlmPrt = getResources().getString(R.string.hr_ChgMosHighTemAlmPrt);
        String chgMosHighTemAlm = getResources().getString(R.string.hr_DchgMosHighTemAlm);
        String chgMosHighTemAlmPrt = getResources().getString(R.string.hr_DchgMosHighTemAlmPrt);
        String storageHighTem = getResources().getString(R.string.hr_StorageHighTem);
        String storageLowTem = getResources().getString(R.string.hr_StorageLowTem);
        String socLow = getResources().getString(R.string.hr_SOClow);

        titleList.add(dchgMosHighTemAlm);                           // 放电MOS高温报警
        titleList.add(dchgMosHighTemAlmPrt);                        // 放电MOS高温保护
        titleList.add(chgMosHighTemAlm);                            // 充电MOS高温报警
        titleList.add(chgMosHighTemAlmPrt);                         // 充电MOS高温保护
        titleList.add(storageHighTem);                              // 存储高温报警
        titleList.add(storageLowTem);                               // 存储低温报警
        titleList.add(socLow);                                      // SoC低报警

        /*
         * 故障
         */
        String batHighTemFailure = getResources().getString(R.string.hr_BatHighTemFailure);
        String batlowTemFailure = getResources().getString(R.string.hr_BatlowTemFailure);
        String batOverVoltFailure = getResources().getString(R.string.hr_BatOverVoltFailure);
        String batUnderVoltFailure = getResources().getString(R.string.hr_BatUnderVoltFailure);
        String batVoltDiffMaxFailure = getResources().getString(R.string.hr_BatVoltDiffMaxFailure);
        String chgError = getResources().getString(R.string.hr_Chg_Error);
        String fAE_Error = getResources().getString(R.string.hr_FAE_Error);


        titleList.add(batHighTemFailure);                           // 电池高温故障
        titleList.add(batlowTemFailure);                            // 电池低温故障
        titleList.add(batOverVoltFailure);                          // 电池过压故障
        titleList.add(batUnderVoltFailure);                         // 电池欠压故障
        titleList.add(batVoltDiffMaxFailure);                       // 电池压差大故障
        titleList.add(chgError);                                    // 充电故障
        titleList.add(fAE_Error);                                    // FAE故障

        String voltFailure = getResources().getString(R.string.hr_VoltFailure);
        String temFailure = getResources().getString(R.string.hr_TemFailure);
        String currentFailure = getResources().getString(R.string.hr_CurrentFailure);
        String storageFailure = getResources().getString(R.string.hr_StorageFailure);

        titleList.add(voltFailure);                  // 电压传感器故障
        titleList.add(temFailure);                   // 温度传感器故障
        titleList.add(currentFailure);               // 电流传感器故障
        titleList.add(storageFailure);                // 储能传感器故障

        String selfDchgMOSFailure = getResources().getString(R.string.hr_SelfDchgMOSFailure);
        String heatTemMosFailure = getResources().getString(R.string.hr_HeatTemMosFailure);
        String chgMOSFailure = getResources().getString(R.string.hr_ChgMOSFailure);
        String dchgMosFailure = getResources().getString(R.string.hr_DchgMosFailure);

        titleList.add(selfDchgMOSFailure);                // 慢放MOS传感器故障
        titleList.add(heatTemMosFailure);                 // 加热MOS传感器故障
        titleList.add(chgMOSFailure);                 // 充电MOS传感器故障
        titleList.add(dchgMosFailure);                 // 放电MOS传感器故障

        /*
         * 预充、预放MOS故障
         */
        String preChargeMosFailure = getResources().getString(R.string.hr_PreDChargeMosFailure);
        String preDChargeMOSFailure = getResources().getString(R.string.hr_PreChargeMosFailure);

        titleList.add(preChargeMosFailure);                 //预充 MOS传感器故障
        titleList.add(preDChargeMOSFailure);                //预放 MOS传感器故障

        /*
         * 慢放、加热、预充、预放状态
         */
        String selfDchgStateStr = getResources().getString(R.string.hr_SelfDchgState);
        String heatTemStateStr = getResources().getString(R.string.hr_HeatTemState);
        String preChargeState = getResources().getString(R.string.hr_PreDChargeState);
        String preDChargeState = getResources().getString(R.string.hr_PreChargeState);

        titleList.add(selfDchgStateStr);                    //慢放
        titleList.add(heatTemStateStr);                     //加热
        titleList.add(preDChargeState);                     //预放
        titleList.add(preChargeState);                     //预充

        /*
         *  MOS状态信息
         */
        String dChargeMOSState = getResources().getString(R.string.hr_DChargeMOSState);
        String chgMosState = getResources().getString(R.string.hr_ChgMosState);

        titleList.add(dChargeMOSState);                // 放电MOS状态
        titleList.add(chgMosState);                    // 充电MOS状态


        /*
         *  低温告警信息
         */
        String chgMosLowTemAlm = getResources().getString(R.string.hr_ChgMosLowTemAlm);
        String chgMosLowTemAlmPrt = getResources().getString(R.string.hr_ChgMosLowTemAlmPrt);
        String dchgMosLowTemAlm = getResources().getString(R.string.hr_DchgMosLowTemAlm);
        String dchgMosLowTemAlmPrt = getResources().getString(R.string.hr_DchgMosLowTemAlmPrt);

        titleList.add(chgMosLowTemAlm);                     // 充电MOS低温报警
        titleList.add(chgMosLowTemAlmPrt);                  // 充电MOS低温保护
        titleList.add(dchgMosLowTemAlm);                    // 放电MOS低温报警
        titleList.add(dchgMosLowTemAlmPrt);                 // 放电MOS低温保护

        String chargeTitle = getResources().getString(R.string.hr_CHG_DET_line);
        String dischargeTitle = getResources().getString(R.string.hr_LOAD_line);
        titleList.add(chargeTitle);                     // chg
        titleList.add(dischargeTitle);                  // load

        // Count check for the section after the temperatures: 8 + 6 + 10 + 7 + 7 + 4 + 4 + 2 + 4 +
        // 2 + 4 + 2 = 60.
        return titleList;
    }

    /**
     * Entry point for each received chunk. The first chunk of a read, if at least 16 bytes long,
     * becomes dataArr and supplies the frame count; every later chunk is appended through
     * DataProcess.combineArr. A null chunk is ignored, and a first chunk shorter than 16 bytes is
     * dropped, so the next chunk is taken as the header instead.
     */
    public static void saveData(byte[] data) {
        if (data == null) {
            return;
        }
        if (dataArr == null) {
            if (data.length < 16) {
                return;
            }
            dataArr = data;
            byte[] temp = new byte[16];
            System.arraycopy(dataArr, 0, temp, 0, 16);
            // Bytes 10 to 13 of the header form a little-endian count; 0A 00 00 00 gives 10 and FF
            // FF FF FF gives -1.
            int frameNum = temp[10] & 0xFF;
            frameNum |= (temp[11] << 8) & 0xFF00;
            frameNum |= (temp[12] << 16) & 0xFF0000;
            frameNum |= (temp[13] << 24) & 0xFF000000;
            DataProcess.frameNum = frameNum;
            // Message 1 lets mHandler update the progress maximum and the count text on the main
            // thread.
            mHandler.sendEmptyMessage(1);
        } else {
            dataArr = DataProcess.combineArr(dataArr, data);
        }
    }

    /**
     * Replaces any earlier poll with a new one that first runs after 500 ms and then every 1000
     * ms, until stopHandler or onDestroy removes it.
     */
    @SuppressLint("HandlerLeak")
    private void startHandler() {
        handler.removeCallbacks(mRunnable);
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // The next run is posted before handleData, so a stopHandler call inside
                // handleData removes that pending run and the poll ends.
                if (handler != null && mRunnable != null)
                    handler.postDelayed(this, 1000);
                handleData();
            }
        };
        handler.postDelayed(mRunnable, 500);
    }

    /**
     * Each poll step updates progress, then parses dataArr once it ends with the end marker, or
     * once a stop has cleared isSendHis. Both branches strip the header, split the hex text into
     * frames, stop the poll and parse on a worker thread, then post setData back to the main
     * thread.
     */
    private void handleData() {
        if (dataArr != null) {
            // Progress is capped at the expected total; with 10 frames and 900 bytes received it
            // shows 782 of 782.
            if (dataArr.length > DataProcess.frameNum * 75 + 16 * 2) {
                mProgress.setProgress(DataProcess.frameNum * 75 + 16 * 2);
            } else {
                mProgress.setProgress(dataArr.length);
            }
        }

        // Nothing is parsed until a positive frame count and a full header have arrived.
        if (DataProcess.frameNum <= 0 || dataArr == null || dataArr.length < 16)
            return;
        byte[] tmp = new byte[16];
        // The last 16 received bytes are compared, as hex text, with the literal marker below; a
        // match means the read is complete.
        System.arraycopy(dataArr, dataArr.length - 16, tmp, 0, 16);
        String raw_data = HexUtil.bytes2hex(tmp, tmp.length);
        // 历史数据读取完成
        if (dataArr != null && dataArr.length >= 32 &&
                "55 AA 00 00 AA 55 01 FF 4F 04 FF FF FF FF 46 6C ".equals(raw_data)) {
            isReading = false;
            // Drops the 16-byte header and the 16-byte marker; the length test of 32 above ensures
            // both are present.
            byte[] txArr = new byte[dataArr.length - 32];
            System.arraycopy(dataArr, 16, txArr, 0, dataArr.length - 32);
            String realDataStr = " " + HexUtil.bytes2hex(txArr, txArr.length);
            // The leading space lets the first frame's start sequence match the separator too, so
            // the split starts with the empty text before it and each later element is one frame
            // without that sequence.
            String[] data_arr = realDataStr.split(" 55 AA 00 00 AA 55 ");

            // Element 0, the text before the first separator, is dropped.
            String[] r_data_arr = new String[data_arr.length - 1];
            System.arraycopy(data_arr, 1, r_data_arr, 0, r_data_arr.length);

            DataProcess.isSendHis = false;
            stopHandler();
            mFrameLenTv.setText(dataArr.length + "，");
            final String[] dataStrArr = r_data_arr;
            int startI = 0;
            // Caps parsing at max_save frames by skipping the first frameNum - max_save split
            // frames; with 120000 frames and max_save 100000, parsing starts at index 20000.
            if(DataProcess.frameNum > max_save) {
                startI = DataProcess.frameNum - max_save;
            }
            final int finalStartI = startI;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = finalStartI; i < dataStrArr.length; i++) {
                        String raw = dataStrArr[i];
                        String[] tmp = raw.split(" ");
                        if (tmp.length < 4)
                            continue;
                        byte[] data = new byte[tmp.length];
                        for (int j = 0; j < tmp.length; j++) {
                            data[j] = hexToByte(tmp[j]);
                        }
                        // Token 3 of each frame is its payload length; a frame is kept only when
                        // that length is at least 0x40 and equals the number of tokens after the
                        // first four. A 64-byte payload therefore needs 68 tokens.
                        int len = data[3] & 0xFF;
                        if (len < 0x40 || len != tmp.length - 4)
                            continue;
                        byte[] tmpData = new byte[len];
                        System.arraycopy(data, 4, tmpData, 0, len);
                        // The split index is passed on as realNum.
                        History_ProcessData(tmpData, i);
                    }
                    // Posting through a view runs the table rebuild and the button reset on the
                    // main thread after every frame has been parsed.
                    mFrameCountTv.post(new Runnable() {
                        @Override
                        public void run() {
                            setData();
                            setProgressVisible(false);
                            mReadBt.setText(R.string.histopryRead);
                            if (mLoopEt != null)    // null once onDestroy ran before this post
                                mLoopEt.setEnabled(true);
                        }
                    });
                }
            }).start();
        } else if (dataArr != null && !DataProcess.isSendHis) {
            // 读取已停止，按帧长截取已接收的完整帧
            int frameLenTmp = 0;
            int frameNum = 0;
            // Stopped-read branch: frames are cut at a fixed length taken from the first frame,
            // the byte 9 places after the header plus 10, which covers the start sequence, four
            // bytes and the payload. A buffer under 26 bytes gives a length of 0 and no frames.
            if (dataArr.length >= 16 + 10) {
                byte[] tmpDataArr = new byte[10];
                System.arraycopy(dataArr, 16, tmpDataArr, 0, 10);
                int frameLen = tmpDataArr[9] & 0xFF;
                frameLenTmp = frameLen + 10;
                frameNum = (dataArr.length - 16) / frameLenTmp;
            }

            // One is taken off the count of frames that fit. With a length byte of 64, frames are
            // 74 bytes, and 16 + 250 received bytes give 250 / 74 = 3, minus 1, so 2 frames or 148
            // bytes are copied.
            frameNum = frameNum - 1;
            if (frameNum < 0) {
                frameNum = 0;
            }
            isReading = false;

            // Only whole counted frames are copied, so a partial frame at the end never reaches
            // the split.
            byte[] txArr = new byte[frameNum * frameLenTmp];
            System.arraycopy(dataArr, 16, txArr, 0, txArr.length);
            String realDataStr = " " + HexUtil.bytes2hex(txArr, txArr.length);
            String[] data_arr = realDataStr.split(" 55 AA 00 00 AA 55 ");

            String[] r_data_arr = new String[data_arr.length - 1];
            System.arraycopy(data_arr, 1, r_data_arr, 0, r_data_arr.length);

            DataProcess.isSendHis = false;
            stopHandler();
            // Shows the copied byte count, the received byte count and the frame length.
            mFrameLenTv.setText(txArr.length + "，" + dataArr.length + "，" + frameLenTmp);
            final String[] dataStrArr = r_data_arr;
            int startI = 0;
            // The cap here uses the computed frame count, not the header's count.
            if(frameNum > max_save) {
                startI = frameNum - max_save;
            }
            final int finalStartI = startI;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = finalStartI; i < dataStrArr.length; i++) {
                        String raw = dataStrArr[i];
                        String[] tmp = raw.split(" ");
                        if (tmp.length < 4)
                            continue;
                        byte[] data = new byte[tmp.length];
                        for (int j = 0; j < tmp.length; j++) {
                            data[j] = hexToByte(tmp[j]);
                        }
                        int len = data[3] & 0xFF;
                        if (len < 0x40 || len != tmp.length - 4)
                            continue;
                        byte[] tmpData = new byte[len];
                        System.arraycopy(data, 4, tmpData, 0, len);
                        History_ProcessData(tmpData, i);
                    }
                    mFrameCountTv.post(new Runnable() {
                        @Override
                        public void run() {
                            setData();
                            setProgressVisible(false);
                            mReadBt.setText(R.string.histopryRead);
                            if (mLoopEt != null)    // null once onDestroy ran before this post
                                mLoopEt.setEnabled(true);
                        }
                    });
                }
            }).start();
        }
    }

    private void stopHandler() {
        handler.removeCallbacks(mRunnable);
        mRunnable = null;
    }

    /**
     * Parses one frame payload into a table row and appends it to mListData. Bytes 0 to 1 give the
     * first column, 2 to 5 the record number, 6 to 11 time or version text and 12 the work mode.
     * Bytes 13 and 14 show as plain numbers, 15 to 16 give the current and 17 to 24 the status
     * bits, followed by balance bytes, two bytes per cell and up to four temperature bytes.
     * Payloads too short for this layout add nothing, as do calls after onDestroy.
     */
    public static void History_ProcessData(byte[] channel0_buf, int realNum) {
        if (mListData == null || channel0_buf == null) {
            return;
        }
        int balanceBytes = HistoryQueryActivity.cellNum > 0x10 ? 4 : 2;
        int tempBytes = (DataProcess.TempNum >= 1 && DataProcess.TempNum <= 4) ? DataProcess.TempNum : 0;
        int cellBytes = Math.max(HistoryQueryActivity.cellNum, 0) * 2;
        // For 16 cells and DataProcess.TempNum 4 the minimum is 25 + 2 + 32 + 4 = 63 bytes; for 20
        // cells it is 25 + 4 + 40 + 4 = 73.
        if (channel0_buf.length < 25 + balanceBytes + cellBytes + tempBytes) {
            return;
        }
        frameCnt++;
        List<String> frameData = new ArrayList<>();
        // A little-endian 16-bit value; the same string is also kept in lastRecordNum.
        lastRecordNum = getValue2Byte(channel0_buf[0], channel0_buf[1]);
        frameData.add(lastRecordNum + "");

        byte[] recordData = new byte[4];
        recordData[0] = channel0_buf[2];
        recordData[1] = channel0_buf[3];
        recordData[2] = channel0_buf[4];
        recordData[3] = channel0_buf[5];
        // getRecordNum reads these four bytes as an unsigned little-endian number.
        frameData.add(getRecordNum(recordData));

        String timeStr = "";
        // Only the first row after a reset sees frameCnt equal to 1, so only that row carries the
        // header's frame count in brackets before its time text.
        if(frameCnt == 1 && (DataProcess.frameNum != -1)) {
            timeStr += "(" + DataProcess.frameNum + ")";
        }
        String tmp_str = getAsciiStr(channel0_buf[6] & 0x00FF);
        // A 'V' in byte 6 prints bytes 6 to 10 as characters, and 'U' or 'u' prints "Update"
        // followed by bytes 7 to 10. Any other value prints bytes 6 to 11 as six numbers.
        if ("V".equals(tmp_str)) {
            timeStr += tmp_str;
            timeStr += getAsciiStr((channel0_buf[7] & 0x00FF));
            timeStr += getAsciiStr((channel0_buf[8] & 0x00FF));
            timeStr += getAsciiStr((channel0_buf[9] & 0x00FF));
            timeStr += getAsciiStr((channel0_buf[10] & 0x00FF));
        } else if ("U".equals(tmp_str) || "u".equals(tmp_str)) {
            timeStr += "Update";
            timeStr += getAsciiStr((channel0_buf[7] & 0x00FF));
            timeStr += getAsciiStr((channel0_buf[8] & 0x00FF));
            timeStr += getAsciiStr((channel0_buf[9] & 0x00FF));
            timeStr += getAsciiStr((channel0_buf[10] & 0x00FF));
        } else {
            String sp1 = "/";
            String sp2 = " ";
            String sp3 = ":";
            // Each byte prints in decimal without zero padding, so a month byte of 3 shows as 3,
            // not 03.
            timeStr += "20" + (channel0_buf[6] & 0x00FF) + sp1 + (channel0_buf[7] & 0x00FF) + sp1 + (channel0_buf[8] & 0x00FF) + sp2
                    + (channel0_buf[9] & 0x00FF) + sp3 + (channel0_buf[10] & 0x00FF) + sp3 + (channel0_buf[11] & 0x00FF);
        }
        frameData.add(timeStr);
        // The byte is masked to 0 to 255; getWorkStatus names only 0 to 7.
        frameData.add(getWorkStatus(channel0_buf[12] & 0x00FF));

        frameData.add((channel0_buf[13] & 0x00FF) + "");
        frameData.add((channel0_buf[14] & 0x00FF) + "");
        String currentValueStr = getValue2Byte(channel0_buf[15], channel0_buf[16]);

        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        // The two bytes are read unsigned, cast to short for the sign, then divided by 10: 18 FC
        // gives 64536, which as a short is -1000 and shows as "-100.0".
        String p = decimalFormat.format((short) Integer.parseInt(currentValueStr) / 10.0f);//format 返回的是字符串
        frameData.add(p);
        // This column holds the same bytes 17 to 24 that are expanded into bit columns at the end
        // of the row.
        frameData.add(getErrCode(channel0_buf));


        // 电芯数大于16时均衡信息占4字节，否则2字节
        int balanceLen;
        if (HistoryQueryActivity.cellNum > 0x10) {
            balanceLen = 4;
        } else {
            balanceLen = 2;
        }

        String balanceInfo = "0x";
        // With 2 balance bytes the text is byte 26 then byte 25; with 4 it is bytes 27, 28, 25 and
        // 26 in that order. The bounds tests stop the loop instead of reading past the payload.
        for (int i = 0; i < balanceLen; ) {
            if (balanceLen - i >= 4 && i + 3 + 25 < channel0_buf.length) {
                balanceInfo += HexUtil.byte2hex(channel0_buf[i + 27]);
                balanceInfo += HexUtil.byte2hex(channel0_buf[i + 28]);
                balanceInfo += HexUtil.byte2hex(channel0_buf[i + 25]);
                balanceInfo += HexUtil.byte2hex(channel0_buf[i + 26]);
                i = i + 4;
            } else if (balanceLen - i >= 2) {
                if (i + 1 + 25 >= channel0_buf.length) {
                    break;
                }
                balanceInfo += HexUtil.byte2hex(channel0_buf[i + 26]);
                balanceInfo += HexUtil.byte2hex(channel0_buf[i + 25]);
                i = i + 2;
            } else {
                break;
            }
        }
        // Cell values start right after the balance bytes, at index 27 or 29.
        int tmp_i = 25 + balanceLen;

        frameData.add(balanceInfo);

        // Each cell is an unsigned little-endian 16-bit value; 5E 10 gives 4190.
        for (int i = 0; i < HistoryQueryActivity.cellNum * 2; i += 2) {
            frameData.add(getValue2Byte(channel0_buf[i + tmp_i], channel0_buf[i + tmp_i + 1]));
        }
        // Pads to 14 cell columns to match the minimum in getTitle.
        if (HistoryQueryActivity.cellNum < 14) {
            for (int i = 0; i < 14 - HistoryQueryActivity.cellNum; i++) {
                frameData.add("0");
            }
        }
        // Temperature bytes follow the cells; only cellNum cells are read, and the padding uses no
        // payload bytes.
        tmp_i = tmp_i + (HistoryQueryActivity.cellNum * 2);
        String temp1 = "";
        String temp2 = "";
        String temp3 = "";
        String temp4 = "";
        // TempNum 1 to 4 fills that many columns and any other value leaves all four empty; all
        // four are always added, so the row width stays fixed.
        switch (DataProcess.TempNum) {
            case 1:
                // Temperatures print as signed bytes, so F6 shows as -10.
                temp1 = String.valueOf(channel0_buf[tmp_i]);
                break;
            case 2:
                temp1 = String.valueOf(channel0_buf[tmp_i]);
                temp2 = String.valueOf(channel0_buf[tmp_i + 1]);
                break;
            case 3:
                temp1 = String.valueOf(channel0_buf[tmp_i]);
                temp2 = String.valueOf(channel0_buf[tmp_i + 1]);
                temp3 = String.valueOf(channel0_buf[tmp_i + 2]);
                break;
            case 4:
                temp1 = String.valueOf(channel0_buf[tmp_i]);
                temp2 = String.valueOf(channel0_buf[tmp_i + 1]);
                temp3 = String.valueOf(channel0_buf[tmp_i + 2]);
                temp4 = String.valueOf(channel0_buf[tmp_i + 3]);
                break;
            default:
        }

        frameData.add(temp1);
        frameData.add(temp2);
        frameData.add(temp3);
        frameData.add(temp4);


        // 告警信息
        char[] dataBuf1 = getBinaryStringArr(channel0_buf[17]);
        // Each status byte is expanded lowest bit first: 0x05 adds 1, 0, 1, 0, 0, 0, 0, 0.
        for (int i = dataBuf1.length - 1; i >= 0 ; i--) {
            frameData.add(String.valueOf(dataBuf1[i]));
        }
        // 保护信息
        char[] dataBuf2 = getBinaryStringArr(channel0_buf[18]);
        for (int i = dataBuf2.length - 1; i >= 0  ; i--) {
            frameData.add(String.valueOf(dataBuf2[i]));
        }

        char[] dataBuf3 = getBinaryStringArr(channel0_buf[19]);
        for (int i = dataBuf3.length - 1; i >= 0   ; i--) {
            frameData.add(String.valueOf(dataBuf3[i]));
        }
        char[] dataBuf4 = getBinaryStringArr(channel0_buf[20]);
        for (int i = dataBuf4.length - 1; i >= 0   ; i--) {
            frameData.add(String.valueOf(dataBuf4[i]));
        }
        char[] dataBuf5 = getBinaryStringArr(channel0_buf[21]);
        // Stopping at index 3 keeps only bits 0 to 4 of byte 21, matching the five columns
        // getTitle has for it.
        for (int i = dataBuf5.length - 1; i >= 3    ; i--) {
            frameData.add(String.valueOf(dataBuf5[i]));
        }
        char[] dataBuf6 = getBinaryStringArr(channel0_buf[22]);
        for (int i = dataBuf6.length - 1; i >= 0   ; i--) {
            frameData.add(String.valueOf(dataBuf6[i]));

        }
        char[] dataBuf7 = getBinaryStringArr(channel0_buf[23]);
        for (int i = dataBuf7.length - 1; i >= 0; i--) {

            frameData.add(String.valueOf(dataBuf7[i]));
        }

        /*
        * 均衡状态
         */
        char[] dataBuf8 = getBinaryStringArr(channel0_buf[24]);
        // Stopping at index 1 keeps bits 0 to 6 of byte 24.
        for (int i = dataBuf8.length - 1; i >= 1; i--) {
            frameData.add(String.valueOf(dataBuf8[i]));
        }
        // Checked again because onDestroy can set the list to null while this runs on the parse
        // thread.
        if (mListData != null)
            mListData.add(frameData);
        frameCnt++;
    }

    /**
     * Values 0 to 127 become that character; higher values print as lowercase hex followed by a
     * dot, so 200 gives "c8.".
     */
    public static String getAsciiStr(int i) {
        if (i >= 0 && i <= 127) {
            return Character.toString((char) i);
        } else {
            return Integer.toHexString(i) + ".";
        }
    }

    /**
     * Maps the mode byte to its localized name through the static application context.
     */
    private static String getWorkStatus(int num) {
        // Mode numbers outside 0 to 7 show as "err", as does every mode once onDestroy has cleared
        // mContext under a parse still running; that row is dropped with mListData anyway.
        String info = "err";
        Context context = mContext;
        if (context == null) {
            return info;
        }
        switch (num) {
            case 0:
                info = context.getResources().getString(R.string.ws_ready);               //就绪
                break;
            case 1:
                info = context.getResources().getString(R.string.ws_charging);            //充电
                break;
            case 2:
                info = context.getResources().getString(R.string.ws_discharge);           //放电
                break;
            case 3:
                info = context.getResources().getString(R.string.ws_static);              //静止
                break;
            case 4:
                info = context.getResources().getString(R.string.ws_balanced);            //均衡
                break;
            case 5:
                info = context.getResources().getString(R.string.ws_self_discharge);      //慢放
                break;
            case 6:
                info = context.getResources().getString(R.string.ws_dormancy);           //休眠
                break;
            case 7:
                info = context.getResources().getString(R.string.ws_power_down);         //下电
                break;
            default:
                break;
        }
        return info;
    }

    /**
     * 返回错误码  Byte[24-17]
     */
    private static String getErrCode(byte[] channel0_buf) {
        // Byte 24 comes first and byte 17 last, two hex digits each; byte 17 at 0x01 with the rest
        // zero gives "0x0000000000000001".
        String errCode = "0x" + getHexString(channel0_buf[24]) + getHexString(channel0_buf[23])
                + getHexString(channel0_buf[22]) + getHexString(channel0_buf[21])
                + getHexString(channel0_buf[20]) + getHexString(channel0_buf[19])
                + getHexString(channel0_buf[18]) + getHexString(channel0_buf[17]);
        return errCode;
    }

    /**
     * 将高低位取出，根据权重合并成一个数(10进制表示)
     *
     * @param low  低 byte
     * @param high 高 byte
     * @return 结果
     */
    private static String getValue2Byte(byte low, byte high) {
        // Low byte plus the high byte shifted left by 8, both unsigned, so 0x5E and 0x10 give 4190
        // and FF FF gives 65535.
        int value;
        value = (low & 0xFF);
        value = value + (((high << 8) & 0xFF00));
        return String.valueOf(value);
    }

    /**
     * 4字节小端记录号转为10进制字符串
     */
    private static String getRecordNum(byte[] channel0_buf) {
        // Joins the bytes as hex in reverse order and parses the result as a long, so values with
        // the top bit set stay positive: FF FF FF FF gives 4294967295.
        StringBuilder hexBuilder = new StringBuilder();
        String firstHex = HexUtil.bytes2hexStr(channel0_buf[0]);

        String secondHex = HexUtil.bytes2hexStr(channel0_buf[1]);
        String thirdHex = HexUtil.bytes2hexStr(channel0_buf[2]);
        String fourthHex = HexUtil.bytes2hexStr(channel0_buf[3]);
        hexBuilder.append(fourthHex).append(thirdHex).append(secondHex).append(firstHex);
        return String.valueOf(Long.parseLong(hexBuilder.toString(), 16));
    }

    /**
     * Always returns eight characters with the most significant bit at index 0; 5 becomes
     * "00000101".
     */
    private static char[] getBinaryStringArr(byte value) {
        String binaryString = Integer.toBinaryString(value & 0xFF);
        while (binaryString.length() < 8) {
            StringBuffer sb = new StringBuffer();
            sb.append("0").append(binaryString);
            binaryString = sb.toString();
        }
        return binaryString.toCharArray();
    }

    /**
     * 转换16进制，不足2位补0
     */
    private static String getHexString(byte value) {
        // Two lowercase digits for every byte; 10 becomes "0a".
        String hx = Integer.toHexString(value & 0xFF);
        while (hx.length() < 2) {
            StringBuffer sb = new StringBuffer();
            sb.append("0").append(hx);
            hx = sb.toString();
        }
        return hx;
    }

    /**
     * 校验和
     */
    public static byte CRCSum(byte[] data, int len) {
        // Sums signed bytes and keeps the low 8 bits, which equals the unsigned sum modulo 256:
        // 0x80 and 0x90 add to -240, kept as 0x10. Null data or a len of 0 returns -1.
        int addNum = 0;
        byte result;
        if (data == null || len == 0)
            return -1;
        for (int i = 0; i < len; i++) {
            addNum += data[i];
        }
        result = (byte) (addNum & 0xFF);
        return result;
    }

    /**
     * Pages in the next 50 rows, or shows the end-reached message once lastPage is set.
     */
    @Override
    public void onBottom() {
        if(!lastPage) {
            addPageData();
        } else {
            ToastUtil.show(getApplicationContext(), getResources().getString(R.string.has_to_bottom));
        }
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("lastHistoryData".equals(intent.getAction())) {
            }
        }
    }

    /**
     * Receives raw data chunks from the local broadcast registered in onCreate and hands the
     * "dataValue" bytes to saveData.
     */
    public class HisDataBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, ToastUtil.currentTime() + intent.getAction());
            if ("hisDataAccept".equals(intent.getAction())) {
                saveData(intent.getByteArrayExtra("dataValue"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the local "historyBackAction" broadcast before the default back handling closes
        // the screen.
        sendLocalBroadcast();
        super.onBackPressed();
    }

    private void sendLocalBroadcast() {
        Intent intent = new Intent("historyBackAction");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            int state = grantResults[0];
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends the stop command when a loop number is set, cancels the poll and mHandler, and clears
     * the static fields so they hold neither this activity's views nor its data. A parse thread
     * still running then meets the cleared fields through its null checks.
     */
    @Override
    protected void onDestroy() {
        if (!"".equals(mLoopEt.getText().toString().trim())) {
            DataProcess.pack_sendData(null, 1, Integer.parseInt(mLoopEt.getText().toString()) + 0x4000, 0x00, 0x00);
        }

        handler.removeCallbacks(mRunnable);
        handler.removeCallbacksAndMessages(null);
        // Set to null only after its callbacks are removed; the poll runnable checks it before
        // reposting.
        handler = null;
        mLoading.close();
        DataProcess.frameNum = 0;
        DataProcess.isSendHis = false;
        mLoading = null;
        mListData = null;
        mProgress = null;
        mReadingTv = null;
        mLoopEt = null;
        frameCnt = 0;
        if (receiver != null)
            unregisterReceiver(receiver);
        if (dataReceiver != null)
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(dataReceiver);
        if (mHandler != null) {
            mHandler.removeMessages(1);
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        lastRecordNum = null;
        // These static fields would otherwise outlive this instance; the next instance's onCreate
        // sets them again.
        mContext = null;
        dataArr = null;
        cellNum = 0;
        super.onDestroy();
    }
}
