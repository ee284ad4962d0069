/*
 * Scans for Bluetooth LE devices, lists those with a name of 14 to 18 characters, and connects the
 * one the user taps over GATT. After service discovery it records the service and characteristic
 * UUIDs, turns on notifications, and routes each incoming value either to DataProcess or to
 * HistoryQueryActivity. Static fields (mBluetoothGatt, the write UUIDs, BLEConnectState) let other
 * classes call BLEWriteData, which sends data in 20-byte packets. GATT callbacks post to the UI
 * thread to switch between a search page, a connected page and a disconnected page. They also send
 * local "connect" and "disBLE" broadcasts, and a "reConnect" broadcast starts a timed retry loop.
 * On a fresh start it logs out of the server and then logs in again to store a token.
 */
package com.example.newbms.BLE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.common.design.MaterialDialog;
import com.example.newbms.DataProcess;
import com.example.newbms.MainActivity;
import com.example.newbms.R;
import com.example.newbms.network.NetUtils;
import com.example.newbms.others.CatchHandler;
import com.example.newbms.others.HexUtil;
import com.example.newbms.others.SharedPreferenceUtil;
import com.example.newbms.others.ToastUtil;
import com.example.newbms.parentActivity;
import com.example.newbms.queryHistory.HistoryQueryActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry screen of the app: a single instance owns the one live GATT connection, and other screens
 * reach it through the static members.
 */
public class BLEActivity extends parentActivity {

    private static final String TAG = "BLEActivity";

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult: 1 for the
     * enable-Bluetooth prompt and 2 for the location settings screen.
     */
    static final int REQUEST_ADAPTER_PERMISSION = 1;
    static final int REQUEST_LOCATION_PERMISSION = 2;

    private TextView mScanHintTV;
    private ListView mBleListView;
    /**
     * mDatas and mRssis are parallel lists: index i in both describes the same scanned device, and
     * the adapter reads both lists at that index.
     */
    public BLEAdapter mAdapter;
    private List<BluetoothDevice> mDatas;
    private List<Integer> mRssis;
    /**
     * Static so that BLEWriteData and other screens can use it; it is set to null after a
     * disconnect started by the app or a connection error.
     */
    public static BluetoothGatt mBluetoothGatt;

    /**
     * Built when a list item is tapped: the device address with its colons removed, followed by
     * the device name. The confirm button passes it to MainActivity.
     */
    private String macAddress;

    private BluetoothLeScanner scanner;
    private ScanCallback scan_Callback;

    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothDevice mBluetoothDevice;

    public Button mConfirmBt,mReconnectBt;

    private RelativeLayout mSearchRL;
    private LinearLayout mConnectedLL,mDisconnectedLL;
    /**
     * True from scanDevice until stopScanDevice. While it is true, taps on the scan image do
     * nothing.
     */
    public boolean isScaning = false;
    private ImageView mScanIV,mBackBt;
    private TextView mLangTv;
    /**
     * Language picked in the dialog: 1 means Chinese and 2 means English. The confirm button reads
     * it.
     */
    private int langType = 1;

    private LoadingDialog mLoading;
    public static Context mAppContext;

    /**
     * Filled by initServiceAndChara from the last writable characteristic it finds; BLEWriteData
     * reads them.
     */
    public static UUID write_UUID_service;
    public static UUID write_UUID_chara;

    public UUID notify_UUID_service;
    public UUID notify_UUID_chara;

    public UUID indicate_UUID_service;
    public UUID indicate_UUID_chara;

    public UUID read_UUID_service;
    public UUID read_UUID_chara;
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Set when the user leaves the connected page and drops the link on purpose. The next
     * disconnect callback then skips the failure page and resets the flag.
     */
    private boolean isBackDisconnect = false;

