/*
 * Runs a firmware upgrade dialog. It downloads an image over HTTP and then drives the device
 * through five stages, each built with DataProcess.pack_sendData: enter bootload, erase flash,
 * send the image in 128-byte chunks, request a file check, and report success. The main path is
 * upgradeWrite, which resets the counters and starts a 20 ms Timer. Each tick becomes a Message
 * for a Handler that sends the current command, polls DataProcess.dataStartAddr and
 * DataProcess.upgradeRetFlag for the reply, and either retries or restarts the run.
 * startupSendTimerNew is a reply-driven variant that is fed through the static callbackData entry
 * point. Each stage is announced with a global broadcast that MyBoradcastReceiver turns into log
 * lines, while local Bluetooth disconnect and connect broadcasts pause and restart the upgrade.
 */
package com.example.newbms.Dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.common.design.MaterialDialog;
import com.example.newbms.BLE.BLEActivity;
import com.example.newbms.DataProcess;
import com.example.newbms.R;
import com.example.newbms.others.HexUtil;
import com.example.newbms.others.SharedPreferenceUtil;
import com.example.newbms.others.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Upgrade state lives in plain fields shared by the click listeners, the tick handler and the
 * receivers; the Timer thread only reads binFileSendCmdFlag and posts messages, and everything
 * else is changed from Handler or receiver callbacks.
 */
public class UpgradeDialog extends Dialog {

    private static final String TAG = "upg";
    private final Context mContext;
    private Spinner binFileSpinner;
    private String binFileName;
    private Button upgradeBt;
    private TextView binFileContent;
    private ProgressBar upgradeProgress;
    private boolean isGetReConnect;
    private boolean isSendReConnect;
    private boolean isUpdating;
    /**
     * Replaced by every startupSendTimer call, and cancelled on stage failure, on success, on a
     * Bluetooth disconnect and in dismiss.
     */
    public Timer binFileTimer;
    private MyBoradcastReceiver mReceiver;
    /**
     * Built anew by each startupSendTimer call on the calling thread, and receives one Message per
     * timer tick; dismiss and the next startupSendTimer drop its queued messages.
     */
    private Handler binFileSendFrameHandler;
    private int binFileSendCmdFlag = 1;// 1-->send enter into bootload cmd ;2-->send earsed FLASH cmd ;3-->send bin file cmd; 4--send file check cmd; 5-->upgrade successfully instruct ;
    private boolean binFileWaitFlag = false;// true-->waiting for receive ;false-->have received.
    /**
     * Number of sends of the current command or chunk without an accepted reply; it is reset to 0
     * when a stage or chunk is acknowledged, and a stage gives up once it passes 5 (commands) or
     * 25 (chunks).
     */
    private int frameNum = 0;
    /**
     * Ticks since the last send; at 20 ms per tick, passing 150 is roughly 3 s and passing 130
     * roughly 2.6 s.
     */
    private int whilecnt = 0;
    /**
     * Created with the dialog, so download results posted to it run on the thread that constructed
     * the dialog.
     */
    private Handler handler = new Handler();
    /**
     * Chunk counter added to 0x9001 to form each chunk's address: the first chunk goes out as
     * 0x9001, the third as 0x9003.
     */
    private int fileAddrCnt;
    /**
     * Image length read only by startupSendTimerNew and set by sendBootload; upgradeWrite zeroes
     * it, and the tick handler reads its own fileLen parameter instead.
     */
    private int fileLen;
    /**
     * Byte offset of the chunk being sent; it advances by 0x80 (128) after each acknowledged chunk
     * that isn't the last.
     */
    private int index;
    /**
     * Last downloaded image, kept so a failed stage or a Bluetooth reconnect can rerun the whole
     * upgrade through upgradeWrite; it is cleared on success and in dismiss.
     */
    byte[] mFileByteArray;
    /**
     * Image read by startupSendTimerNew; only sendBootload sets it.
     */
    private byte[] FileArray;
    /**
     * Static so that callbackData can reach the dialog without holding a reference; each
     * constructor replaces it, and dismiss sets it to null, which makes callbackData do nothing.
     */
    private static CallBackDataHandler mCallbackHandler;