    /**
     * Becomes true only after service discovery succeeds, not when the link first comes up. It is
     * cleared on any disconnect or error, and it stops both the reconnect loop and the packet
     * retry loop in BLEWriteData.
     */
    public static boolean BLEConnectState;
    private ReConnect reConnect;
    /**
     * Makes sure the "connect" broadcast is sent once per connection; each disconnect clears it
     * again.
     */
    private boolean isSendConnect = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If the system language is English, English is forced; otherwise the current default is
        // kept. This runs before setContentView so that the layout inflates in that locale. After
        // the language dialog calls recreate(), Locale.getDefault() already holds the chosen
        // locale, so the choice survives.
        super.onCreate(savedInstanceState);
        // 设置系统语言
        String sysLang = Locale.getDefault().getLanguage();
        Resources resources = getApplicationContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        if ("en".equals(sysLang)){
            Locale.setDefault(Locale.ENGLISH);
            config.locale = Locale.ENGLISH;
        }else {
            Locale.setDefault(Locale.getDefault());
            config.locale = Locale.getDefault();
        }
        // 应用用户语言设置
        resources.updateConfiguration(config,dm);
        setContentView(R.layout.activity_b_l_e);
        // The static flag outlives the activity, so a recreated instance starts from "not
        // connected".
        BLEConnectState = false;

        mAppContext = getApplicationContext();
        DataProcess.mContext = getApplicationContext();

        // 捕获异常
        CatchHandler.getInstance().init(getApplicationContext());

        SharedPreferenceUtil.init(getApplicationContext());

        mLoading = new LoadingDialog(this)
                .setLoadingText(getResources().getString(R.string.loading));

        // Order matters: initView must find mBleListView before initData attaches the adapter to
        // it. The scan callback built in initBLE touches views only once a scan has started.
        initBLE();
        initView();
        initData();

        // onSaveInstanceState stores "reSave"="reCreate". A recreate (language change, back from
        // the connected page) therefore skips the logout and re-login and the loading dialog,
        // while a cold start with a null bundle runs them.
        String reCreateFlag="";
        if(savedInstanceState!=null)// savedInstanceState 可能为 null
            reCreateFlag=savedInstanceState.getString("reSave");

        Log.e("hhh","reCreateFlag="+reCreateFlag);
        if(!reCreateFlag.equals("reCreate")) {
            // 登出上一个用户
            loginOut(true);
            mLoading.show();
        }