    /**
     * Turns the stage broadcasts into timestamped lines in binFileContent. Failure actions put the
     * button text back to R.string.upgradeBt, which is the exact text the upgrade click listener
     * needs before it will start another run.
     */
    public class MyBoradcastReceiver extends BroadcastReceiver {  //广播接收器
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded once per broadcast because most failure cases append it.
            String updateErr = getContext().getResources().getString(R.string.up_fail_info);
            switch (intent.getAction()) {
                case "com.example.bmsble.ui.notifications.NotificationsFragment.send enter into bootload instruct":
                    binFileContent.append(ToastUtil.currentTime() + "Sent enter-into bootload instruct" + "\n");
                    break;
                // Sent when bootload entry goes unanswered after more than five sends; unlike the
                // other failure cases, this one doesn't append updateErr.
                case "com.example.bmsble.ui.notifications.NotificationsFragment.ENTERBOOT":
                    binFileContent.append(ToastUtil.currentTime() + "Enter the Bootload timeout" + "\n");
                    binFileContent.append(ToastUtil.currentTime()+DataProcess.updateStr + "\n");
                    upgradeBt.setText(R.string.upgradeBt);
                    break;
                case "com.example.bmsble.ui.notifications.NotificationsFragment.ENTERLOADFILRFAILED":
                    upgradeBt.setText(R.string.upgradeBt);
                    binFileContent.append(ToastUtil.currentTime() + "Bin-file data timeout" + "\n");
                    binFileContent.append(ToastUtil.currentTime()+updateErr + "\n");
                    binFileContent.append(ToastUtil.currentTime()+DataProcess.updateStr + "\n");
                    break;
                case "com.example.bmsble.ui.notifications.NotificationsFragment.OPERATELOADFILEFAILED":
                    upgradeBt.setText(R.string.upgradeBt);
                    binFileContent.append(ToastUtil.currentTime() + "Bin-file data check failure" + "\n");
                    binFileContent.append(ToastUtil.currentTime()+updateErr + "\n");
                    binFileContent.append(ToastUtil.currentTime()+DataProcess.updateStr + "\n");
                    break;
                case "com.example.bmsble.ui.notifications.NotificationsFragment.ENTERCASHFALSHFAILED":
                    upgradeBt.setText(R.string.upgradeBt);
                    binFileContent.append(ToastUtil.currentTime() + "Erase flash timeout" + "\n");
                    binFileContent.append(ToastUtil.currentTime()+updateErr + "\n");
                    binFileContent.append(ToastUtil.currentTime()+DataProcess.updateStr + "\n");
                    break;
                case "com.example.bmsble.ui.notifications.NotificationsFragment.ENTERBOOTRETFAILED":
                    upgradeBt.setText(R.string.upgradeBt);
                    binFileContent.append(ToastUtil.currentTime() + "Enter the Bootload check or operation failure" + "\n");
                    binFileContent.append(ToastUtil.currentTime()+updateErr + "\n");
                    binFileContent.append(ToastUtil.currentTime()+DataProcess.updateStr + "\n");
                    break;
                case "com.example.bmsble.ui.notifications.NotificationsFragment.have entered into bootload":
                    binFileContent.append(ToastUtil.currentTime() + "Has entered into bootload" + "\n");
                    break;
                case "com.example.bmsble.ui.notifications.NotificationsFragment.sent earsed FLASH instruct":
                    binFileContent.append(ToastUtil.currentTime() + "Sent earsed FLASH instruct" + "\n");
                    // This line has no timestamp, unlike the other lines the receiver writes.
                    binFileContent.append(DataProcess.updateStr + "\n");
                    break;
                case "com.example.bmsble.ui.notifications.NotificationsFragment.OPERATEERASHFLASHFAILED":
                    upgradeBt.setText(R.string.upgradeBt);
                    binFileContent.append(ToastUtil.currentTime() + "Erase flash check or operation failure" + "\n");
                    binFileContent.append(ToastUtil.currentTime()+updateErr + "\n");
                    binFileContent.append(ToastUtil.currentTime()+DataProcess.updateStr + "\n");
                    break;
                case "com.example.bmsble.ui.notifications.NotificationsFragment.Earsed FLASH successfully":
                    binFileContent.append(ToastUtil.currentTime() + "Earsed FLASH successfully" + "\n");
                    break;
                case "com.example.bmsble.ui.notifications.NotificationsFragment.sending bin file data":
                    binFileContent.append(ToastUtil.currentTime()+" sending bin file data..." + "\n");
                    break;
                case "com.example.bmsble.ui.notifications.NotificationsFragment.Bin file data load successfully":
                    binFileContent.append(ToastUtil.currentTime()+"Bin file data load successfully" + "\n");
                    break;
                case "com.example.bmsble.ui.notifications.NotificationsFragment.CHECKFLASHFAILED":
                    upgradeBt.setText(R.string.upgradeBt);
                    binFileContent.append(ToastUtil.currentTime()+"Bin-file data check timeout" + "\n");
                    binFileContent.append(ToastUtil.currentTime()+updateErr + "\n");
                    binFileContent.append(ToastUtil.currentTime()+DataProcess.updateStr + "\n");
                    break;
                case "com.example.bmsble.ui.notifications.NotificationsFragment.OPERATECHECKFLASHFAILED":
                    upgradeBt.setText(R.string.upgradeBt);
                    binFileContent.append(ToastUtil.currentTime()+"Bin-file data check failure" + "\n");
                    binFileContent.append(ToastUtil.currentTime()+updateErr + "\n");
                    binFileContent.append(ToastUtil.currentTime()+DataProcess.updateStr + "\n");
                    break;
                // Ends the run. It announces success locally as com.example.bmsble.upgradeSuccess,
                // clears isUpdating so the close icon works, drops the image so a later reconnect
                // won't restart, and closes the dialog, which unregisters this receiver.
                case "com.example.bmsble.ui.notifications.NotificationsFragment.UPGARDESCUESS":
                    upgradeBt.setText(R.string.upgradeBt);
                    binFileContent.append(ToastUtil.currentTime() +"Upgrade successfully" + "\n");
                    binFileContent.append(ToastUtil.currentTime() + getContext().getResources().getString(R.string.upgrade_success) + "\n");
                    Toast.makeText(mContext, getContext().getResources().getString(R.string.upgrade_success), Toast.LENGTH_LONG).show();
                    Intent intList = new Intent("com.example.bmsble.upgradeSuccess");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intList);
                    isUpdating = false;
                    mFileByteArray = null;
                    dismiss();
                    break;
            }
        }
    }

    /**
     * Only stores the arguments; views and receivers are built later in onCreate. hasUpdate
     * decides whether the spinner offers update.bin and whether the upgrade button does anything,
     * downloadUrl is fetched on confirm, and mWaringUpdate adds a notice at creation. Replacing
     * the static callback handler here means only the newest dialog gets callbackData replies.
     */
    public UpgradeDialog(Context context, int themeResId, boolean mHasUpdate, String mDownloadUrl, String mNetVersion, boolean mWaringUpdate) {
        super(context, themeResId);
        mContext = context;
        hasUpdate = mHasUpdate;
        downloadUrl = mDownloadUrl;
        this.mNetVersion = mNetVersion;
        this.mWaringUpdate = mWaringUpdate;
        mCallbackHandler = new CallBackDataHandler();
    }

    private boolean hasUpdate;
    private String downloadUrl;
    private String mNetVersion;
    private boolean mWaringUpdate;
    /**
     * Loading indicator shown while the image downloads, closed by either download callback and
     * again in dismiss.
     */
    private LoadingDialog mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_fragment);
        // Back presses and outside taps can't close the dialog; only the close icon or the success
        // path calls dismiss.
        setCancelable(false);
        initView();
        // The stage receiver is registered here so that every stage broadcast of a later run shows
        // up in the log.
        binFileSendFrameBoardcast();
        // Created here with the file_downloading text; the click path builds its own only when
        // this one is missing.
        mLoading = new LoadingDialog(getContext()).setLoadingText(getContext().getResources().getString(R.string.file_downloading));
        if (mWaringUpdate) {
            // Tells the user no data was received before any upgrade starts.
            binFileContent.append(getContext().getResources().getString(R.string.no_data_received) + "\n");
        }
        initBroadcast();
    }

    /**
     * Uses LocalBroadcastManager for the disconnect and connect actions that pause and restart an
     * upgrade; dismiss unregisters both receivers.
     */
    private void initBroadcast() {
        mDisReceiver = new DisconnectUpReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bmsble.disBLE");
        mConnectReceiver = new ConnectUpReceiver();
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("com.example.bmsble.connect");
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDisReceiver, intentFilter);
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mConnectReceiver, intentFilter2);
        }
    }

    private DisconnectUpReceiver mDisReceiver;
    private ConnectUpReceiver mConnectReceiver;

    /**
     * Registers through mContext's app-wide registerReceiver, matching the global sendBroadcast
     * calls that the tick handler makes for each stage; dismiss unregisters it.
     */
    private void binFileSendFrameBoardcast() {
        IntentFilter intentFilter = new IntentFilter();  //创建intentFilter对象
        intentFilter.addAction("com.example.bmsble.ui.notifications.NotificationsFragment.ENTERBOOT");
        intentFilter.addAction("com.example.bmsble.ui.notifications.NotificationsFragment.ENTERBOOTRETFAILED");
        intentFilter.addAction("com.example.bmsble.ui.notifications.NotificationsFragment.ENTERCASHFALSHFAILED");
        intentFilter.addAction("com.example.bmsble.ui.notifications.NotificationsFragment.OPERATEERASHFLASHFAILED");
        intentFilter.addAction("com.example.bmsble.ui.notifications.NotificationsFragment.ENTERLOADFILRFAILED");
        intentFilter.addAction("com.example.bmsble.ui.notifications.NotificationsFragment.OPERATELOADFILEFAILED");
        intentFilter.addAction("com.example.bmsble.ui.notifications.NotificationsFragment.CHECKFLASHFAILED");
        intentFilter.addAction("com.example.bmsble.ui.notifications.NotificationsFragment.OPERATECHECKFLASHFAILED");
        intentFilter.addAction("com.example.bmsble.ui.notifications.NotificationsFragment.UPGARDESCUESS");
        intentFilter.addAction("com.example.bmsble.ui.notifications.NotificationsFragment.send enter into bootload instruct");
        intentFilter.addAction("com.example.bmsble.ui.notifications.NotificationsFragment.have entered into bootload");
        intentFilter.addAction("com.example.bmsble.ui.notifications.NotificationsFragment.sent earsed FLASH instruct");
        intentFilter.addAction("com.example.bmsble.ui.notifications.NotificationsFragment.Earsed FLASH successfully");
        intentFilter.addAction("com.example.bmsble.ui.notifications.NotificationsFragment.sending bin file data");
        intentFilter.addAction("com.example.bmsble.ui.notifications.NotificationsFragment.Bin file data load successfully");
        mReceiver = new MyBoradcastReceiver();
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    private void initView() {
        findViewById(R.id.close_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With BLEActivity.BLEConnectState false, the dialog closes whatever isUpdating
                // says; while connected, closing is refused until success or a disconnect clears
                // isUpdating.
                if (!BLEActivity.BLEConnectState){
                    dismiss();
                }else {
                    if (isUpdating){
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.upgrading_wait), Toast.LENGTH_SHORT).show();
                    }else {
                        dismiss();
                    }
                }
            }
        });
        binFileSpinner = findViewById(R.id.binFileSpinner);
        ArrayList<String> arraylist = new ArrayList<>();
        // The spinner lists update.bin only when the server reported an update; otherwise it stays
        // empty.
        if (hasUpdate) {
            arraylist.add("update.bin");
        }
        SpinnerAdapter spinneradapter = new SpinnerAdapter(getContext(), arraylist);
        // Drop-down width is given in pixels.
        binFileSpinner.setDropDownWidth(520);//设置宽度
        binFileSpinner.setAdapter(spinneradapter);
        upgradeBt = findViewById(R.id.upgrade_Bt);
        Button clearText = findViewById(R.id.clearText);
        upgradeProgress = findViewById(R.id.upgrade_progressBar);
        binFileContent = findViewById(R.id.file_content);
        binFileContent.setMovementMethod(ScrollingMovementMethod.getInstance());

        binFileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                binFileName = binFileSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
        upgradeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a reported update there is nothing to download, so the click only shows
                // a toast.
                if (!hasUpdate) {
                    ToastUtil.show(getContext(), getContext().getResources().getString(R.string.no_update_info));
                    return;
                }
                // The text comparison doubles as a busy check: upgradeWrite sets the text to
                // R.string.upgrading, so clicks are ignored until a failure or success sets it
                // back.
                if (upgradeBt.getText().equals(mContext.getString(R.string.upgradeBt))) {
                    new MaterialDialog.Builder(getContext())
                            .setTitle(getContext().getResources().getString(R.string.diaTips))
                            .setMessage(getContext().getResources().getString(R.string.update_connect_ble))
                            .setPositiveButton(getContext().getResources().getString(R.string.diaConfirm), new MaterialDialog.OnClickListener() {
                                @Override
                                public boolean onClick(DialogInterface dialog, int which) {
                                    // An empty or null URL stops here with a toast before any
                                    // request is made.
                                    if (TextUtils.isEmpty(downloadUrl)) {
                                        ToastUtil.show(getContext(), getContext().getResources().getString(R.string.down_none));
                                        return false;
                                    }
                                    // The download runs asynchronously, so the indicator is shown
                                    // right after the request starts and is closed in onSuccess or
                                    // onFailure.
                                    downloadFile(downloadUrl);
                                    // Only runs if onCreate hasn't created mLoading.
                                    if (mLoading == null) {
                                        mLoading = new LoadingDialog(getContext()).setLoadingText(getContext().getResources().getString(R.string.file_downing));
                                    }
                                    mLoading.show();
                                    return false;
                                }
                            }).setNegativeButton(getContext().getResources().getString(R.string.diaCancel), new MaterialDialog.OnClickListener() {
                        @Override
                        public boolean onClick(DialogInterface dialog, int which) {
                            return false;
                        }
                    }).show();
                }
            }
        });

        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binFileContent.setText(null);
            }
        });
    }

    /**
     * 升级文件读取
     *
     * @param BinFileName 升级文件名称
     */
    private byte[] readAssetBinFile(String BinFileName) {
        // Loads an image from the assets/ folder through the class loader, sizing the buffer with
        // available(). The loop stops when the buffer is full, because read is then asked for 0
        // bytes and returns 0, or at end of stream, when read returns -1. Any IOException yields
        // null.
        byte[] BinFileByteArray = null;// 获取bin文件的16进制字节数组
        int fileLen = 0;
        ClassLoader classLoader = mContext.getClassLoader();

        /*得到该文件资料流*/
        InputStream inputStream = classLoader.getResourceAsStream("assets/" + BinFileName);
        try {
            fileLen = inputStream.available();
            BinFileByteArray = new byte[fileLen];
            int len = 0;
            int size = 0;
            while ((size = inputStream.read(BinFileByteArray, len, fileLen - len)) > 0) {
                len += size;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return BinFileByteArray;
    }

    /**
     * 升级文件读取
     *
     * @param path 升级文件路径
     */
    private byte[] readBinFile(String path) {
        // Same read loop as readAssetBinFile but for a file path; it returns null on any
        // IOException, including a missing file, since FileNotFoundException is an IOException.
        InputStream is;
        byte[] BinFileByteArray = null;// 获取bin文件的16进制字节数组
        int fileLen = 0;
        File file = new File(path);
        try {
            is = new FileInputStream(file);
            fileLen = is.available();
            BinFileByteArray = new byte[fileLen];
            int len = 0;
            int size = 0;
            while ((size = is.read(BinFileByteArray, len, fileLen - len)) > 0) {
                len += size;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return BinFileByteArray;
    }

    /**
     * 升级协议
     *
     * @param fileArray 升级文件字节数组
     */
    private void upgradeWrite(byte[] fileArray) {
        // Starts every run, and is also reused after a stage gives up or after a reconnect. When
        // connected, it resets every counter to stage 1 and starts a new timer; when not
        // connected, it only shows a toast, and because callers cancel the old timer first, the
        // run then stays stopped.
        if (BLEActivity.BLEConnectState) {
            // 中断"获取协议"定时发送
            DataProcess.getFrameTimer.cancel();
            // 升级按钮标志
            upgradeBt.setText(R.string.upgrading);
            // Progress is counted in bytes, from 0 to the image length.
            upgradeProgress.setMax(fileArray.length);
            // ProgressBar.setMin exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                upgradeProgress.setMin(0);
            }
            upgradeProgress.setVisibility(View.VISIBLE);
            // 第一次进入置标志
            binFileSendCmdFlag = 1;
            binFileWaitFlag = false;
            frameNum = 0;
            // Clears any acknowledgement left from an earlier exchange, so stage 1 doesn't take it
            // as the reply to its first frame.
            DataProcess.upgradeRetFlag = false;
            index = 0;
            fileAddrCnt = 0;
            // Only the field is zeroed; the tick handler reads the fileLen parameter of
            // startupSendTimer, which shadows this field.
            fileLen = 0;
            isUpdating = true;
            // 定时发送
            startupSendTimer(fileArray, fileArray.length);
        } else {
            Toast.makeText(mContext, getContext().getResources().getString(R.string.blue_not_connect), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 发送文件定时功能开启
     */
    private void startupSendTimer(byte[] FileByteArray, int fileLen) {
        // Starts the polling loop after logging DataProcess.calculCRC32 of the image. Any earlier
        // timer and its queued messages are dropped first, so that two loops never drive the same
        // counters. Then a Handler is built on the calling thread, and a new Timer posts it one
        // Message every 20 ms, starting at once.
        Log.e("upd","crc32="+DataProcess.calculCRC32(FileByteArray));
        final byte[] fileArray = FileByteArray;
        binFileContent.setText(null);
        if (binFileTimer != null) {
            binFileTimer.cancel();
        }
        if (binFileSendFrameHandler != null) {
            binFileSendFrameHandler.removeCallbacksAndMessages(null);
        }
        binFileTimer = new Timer();

        // Each message is one tick of the current stage. A stage sends its frame when
        // binFileWaitFlag is false and then counts ticks. After the timeout it clears the flag so
        // the next tick resends, and after too many sends it broadcasts a failure, cancels the
        // timer and reruns stage 1 through upgradeWrite. A reply counts only when
        // DataProcess.dataStartAddr matches the stage's address and DataProcess.upgradeRetFlag is
        // set; the flag is cleared once used.
        binFileSendFrameHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                /**
                 * bin文件发送流程：
                 *    发送协议进入bootload程序，接收进入bootload程序返回确认；
                 *    发送擦除flash指令，并接收擦除flash指令返回确认；
                 *    循环发送bin文件格式数据，并接收数据载入指令返回确认；
                 *    最后将所有数据载入完成，发送文件效验指令，并接收文件检验指令返回确认；
                 *    收到返回确认后认为升级成功
                 */
                switch (msg.what) {
                    case 1:               //发送进入bootload指令
                        if (!binFileWaitFlag) {
                            // The frame returned by pack_sendData is logged here as hex; the
                            // broadcast below is what MyBoradcastReceiver logs as the send notice.
                            byte[] binFileEnterBootloadFrame = DataProcess.pack_sendData(null, 1, 0x8000, 0, 0);//确认进入升级模式
                            String binFileEnterBootloadStrFrame = HexUtil.bytes2hex(binFileEnterBootloadFrame,binFileEnterBootloadFrame.length);

                            binFileContent.append(ToastUtil.currentTime() + binFileEnterBootloadStrFrame + "\n");
                            // 发送进入bootload
                            Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.send enter into bootload instruct");
                            mContext.sendBroadcast(intent);
                            binFileWaitFlag = true;
                            frameNum = frameNum + 1;
                            whilecnt = 0;
                        }
                        // The count includes the tick that made the send, so whilecnt is 1 right
                        // after sending.
                        whilecnt++;
                        // Example: the 151st tick after a send is about 3 s later. Clearing
                        // binFileWaitFlag makes the next tick resend, and frameNum above 5 means
                        // six sends have gone unanswered, so the run starts over.
                        if (whilecnt > 150) { //超过3s未收到回复
                            binFileWaitFlag = false;
                            if (frameNum > 5) {
                                Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.ENTERBOOT");
                                mContext.sendBroadcast(intent);
                                binFileTimer.cancel();
                                binFileContent.setText(null);
                                binFileContent.setText("Resend start");
                                // upgradeWrite builds a new timer and handler with reset counters,
                                // so the return keeps this call from changing them further and
                                // skips super.handleMessage.
                                upgradeWrite(mFileByteArray);
                                return;
                            }
                        }
                        // Replies are checked on every tick, not only after a timeout; updateStr
                        // is echoed on each tick while the address matches, so the same reply can
                        // appear several times in the log.
                        if (DataProcess.dataStartAddr == 0x8000) {
                            if (!TextUtils.isEmpty(DataProcess.updateStr)) {
                                binFileContent.append("receive:" + DataProcess.updateStr + "\n");
                            }
                            // On acknowledgement the stage moves to 2 with frameNum reset, and the
                            // next timer tick picks up the new binFileSendCmdFlag.
                            if (DataProcess.upgradeRetFlag) {
                                DataProcess.upgradeRetFlag = false;
                                binFileWaitFlag = false;
                                Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.have entered into bootload");
                                mContext.sendBroadcast(intent);
                                frameNum = 0;
                                binFileSendCmdFlag = 2;
                            } else if (frameNum > 5) {
                                Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.ENTERBOOTRETFAILED");
                                mContext.sendBroadcast(intent);
                                binFileTimer.cancel();
                                binFileContent.setText(null);
                                binFileContent.setText("Resend start");
                                upgradeWrite(mFileByteArray);
                                return;
                            }
                        }
                        break;
                    // Same pattern as stage 1, but with address 0x8001, and it moves on to stage
                    // 3.
                    case 2:               //发送擦除flash指令
                        if (!binFileWaitFlag) {
                            byte[] binFileEraseFlashFrame = DataProcess.pack_sendData(null, 1, 0x8001, 0, 0);//确认进入擦除flash
                            String binFileEraseFlashStrFrame = HexUtil.bytes2hex(binFileEraseFlashFrame,binFileEraseFlashFrame.length);

                            binFileContent.append(ToastUtil.currentTime() + binFileEraseFlashStrFrame + "\n");
                            Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.sent earsed FLASH instruct");
                            mContext.sendBroadcast(intent);
                            binFileWaitFlag = true;
                            frameNum = frameNum + 1;
                            whilecnt = 0;
                        }
                        whilecnt++;
                        if (whilecnt > 150) {//超过3s未收到回复
                            binFileWaitFlag = false;
                            if (frameNum > 5) {
                                Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.ENTERCASHFALSHFAILED");
                                mContext.sendBroadcast(intent);
                                binFileTimer.cancel();
                                binFileContent.setText(null);
                                binFileContent.setText("Resend start");
                                upgradeWrite(mFileByteArray);
                                return;
                            }
                        }
                        if (DataProcess.dataStartAddr == 0x8001) {
                            if (!TextUtils.isEmpty(DataProcess.updateStr)) {
                                binFileContent.append("receive:" + DataProcess.updateStr + "\n");
                            }
                            if (DataProcess.upgradeRetFlag) {
                                DataProcess.upgradeRetFlag = false;
                                binFileWaitFlag = false;
                                Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.Earsed FLASH successfully");
                                mContext.sendBroadcast(intent);
                                frameNum = 0;
                                binFileSendCmdFlag = 3;
                            } else if (frameNum > 5) {
                                Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.OPERATEERASHFLASHFAILED");
                                mContext.sendBroadcast(intent);
                                binFileTimer.cancel();
                                binFileContent.setText(null);
                                binFileContent.setText("Resend start");
                                upgradeWrite(mFileByteArray);
                                return;
                            }
                        }
                        break;
                    case 3:               //发送bin文件
                        // fileLen here is the parameter, the full image length; once index has
                        // passed it, the tick returns without sending or counting.
                        if (index > fileLen) {
                            return;
                        }
                        if (!binFileWaitFlag) { //判断等待标志位是否收到回复，如果没有收到回复则按规定df加1进行发送
                            // A chunk is the last one when 1 to 127 bytes remain or exactly 128
                            // remain. The last chunk goes out as 0x9FFF with the remaining length,
                            // and all others as 0x9001 + fileAddrCnt with 128 bytes from index.
                            // Example, 300 bytes: offsets 0 and 128 go out as 0x9001 and 0x9002,
                            // then the 44 bytes at 256 go out as 0x9FFF. For 256 bytes, the chunk
                            // at offset 128 is already the last one.
                            if ((fileLen - index) > 0 && (fileLen - index) < 128 || index + 0x80 == fileLen) {
                                DataProcess.pack_sendData(fileArray, 1, 0x9FFF, fileLen - index, index);
                                // The bar is filled completely when the last chunk is sent.
                                upgradeProgress.setProgress(fileLen);//进度条显示进度
                            } else {
                                DataProcess.pack_sendData(fileArray, 1, 0x9001 + fileAddrCnt, 128, index);
                                upgradeProgress.setProgress(index);//进度条显示进度
                                // The sending notice is broadcast only with the first chunk, not
                                // on each chunk.
                                if (index == 0) {
                                    Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.sending bin file data");
                                    mContext.sendBroadcast(intent);
                                }
                            }
                            frameNum = frameNum + 1;
                            binFileWaitFlag = true;
                            whilecnt = 0;
                        }
                        whilecnt++;
                        // Chunks wait 131 ticks, about 2.6 s, and may be sent up to 26 times
                        // before the run starts over; unlike the command stages, the log isn't
                        // cleared here.
                        if (whilecnt > 130) {//超过2.6s未收到回复
                            binFileWaitFlag = false;
                            if (frameNum > 25) {
                                Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.ENTERLOADFILRFAILED");
                                mContext.sendBroadcast(intent);
                                binFileTimer.cancel();
                                upgradeWrite(mFileByteArray);
                                return;
                            }
                        }

                        // Accepts a reply for either the expected chunk address or 0x9FFF. The
                        // same last-chunk test used when sending then decides whether this
                        // acknowledgement ends the image transfer (stage 4) or moves index forward
                        // by 128.
                        if (DataProcess.dataStartAddr == 0x9001 + fileAddrCnt || DataProcess.dataStartAddr == 0x9FFF) {
                            if (DataProcess.upgradeRetFlag) {
                                DataProcess.upgradeRetFlag = false;
                                binFileWaitFlag = false;
                                frameNum = 0;
                                // The counter grows on every acknowledged chunk, including the
                                // last one.
                                fileAddrCnt = fileAddrCnt + 1;
                                if ((fileLen - index) > 0 && (fileLen - index) < 128 || index + 0x80 == fileLen) {
                                    binFileSendCmdFlag = 4;
                                    Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.Bin file data load successfully");
                                    mContext.sendBroadcast(intent);
                                } else {
                                    index = index + 0x80;
                                }
                            } else if (frameNum > 25) {
                                Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.OPERATELOADFILEFAILED");
                                mContext.sendBroadcast(intent);
                                binFileTimer.cancel();
                                upgradeWrite(mFileByteArray);
                                return;
                            }
                        }
                        break;
                    case 4:               //文件校验
                        // Same pattern as stage 1, but with address 0x8002; an acknowledgement
                        // leads to stage 5.
                        if (!binFileWaitFlag) { //判断等待标志位是否收到回复，如果没有收到回复则按规定df加1进行发送
                            byte[] binFileUpgradeFrame = DataProcess.pack_sendData(null, 1, 0x8002, 0, 0);//文件校验
                            String binFileUpgradeStrFrame = HexUtil.bytes2hex(binFileUpgradeFrame,binFileUpgradeFrame.length);
                            binFileContent.append(ToastUtil.currentTime() + binFileUpgradeStrFrame + "\n");
                            // This action isn't among those registered in
                            // binFileSendFrameBoardcast, so the stage log doesn't show it.
                            Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.file check frame has sent");
                            mContext.sendBroadcast(intent);
                            frameNum = frameNum + 1;
                            binFileWaitFlag = true;
                            whilecnt = 0;
                        }
                        whilecnt++;
                        if (whilecnt > 150) {//超过3s未收到回复
                            binFileWaitFlag = false;
                            if (frameNum > 5) {
                                Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.CHECKFLASHFAILED");
                                mContext.sendBroadcast(intent);
                                binFileTimer.cancel();
                                binFileContent.setText(null);
                                binFileContent.setText("Resend start");
                                upgradeWrite(mFileByteArray);
                                return;
                            }
                        }
                        if (DataProcess.dataStartAddr == 0x8002) {
                            if (!TextUtils.isEmpty(DataProcess.updateStr)) {
                                binFileContent.append("receive:" + DataProcess.updateStr + "\n");
                            }
                            if (DataProcess.upgradeRetFlag) {
                                DataProcess.upgradeRetFlag = false;
                                binFileWaitFlag = false;
                                // Stage 5 needs no reply; the next tick reports success.
                                binFileSendCmdFlag = 5;
                            } else if (frameNum > 5) {
                                Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.OPERATECHECKFLASHFAILED");
                                mContext.sendBroadcast(intent);
                                binFileTimer.cancel();
                                binFileContent.setText(null);
                                binFileContent.setText("Resend start");
                                upgradeWrite(mFileByteArray);
                                return;
                            }
                        }
                        break;
                    case 5:               //升级成功
                        // MyBoradcastReceiver handles this broadcast by closing the dialog; the
                        // timer is cancelled so no more ticks are scheduled.
                        Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.UPGARDESCUESS");
                        mContext.sendBroadcast(intent);
                        binFileTimer.cancel();
                        break;
                    default:
                        // Reached when a message arrives with what equal to 0, which happens if
                        // the TimerTask saw binFileSendCmdFlag outside 1 to 5.
                        throw new IllegalStateException("Unexpected value: " + msg.what);
                }
                super.handleMessage(msg);
            }
        };

        // Runs on the Timer's own thread, so it only reads the stage and posts a Message; every
        // view and counter change happens in the Handler.
        binFileTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = Message.obtain();
                if (message == null) {
                    message = new Message();
                }
                switch (binFileSendCmdFlag) {
                    case 1:
                        message.what = 1;
                        break;
                    case 2:
                        message.what = 2;
                        break;
                    case 3:
                        message.what = 3;
                        break;
                    case 4:
                        message.what = 4;
                        break;
                    case 5:
                        message.what = 5;
                        break;
                }
                binFileSendFrameHandler.sendMessage(message);
            }
        }, 0, 20);
    }

    /**
     * 进入bootload发送涵指令
     *
     * @param fileArray  升级文件字节数组
     * @param sfileLen   升级文件字节数组长度 */
    private void sendBootload(byte[] fileArray, int sfileLen) {
        // Prepares the reply-driven path: it stores the image and its length in the fields that
        // startupSendTimerNew reads, then builds the stage 1 frame and broadcasts the send notice.
        // It leaves binFileSendCmdFlag, index and fileAddrCnt as they are, so these must already
        // hold their stage 1 values.
        fileLen = sfileLen;
        FileArray = fileArray;
        byte[] binFileEnterBootloadFrame = DataProcess.pack_sendData(null, 1, 0x8000, 0, 0);//确认进入升级模式
        // 发送进入bootload
        Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.send enter into bootload instruct");
        mContext.sendBroadcast(intent);
    }

    /**
     * 升级定义流程 改进 不再使用定时方式
     *
     * @param dataStartAddr  返回命令地址
     * @param upgradeRetFlag 命令是否回复确认 true代表成功，false代表失败
     */
    private void startupSendTimerNew(int dataStartAddr, boolean upgradeRetFlag) {
        // Reply-driven stage machine with no timer and no retry count. Called with upgradeRetFlag
        // false, it sends the frame for the current stage; called with true, it advances the stage
        // and calls itself with (0, false) to send the next frame at once. Replies arrive through
        // callbackData and CallBackDataHandler, and a frame is resent only when a caller passes
        // false again for the same stage.
        Log.e(TAG, "into=" + binFileSendCmdFlag + "dataStartAddr=" + dataStartAddr + "upgradeRetFlag=" + upgradeRetFlag);
        switch (binFileSendCmdFlag) {
            case 1:               //发送进入bootload指令
                if (!upgradeRetFlag) {
                    DataProcess.pack_sendData(null, 1, 0x8000, 0, 0);//连接进入升级模式
                    // 发送进入bootload
                    Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.send enter into bootload instruct");
                    mContext.sendBroadcast(intent);
                } else {
                    // 进入bootload程序成功
                    Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.have entered into bootload");
                    mContext.sendBroadcast(intent);
                    binFileSendCmdFlag = 2;
                    // The stage still advances, but the next frame goes out only while connected
                    // and while the callback handler exists, so nothing more is sent after
                    // dismiss.
                    if (BLEActivity.BLEConnectState && mCallbackHandler != null)
                        startupSendTimerNew(0, false);
                }
                break;
            case 2:               //发送擦除flash指令
                if (!upgradeRetFlag) {
                    DataProcess.pack_sendData(null, 1, 0x8001, 0, 0);//确认进入擦除flash
                    Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.sent earsed FLASH instruct");
                    mContext.sendBroadcast(intent);
                } else {
                    Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.Earsed FLASH successfully");
                    mContext.sendBroadcast(intent);
                    binFileSendCmdFlag = 3;
                    if (BLEActivity.BLEConnectState && mCallbackHandler != null)
                        startupSendTimerNew(0, false);
                }
                break;
            case 3:               //发送bin文件
                // Here fileLen is the field set by sendBootload, not a parameter.
                if (index > fileLen) {
                    return;
                }
                if (!upgradeRetFlag) {
                    // Same last-chunk test and addressing as the timer path, reading FileArray
                    // instead.
                    if ((fileLen - index) > 0 && (fileLen - index) < 128 || index + 0x80 == fileLen) {
                        DataProcess.pack_sendData(FileArray, 1, 0x9FFF, fileLen - index, index);
                        upgradeProgress.setProgress(fileLen);//进度条显示进度
                    } else {
                        Log.e(TAG, "已发送: " + ToastUtil.currentTime() + Integer.toHexString((0x9001 + fileAddrCnt)));
                        DataProcess.pack_sendData(FileArray, 1, 0x9001 + fileAddrCnt, 128, index);
                        upgradeProgress.setProgress(index);//进度条显示进度
                        if (index == 0) {
                            Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.sending bin file data");
                            mContext.sendBroadcast(intent);
                        }
                    }
                } else {
                    Log.e(TAG, "dataStartAddr2=" + Integer.toHexString(dataStartAddr));
                    Log.e(TAG, "fileAddrCnt+9001=" + Integer.toHexString(0x9001 + fileAddrCnt));
                    // An acknowledgement moves the transfer on only for the expected chunk address
                    // or 0x9fff: with fileAddrCnt at 2, only 0x9003 or 0x9fff count, and a late
                    // reply for 0x9002 leaves index where it is.
                    if (dataStartAddr == 0x9001 + fileAddrCnt || dataStartAddr == 0x9fff) {
                        fileAddrCnt = fileAddrCnt + 1;
                        if ((fileLen - index) > 0 && (fileLen - index) < 128 || index + 0x80 == fileLen) {
                            binFileSendCmdFlag = 4;
                            Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.Bin file data load successfully");
                            mContext.sendBroadcast(intent);
                            if (BLEActivity.BLEConnectState)
                                startupSendTimerNew(0, false);
                        } else {
                            index = index + 0x80;
                            if (BLEActivity.BLEConnectState && mCallbackHandler != null)
                                startupSendTimerNew(0, false);
                        }
                    }
                }
                break;
            case 4:               //文件校验
                if (!upgradeRetFlag) {
                    DataProcess.pack_sendData(null, 1, 0x8002, 0, 0);//文件校验
                    Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.file check frame has sent");
                    mContext.sendBroadcast(intent);
                } else {
                    binFileSendCmdFlag = 5;
                    // Passing true is enough because stage 5 ignores both arguments and broadcasts
                    // success straight away.
                    if (BLEActivity.BLEConnectState && mCallbackHandler != null)
                        startupSendTimerNew(0, true);
                }
                break;
            case 5:               //升级成功
                Intent intent = new Intent("com.example.bmsble.ui.notifications.NotificationsFragment.UPGARDESCUESS");
                mContext.sendBroadcast(intent);
                break;
            default:
                throw new IllegalStateException("Unexpected value: ");
        }
    }

    /**
     * 回调数据：返回命令地址及是否确认成功
     */
    public static class UpInfo {
        int address;
        boolean success;
    }

    /**
     * handler服务器，用来接受业务接口上传的数据
     */
    public class CallBackDataHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // callbackData puts only UpInfo objects in msg.obj, which makes this cast hold for its
            // messages.
            UpInfo info = (UpInfo) msg.obj;
            Log.e(TAG, "aa=" + Integer.toHexString(info.address) + "--ss=" + info.success);
            startupSendTimerNew(info.address, info.success);
        }
    }

    /**
     * Static hook for reply handling elsewhere. It only posts a message, so it can be called from
     * any thread, and it does nothing when mCallbackHandler is null, which is before any dialog is
     * built or after dismiss.
     */
    public static void callbackData(int address, boolean success) {
        if (mCallbackHandler != null) {
            Message msg = Message.obtain();
            if (msg == null) {
                msg = new Message();
            }
            UpInfo upInfo = new UpInfo();
            upInfo.address = address;
            upInfo.success = success;
            msg.obj = upInfo;
            mCallbackHandler.sendMessage(msg);
        }
    }

    /**
     * 下载升级文件
     */
    private void downloadFile(String url) {
        // Fetches the image with a GET that carries a lang header and an Authorization header read
        // through SharedPreferenceUtil.get with key token. On success the bytes are handed over
        // through handler, so the UI work runs on the dialog's thread.
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("lang", "CN");
        client.addHeader("Authorization", SharedPreferenceUtil.get("token", "1"));
        RequestParams params = new RequestParams();
        client.get(url, params, new BinaryHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, Header[] headers, final byte[] binaryData) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 下载成功后需要执行的操作
                        if (!isShowing()) {
                            return;     // closed while the file was downloading
                        }
                        ToastUtil.show(getContext(), getContext().getResources().getString(R.string.upgrade_start));
                        if (mLoading != null) {
                            mLoading.close();
                        }
                        // Stored before the upgrade starts, so reruns after failures or reconnects
                        // reuse the same bytes; a null body starts nothing.
                        mFileByteArray = binaryData;
                        if (mFileByteArray != null) {
                            upgradeWrite(mFileByteArray);
                        }

                    }

                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                // 下载失败后需要执行的操作
                if (mLoading != null) {
                    mLoading.close();
                }
                ToastUtil.show(getContext(), getContext().getResources().getString(R.string.file_download_failed));
            }
        });
    }

    /**
     * On a Bluetooth disconnect it clears isUpdating so the close icon works, and clears
     * isGetReConnect so the next connect may restart the upgrade. isSendReConnect lets only the
     * first disconnect log, stop the timer and ask for a reconnect; repeats are ignored until
     * ConnectUpReceiver clears it.
     */
    public class DisconnectUpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("ccc", "dis1111");
            isUpdating = false;
            isGetReConnect = false;
            if (isSendReConnect)
                return;
            String disconnectStr = getContext().getResources().getString(R.string.upgrade_bluDisConn);
            isSendReConnect = true;
            binFileContent.append(disconnectStr + "\n");
            binFileContent.append(disconnectStr + "\n");
            binFileContent.append(getContext().getResources().getString(R.string.upgrade_blu_reconnect) + "\n");
            if (binFileTimer != null)
                binFileTimer.cancel();
            Log.e("ccc", "接收到广播，没有连接。。。");
            // Asks for a reconnect through a local broadcast; ConnectUpReceiver resumes the
            // upgrade once com.example.bmsble.connect arrives.
            Intent reConnectIntent = new Intent("com.example.bmsble.reConnect");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(reConnectIntent);
        }
    }

    /**
     * Undoes what onCreate and the upgrade set up: the global and local receivers, queued messages
     * on all three handlers, the static callback handler and the timer, so no later tick, reply or
     * broadcast reaches this dialog.
     */
    @Override
    public void dismiss() {
        if (mContext != null && mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
        if (binFileSendFrameHandler != null) {
            binFileSendFrameHandler.removeCallbacksAndMessages(null);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (mCallbackHandler != null) {
            mCallbackHandler.removeCallbacksAndMessages(null);
            // Nulling the static field turns later callbackData calls into no-ops and stops the
            // recursive sends in startupSendTimerNew.
            mCallbackHandler = null;
        }
        if (binFileTimer != null) {
            binFileTimer.cancel();
        }
        if (mDisReceiver != null && getContext() != null)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDisReceiver);
        if (mConnectReceiver != null && getContext() != null)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mConnectReceiver);
        mFileByteArray = null;          //当页面关闭时不需要
        mLoading.close();
        super.dismiss();
    }

    /**
     * On reconnect it re-arms disconnect handling and, once per connection, reruns the upgrade
     * from stage 1 if an image is held. mFileByteArray is null before any download and after
     * success, so a reconnect outside an upgrade starts nothing.
     */
    public class ConnectUpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isSendReConnect = false;
            binFileContent.append(getContext().getResources().getString(R.string.upgrade_has_reconnect) + "\n");
            if (!isGetReConnect) {
                isGetReConnect = true;
                if (mFileByteArray != null && mFileByteArray.length > 0)
                    upgradeWrite(mFileByteArray);
            }
        }
    }
}