        // Listens for "com.example.bmsble.reConnect" and starts reconnecting; onDestroy
        // unregisters it.
        reConnect = new ReConnect();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bmsble.reConnect");
        LocalBroadcastManager.getInstance(getApplicationContext()).
                registerReceiver(reConnect, intentFilter);
    }

    /**
     * Left-pads the binary form of data with zeros to at least 8 characters. For example, 5 gives
     * "101", which becomes "00000101", so 8 chars. Values above 255 give more than 8 characters,
     * and negative values give 32.
     */
    private static char[] getBinaryStringArr (int data){
        String str = Integer.toBinaryString(data);
        while (str.length() < 8){
            StringBuffer sb = new StringBuffer();
            sb.append(0).append(str);// 左补0
            str = sb.toString();
        }
        char[] resArr = str.toCharArray();
        return resArr;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Marker that onCreate checks to tell a recreate apart from a fresh launch.
        String stateSave="reCreate";
        outState.putString("reSave",stateSave);
        super.onSaveInstanceState(outState);
        Log.e("hhh","onSave=");
    }

    private void initBLE() {
        // 检查BLE设备
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ToastUtil.show(this,getResources().getString(R.string.noBLESupport));
            finish();
        }

        // 定位权限申请
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 2);
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.BLUETOOTH }, 3);
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.BLUETOOTH_ADMIN }, 4);
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.BLUETOOTH_CONNECT }, 5);
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.BLUETOOTH_SCAN }, 6);
        }

        // Initializes Bluetooth adapter.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth, so the scanner is only fetched
        // when an adapter exists. If Bluetooth is off, the scanner is fetched again in
        // onActivityResult once the user turns it on.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null)
            scanner = mBluetoothAdapter.getBluetoothLeScanner();
        // 开启蓝牙
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ADAPTER_PERMISSION);// 直接强制开启
        }
        // Each result flips the hint between "searching" and "searching..." to show progress. A
        // device is added only if it is not already listed and its name has 14 to 18 characters.
        // For example, a 16-character name is added, while a 12-character or null name is ignored.
        // The RSSI is appended at the same index.
        scan_Callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                Log.e(TAG,"onScanResult===="+result);
                Log.e(TAG,"name===="+result.getDevice().getName());
                if(mScanHintTV.getText().equals(getResources().getText(R.string.searching))){
                    mScanHintTV.setText(String.format("%s...",getResources().getText(R.string.searching)));
                }else {
                    mScanHintTV.setText(getResources().getText(R.string.searching));
                }
                // BluetoothDevice equality is by address, so a device that advertises again does
                // not add a second row.
                if(!mDatas.contains(result.getDevice())){ // 过滤重复设备
                    if(result.getDevice().getName()!=null&&result.getDevice().getName().length()>=14&&result.getDevice().getName().length()<=18) {
                        mDatas.add(result.getDevice());
                        mRssis.add(result.getRssi());
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
    }

    private void initView() {
        // 切换语言
        mLangTv = findViewById(R.id.lang_tv);
        // Opens the language dialog with the current language highlighted. Tapping an option only
        // sets langType; the confirm button applies it.
        mLangTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentLang = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
                Log.e("ll",currentLang);
                View view = LayoutInflater.from(BLEActivity.this).inflate(R.layout.lang_layout, null);
                LinearLayout chLin = view.findViewById(R.id.zh_rb);
                LinearLayout enLin = view.findViewById(R.id.english_rb);
                if("en".equals(currentLang)){
                    chLin.setBackgroundColor(getResources().getColor(R.color.gray));
                    enLin.setBackgroundColor(getResources().getColor(R.color.yellow));
                    langType = 2;   // 默认英语
                }else {
                    chLin.setBackgroundColor(getResources().getColor(R.color.yellow));
                    enLin.setBackgroundColor(getResources().getColor(R.color.gray));
                    langType = 1;   // 默认中文
                }
                chLin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chLin.setBackgroundColor(getResources().getColor(R.color.yellow));
                        enLin.setBackgroundColor(getResources().getColor(R.color.gray));
                        langType = 1;
                    }
                });

                enLin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chLin.setBackgroundColor(getResources().getColor(R.color.gray));
                        enLin.setBackgroundColor(getResources().getColor(R.color.yellow));
                        langType = 2;
                    }
                });

                new MaterialDialog.Builder(BLEActivity.this)
                        .setContentView(view)
                        .setTitle(getResources().getString(R.string.diaTips))
                        .setPositiveButton(getResources().getString(R.string.diaConfirm), new MaterialDialog.OnClickListener() {
                            @Override
                            public boolean onClick(DialogInterface dialog, int which) {
                                // Sets both the JVM default locale and the resource configuration,
                                // then recreate() inflates the screen again in that language.
                                // onCreate sees the new default and keeps it.
                                Resources resources =getApplicationContext().getResources();
                                DisplayMetrics dm = resources.getDisplayMetrics();
                                Configuration config = resources.getConfiguration();
                                // 语言选择
                                if(langType ==2){   // 英语
                                    Locale.setDefault(Locale.ENGLISH);
                                    config.locale = Locale.ENGLISH;
                                }else {  // 中文
                                    Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
                                    config.locale = Locale.SIMPLIFIED_CHINESE;
                                }

                                // 应用用户语言设置
                                resources.updateConfiguration(config,dm);
                                recreate();
                                return false;
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.diaCancel), new MaterialDialog.OnClickListener() {
                            @Override
                            public boolean onClick(DialogInterface dialog, int which) {
                                return false;
                            }
                        })
                        .show();
            }
        });

        // 扫描框
        mScanHintTV = findViewById(R.id.ble_hint);
        mScanIV = findViewById(R.id.ble_scan_imageView);
        // Works only while no scan is running. It first drops any existing GATT, then asks to turn
        // on Bluetooth if needed. If location is off it opens the location settings and does not
        // scan, so a second tap is needed after the user comes back.
        mScanIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isScaning){
                    if(mBluetoothGatt!=null){
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        mScanHintTV.setText(getResources().getString(R.string.connectYourPro));
                    }
                    if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ADAPTER_PERMISSION);// 直接强制开启
                    }
                    // 判断定位是否开启
                    if(!isLocationOpen(getApplicationContext())) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, REQUEST_LOCATION_PERMISSION);// 直接强制开启
                    } else {  // BLE不为空 BLE已启动 定位已开启
                        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
                            scanDevice();
                    }
                }
            }
        });

        mBleListView = findViewById(R.id.ble_listView);
        // A tap stops the scan and connects only while not connected. Any older GATT is closed
        // first so that one client is held at a time. autoConnect is false, so this is a single
        // direct attempt, and TRANSPORT_LE (API 23+) keeps dual-mode devices on LE.
        mBleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(isScaning){
                    stopScanDevice();
                }
                if(!BLEConnectState){   // 蓝牙连接状态 未连接
                    mBluetoothDevice = mDatas.get(position);
                    if (mBluetoothGatt != null){
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        mScanHintTV.setText(getResources().getString(R.string.disconnected));
                    }
                    mScanHintTV.setText(getResources().getString(R.string.connecting));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        mBluetoothGatt = mBluetoothDevice.connectGatt(getApplicationContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    else
                        mBluetoothGatt = mBluetoothDevice.connectGatt(getApplicationContext(), false, gattCallback);// 连接设备

                    if (mBluetoothDevice.getAddress()!=null){   // 拼接mac地址
                        String name = mBluetoothDevice.getName();
                        macAddress = mBluetoothDevice.getAddress().replaceAll(":", "")+name;
                    }
                }
            }
        });

        mSearchRL = findViewById(R.id.ble_searchPage);
        mConnectedLL = findViewById(R.id.ble_connectedPage);
        mDisconnectedLL = findViewById(R.id.ble_disconnectedPage);

        mConfirmBt = findViewById(R.id.connected_Bt);
        // Opens the main screen with the address-plus-name key built when the device was tapped.
        mConfirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BLEActivity.this, MainActivity.class);
                intent.putExtra("macAddress",macAddress);
                startActivity(intent);
            }
        });

        mReconnectBt = findViewById(R.id.disconnected_Bt);
        // Only switches back to the search page; it does not reconnect by itself.
        mReconnectBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchRL.setVisibility(View.VISIBLE);
                mLangTv.setVisibility(View.VISIBLE);

                mConnectedLL.setVisibility(View.GONE);
                mDisconnectedLL.setVisibility(View.GONE);
            }
        });

        mBackBt = findViewById(R.id.backBt);
        // Drops a live link and sets isBackDisconnect so the coming disconnect callback does not
        // show the failure page. recreate() then clears the list; because state is saved, no login
        // runs again.
        mBackBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDisconnectedLL.setVisibility(View.GONE);
                mConnectedLL.setVisibility(View.GONE);
                mSearchRL.setVisibility(View.VISIBLE);
                mLangTv.setVisibility(View.VISIBLE);

                if(BLEConnectState){    // 已连接状态后返回 断开连接
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                    isBackDisconnect = true;
                }
                // 重新创建界面 重新搜索蓝牙
                recreate();
            }
        });
    }

    /**
     * Closes the GATT held before and opens a new connection to the last chosen device. While not
     * connected, it tries again every 6 seconds. mScanIV serves only as the view whose handler runs
     * the retry. Does nothing if no device has been chosen.
     */
    @SuppressLint("NewApi")
    public void reConnect(){
        if (mBluetoothDevice == null)
            return;
        if (mBluetoothGatt != null)
            mBluetoothGatt.close();

        // connectGatt returns at once and the result arrives in gattCallback, so BLEConnectState
        // is normally still false at the check below. That check is what schedules the next try.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mBluetoothGatt = mBluetoothDevice.connectGatt(getApplicationContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        else
            mBluetoothGatt = mBluetoothDevice.connectGatt(getApplicationContext(), false, gattCallback);// 连接设备

        if (mScanIV != null) {
            if (!BLEConnectState) {
                // Posting through the view runs the retry on the main thread. Each pending retry
                // checks the flag again, so the chain stops once services have been discovered.
                mScanIV.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!BLEConnectState)
                            reConnect();
                    }
                }, 6*1000);
            }
        }
    }

    private void initData() {
        // The adapter keeps these same list objects, so adding to them and calling
        // notifyDataSetChanged updates the list view.
        mDatas = new ArrayList<>();
        mRssis = new ArrayList<>();
        mAdapter = new BLEAdapter(this, mDatas, mRssis);
        mBleListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true when either the GPS or the network location provider is enabled.
     */
    public boolean isLocationOpen(final Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        //gps定位
        boolean isGpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        //网络定位
        boolean isNetWorkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isGpsProvider || isNetWorkProvider) {
            return true;
        }
        return false;
    }

    /**
     * 扫描蓝牙设备
     */
    private void scanDevice() {
        if(scanner == null)
            return;
        scanner.startScan(scan_Callback);
        isScaning = true;
        mScanHintTV.setText(getResources().getText(R.string.searching));
        //五秒后停止搜索
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScanDevice();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mScanHintTV.setText(getResources().getString(R.string.searchingOK));
                    }
                });
            }
        }, 5000);
    }

    /**
     * 停止扫描设备
     */
    private void stopScanDevice(){
        // Stops the scan only while the adapter is enabled; otherwise isScaning is left as it is.
        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            scanner.stopScan(scan_Callback);
            isScaning = false;
        }
    }

    /**
     * GATT client callbacks
     */

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // These callbacks run on a Bluetooth binder thread, not the main thread, so every view
        // change goes through runOnUiThread.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // A successful connection only starts service discovery; the connected state is set
            // later in onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState){
                    case BluetoothProfile.STATE_CONNECTED:
                        mBluetoothGatt.discoverServices();
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        break;
                    // Clears the scan list on the UI thread and closes this callback's own GATT,
                    // then tells listeners through the "disBLE" broadcast.
                    case BluetoothProfile.STATE_DISCONNECTED:
                        Log.e("bbb","连接失败1。。");
                        BLEConnectState = false;
                        isSendConnect = false;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDatas.clear();
                                mRssis.clear();
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                        if(!isBackDisconnect){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mScanHintTV.setText(getResources().getString(R.string.connectionFailed));
                                    mConnectedLL.setVisibility(View.GONE);
                                    mSearchRL.setVisibility(View.GONE);
                                    mLangTv.setVisibility(View.GONE);
                                    mDisconnectedLL.setVisibility(View.VISIBLE);
                                }
                            });
                        }else {
                            isBackDisconnect = false;
                        }
                        // Closes the GATT object passed to this callback, which frees that client
                        // slot. mBluetoothGatt keeps its reference.
                        gatt.close();
                        Log.e("ccc1","连接失败11");
                        Intent disConState = new Intent("com.example.bmsble.disBLE");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(disConState);

                        break;
                    default:
                        BLEConnectState = false;
                        isSendConnect = false;
                        break;
                }
            } else {// 连接异常
                gatt.disconnect();
                gatt.close();
                mBluetoothGatt = null;

                BLEConnectState = false;
                isSendConnect = false;

                if(!isBackDisconnect){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mScanHintTV.setText(getResources().getString(R.string.connectionFailed));
                            mConnectedLL.setVisibility(View.GONE);
                            mSearchRL.setVisibility(View.GONE);
                            mLangTv.setVisibility(View.GONE);
                            mDisconnectedLL.setVisibility(View.VISIBLE);
                        }
                    });
                }else {
                    isBackDisconnect = false;
                }
                Log.e("ccc1","没有连接222");
                Intent disConState = new Intent("com.example.bmsble.disBLE");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(disConState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 初始化 特征与服务端
                initServiceAndChara();
                BluetoothGattCharacteristic notify = mBluetoothGatt.getService(notify_UUID_service).getCharacteristic(notify_UUID_chara);  //service的uuid，character的uuid
                // setCharacteristicNotification only enables delivery inside Android. Writing the
                // descriptor below is what tells the peripheral to start sending notifications.
                mBluetoothGatt.setCharacteristicNotification(notify, true);    //订阅消息返回  APP接收蓝牙订阅返回数据
                BluetoothGattDescriptor descriptor = notify.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")); // 0x2902 (CCC)
                if (null != descriptor) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(descriptor);
                }
                //在主线程中更新UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConnectedLL.setVisibility(View.VISIBLE);
                        mSearchRL.setVisibility(View.INVISIBLE);
                        mLangTv.setVisibility(View.GONE);
                        mDisconnectedLL.setVisibility(View.GONE);
                    }
                });
                BLEConnectState = true;
                Log.e("ccc","已连接。。。");
                // Service discovery can be reported more than once per link; the flag limits
                // listeners to one "connect" broadcast.
                if(!isSendConnect){ // 只调用一次
                    isSendConnect = true;
                    Intent connectedState = new Intent("com.example.bmsble.connect");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(connectedState);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            //Characteristic write successful
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("tag", "回调发送111：" + HexUtil.bytes2hex(characteristic.getValue(), characteristic.getValue().length));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] chara = characteristic.getValue();
            Log.i("upg", "回调接收: " + HexUtil.bytes2hex(chara, chara.length));
            if(DataProcess.isSendHis){    // 接收历史记录
                HistoryQueryActivity.saveData(chara);                   // 保存接收到的数据
            }else {
                DataProcess.getFullFrame(chara, chara.length);
            }
        }
    };

    private void initServiceAndChara() {
        // Visits every characteristic of every service. For each property type the last match
        // wins. For example, with two writable characteristics, the one found later in service
        // order becomes the write target. A characteristic with both WRITE and WRITE_NO_RESPONSE
        // simply sets the same values twice.
        List<BluetoothGattService> bluetoothGattServices = mBluetoothGatt.getServices();
        for (BluetoothGattService bluetoothGattService : bluetoothGattServices) {
            List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                int charaProp = characteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    read_UUID_chara = characteristic.getUuid();
                    read_UUID_service = bluetoothGattService.getUuid();
                    Log.e(TAG, "read_chara=" + read_UUID_chara + "----read_service=" + read_UUID_service);
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    write_UUID_chara = characteristic.getUuid();
                    write_UUID_service = bluetoothGattService.getUuid();
                    Log.e(TAG, "write_chara=" + write_UUID_chara + "----write_service=" + write_UUID_service);
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    write_UUID_chara = characteristic.getUuid();
                    write_UUID_service = bluetoothGattService.getUuid();
                    Log.e(TAG, "write_chara=" + write_UUID_chara + "----write_service=" + write_UUID_service);
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    notify_UUID_chara = characteristic.getUuid();
                    notify_UUID_service = bluetoothGattService.getUuid();
                    Log.e(TAG, "notify_chara=" + notify_UUID_chara + "----notify_service=" + notify_UUID_service);
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    indicate_UUID_chara = characteristic.getUuid();
                    indicate_UUID_service = bluetoothGattService.getUuid();
                    Log.e(TAG, "indicate_chara=" + indicate_UUID_chara + "----indicate_service=" + indicate_UUID_service);
                }
            }
        }
    }


    /**
     * Sends the first length bytes of bytes; length must not exceed bytes.length. Data longer than
     * 20 bytes is split into 20-byte packets, with the last packet holding the remainder. Data of
     * 20 bytes or less goes out in one write, with no retry.
     */
    public static void BLEWriteData(byte[] bytes, int length) {

        if (mBluetoothGatt == null) {
            return;
        }

        BluetoothGattService service = mBluetoothGatt.getService(write_UUID_service);

        // Without the write service nothing can be sent, so DataProcess.getFrameTimer is cancelled
        // before returning.
        if (service == null) {
            DataProcess.getFrameTimer.cancel();
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(write_UUID_chara);


        byte[] data = new byte[length];
        for (int m = 0; m < length; m++) {
            data[m] = bytes[m];
        }
        byte[] temp;
        // 超过20字节时分包发送
        if (length > 20) {
            // Rounds up to whole packets. For example, length 45 gives 45 / 20 = 2 with remainder
            // 5, so 3 packets of 20, 20 and 5 bytes. Length 40 gives exactly 2 packets of 20
            // bytes.
            int packetCount = (length % 20) != 0 ? (length / 20) + 1 : length / 20;

            for (int i = 0; i < packetCount; i++) {
                if (i != (packetCount - 1)) {
                    temp = new byte[20];
                    System.arraycopy(data, i * 20, temp, 0, 20);
                } else {
                    temp = new byte[length - i * 20];
                    System.arraycopy(data, i * 20, temp, 0, temp.length);
                }
                characteristic.setValue(temp);
                // The stack refuses a write while the previous packet is still in progress, so a
                // refused packet is written again after a short pause, as long as the link is up.
                while (!mBluetoothGatt.writeCharacteristic(characteristic) && BLEConnectState) {
                    // This busy-wait blocks the calling thread. If the thread is interrupted, the
                    // trace is printed and the loop keeps trying.
                    try {
                        Thread.sleep(3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            characteristic.setValue(data);
            mBluetoothGatt.writeCharacteristic(characteristic);
        }

    }

    /**
     * Writes two uppercase hex digits and a space for each of the first n bytes. For example,
     * {0x0A, (byte) 0xFF} with n = 2 gives "0A FF ", including the trailing space. The & 0x0f mask
     * removes the sign bits that >> copies in for negative bytes.
     */
    public static String bytes2hex(byte[] bytes, int n) {
        StringBuilder sb = new StringBuilder(n * 3);
        for (int i = 0; i < n; i++) {
            sb.append(HEX.charAt((bytes[i] >> 4) & 0x0f)).append(HEX.charAt(bytes[i] & 0x0f)).append(" ");
        }
        return sb.toString();
    }

    /**
     * 返回参数
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Once the user has enabled Bluetooth, the adapter and scanner are fetched again, because
        // the scanner is not available while Bluetooth is off.
        if (requestCode == REQUEST_ADAPTER_PERMISSION) { // 蓝牙适配器权限申请回调
            if (resultCode == RESULT_OK) {    // 允许开启
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();
                scanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
        } else if (requestCode == REQUEST_LOCATION_PERMISSION) {  // 定位权限申请回调
            // Back from the location settings: if location is now on but coarse location is not
            // yet granted, both location permissions are requested together.
            if (isLocationOpen(this)) {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks that the string is made only of ASCII digits. "123" returns true and "12a" or "-1"
     * return false. Because of the *, the empty string also returns true.
     */
    public boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    private void defaultLogin(){
        // One retry with a 2000 ms timeout. The account and password are sent as query parameters
        // of a GET to app/login.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(1,2000);
        client.addHeader("lang","CN");
        RequestParams parmas = new RequestParams();
        parmas.put("account","user@mail.example");
        parmas.put("password","PASSWORD_PLACEHOLDER");
        client.get(NetUtils.HOST_DEVICE + "app/login", parmas, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                if(TextUtils.isEmpty(response)){
                    ToastUtil.show(getApplicationContext(),getResources().getString(R.string.defaultLoginFailed));
                    return;
                }
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    // Only errCode 200 counts as a successful login. The "data" field is then
                    // stored as "token", which loginOut later sends in the Authorization header.
                    if(jsonObject.optInt("errCode")==200){
                        String token = jsonObject.optString("data");
                        SharedPreferenceUtil.put("token",token);
                        ToastUtil.show(getApplicationContext(),getResources().getString(R.string.loginSucceeded));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(mLoading!=null){
                    mLoading.close();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(mLoading!=null){
                    mLoading.close();
                }
            }
        });
    }
    /**
     * Logs out the stored token, using "1" when none is saved. The outcome of the request does not
     * matter: isRelog true goes on to defaultLogin, and false ends the whole process with
     * System.exit(0). Only the failure path shows the server-error toast, and only when isRelog is
     * true.
     */
    private void loginOut(boolean isRelog){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setConnectTimeout(6000);
        client.setResponseTimeout(8000);
        client.setMaxRetriesAndTimeout(1,1500);
        client.addHeader("lang","CN");
        client.addHeader("Authorization",SharedPreferenceUtil.get("token","1"));
        RequestParams parmas = new RequestParams();
        client.get(NetUtils.HOST_DEVICE + "app/logout", parmas, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(isRelog){
                    defaultLogin();
                }else {
                    try{
                        System.exit(0);
                    }catch (Exception e){
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(mLoading!=null){
                    mLoading.close();
                }
                if(isRelog){
                    ToastUtil.show(getApplicationContext(),getResources().getString(R.string.serverError));
                }
                if(isRelog){
                    defaultLogin();
                }else {
                    try{
                        System.exit(0);
                    }catch (Exception e){
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        if(mConnectedLL.getVisibility()==View.VISIBLE){
            mDisconnectedLL.setVisibility(View.GONE);
            mConnectedLL.setVisibility(View.GONE);
            mSearchRL.setVisibility(View.VISIBLE);
            mLangTv.setVisibility(View.VISIBLE);

            if(BLEConnectState){
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
                isBackDisconnect = true;
                recreate();
            }
        }else{
            new MaterialDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.diaTips))
                    .setMessage(getResources().getString(R.string.toExit))
                    .setPositiveButton(getResources().getString(R.string.diaConfirm), new MaterialDialog.OnClickListener() {
                        @Override
                        public boolean onClick(DialogInterface dialog, int which) {
                            // 返回桌面
                            moveTaskToBack(false);
                            // The logout runs asynchronously. System.exit happens in its callback,
                            // after finish() has already run.
                            loginOut(false);
                            finish();
                            return false;
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.diaCancel), new MaterialDialog.OnClickListener() {
                        @Override
                        public boolean onClick(DialogInterface dialog, int which) {
                            return false;
                        }
                    })
                    .show();
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        if(mBluetoothGatt!=null){
            mBluetoothGatt.disconnect();    // 关闭app时 断开连接
        }
        if(mLoading!=null){
            mLoading.close();
            mLoading = null;
        }
        BLEConnectState = false;
        mAppContext = null;
        if(reConnect!=null){
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(reConnect);
        }
        super.onDestroy();
    }

    /**
     * On a "reConnect" broadcast, waits 1 second and then starts the reConnect retry chain on the
     * main thread. Nothing happens if the view does not exist yet.
     */
    public class ReConnect extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mScanIV != null) {
                mScanIV.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reConnect();
                    }
                }, 1*1000);
            }
        }
    }
}
