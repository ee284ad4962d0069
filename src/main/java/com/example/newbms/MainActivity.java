/*
 * Hosts a four-tab battery monitoring screen and drives the firmware version check against a
 * device server. onCreate clears the shared DataProcess buffers, builds the tabs and starts data
 * polling, then polls until the product fragment reports a software version. It asks the server
 * for the latest version, and a newer one raises a tip and flags the menu's upgrade entry. The
 * menu and upgrade dialogs pause the static DataProcess frame timer and the visible fragment's
 * timer, and closing the upgrade dialog or returning from history restarts both. If the server
 * does not know the MAC address, the device is registered, its id is queried and its record is
 * altered, in that order.
 */
package com.example.newbms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.common.design.MaterialDialog;
import com.example.newbms.Dialog.MenuDialog;
import com.example.newbms.Dialog.UpgradeDialog;
import com.example.newbms.history.FragmentHistory;
import com.example.newbms.network.NetUtils;
import com.example.newbms.others.FileUtils;
import com.example.newbms.others.SharedPreferenceUtil;
import com.example.newbms.others.ToastUtil;
import com.example.newbms.product.FragmentProduct;
import com.example.newbms.queryHistory.HistoryQueryActivity;
import com.example.newbms.singlevol.FragmentSingleVol;
import com.example.newbms.warning.FragmentWarning;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends parentActivity {

    private BottomNavigationView navigationView;

    /**
     * Position of the visible tab in fragments (0 product, 1 single voltage, 2 warning, 3
     * history); changeFragmentTimer uses it to pick which fragment's timer to start or stop.
     */
    private int fragmentIndex = 0;
    private FragmentProduct mFragmentProduct;
    private FragmentSingleVol mFragmentSingVol;
    private FragmentWarning mFragmentWarning;
    private FragmentHistory mFragmentHistory;
    private Fragment[] fragments;

    private LinearLayout mBarLayout;
    private ImageView mMenuIV, mBackIV;
    private TextView mTitleTV;
    private static final String TAG = "MainActivity";

    private LoadingDialog mLoading;
    /**
     * Set when upgrade is tapped before the menu dialog has its network result, so OnNetOKCall
     * opens the upgrade dialog once that result arrives.
     */
    private boolean isClickUpdate;

    private String mMacAddress;

    private MenuDialog mMenuDialog;
    private UpgradeDialog mUpgradeDialog;
    /**
     * Whether a newer server version was found; it is handed to each new MenuDialog and
     * UpgradeDialog.
     */
    private boolean hasUpdate;
    private HistoryBackReceiver mReceiver = new HistoryBackReceiver();     //历史返回接收器
    private UpgradeSuccessReceiver mUpgradeReceiver = new UpgradeSuccessReceiver();     //升级成功接收器

    /**
     * Counts getDeviceVersion calls for the activity's lifetime and is never reset here, so
     * upgrade broadcasts share the same budget of four scheduled checks.
     */
    private int mGetVersionCount = 0;
    private boolean noData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Offline only shows a toast; the screen still builds and polls local data, but the
        // version check is skipped.
        boolean flag = NetUtils.isNetworkConnected(getApplicationContext());
        if (!flag) {
            ToastUtil.showLong(getApplicationContext(), getResources().getString(R.string.open_net));
        }

        // May be null if the launching intent had no extra; it is sent as macAddr in every server
        // request.
        mMacAddress = getIntent().getStringExtra("macAddress");

        // Temporary lists are cleared before the fragments are created and polling restarts, so no
        // data from an earlier session is shown.
        DataProcess.clearTempList();
        navigationInit();
        initBroadcast();
        DataProcess.getData();

        if (flag) {
            getDeviceVersion(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the shared flag each time the screen comes back to the front, for example on
        // returning from HistoryQueryActivity.
        DataProcess.isSendHis = false;
    }

    /**
     * Both receivers are local broadcasts and are unregistered in onDestroy.
     */
    private void initBroadcast() {
        //注册历史返回按钮广播接收
        IntentFilter filter = new IntentFilter();
        filter.addAction("historyBackAction");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);

        //注册升级成功广播
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("com.example.bmsble.upgradeSuccess");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mUpgradeReceiver, filter1);
    }

    private void navigationInit() {
        mBarLayout = findViewById(R.id.title_custom);
        mTitleTV = findViewById(R.id.title_text);

        mFragmentHistory = new FragmentHistory();
        mFragmentProduct = new FragmentProduct();
        mFragmentSingVol = new FragmentSingleVol();
        mFragmentWarning = new FragmentWarning();

        // Array order must match the indices used by the navigation listener and
        // changeFragmentTimer.
        fragments = new Fragment[]{mFragmentProduct, mFragmentSingVol, mFragmentWarning, mFragmentHistory};

        //默认显示第一个fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.navigation_host, fragments[fragmentIndex])
                .show(fragments[fragmentIndex])
                .commit();

        mTitleTV.setText("BATTERY");

        navigationView = findViewById(R.id.navigation_main);
        // Each tab sets its title and bar style and switches fragments only when the index
        // changes, so tapping the current tab does not hide and show it again.
        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_product:
                        mTitleTV.setText("BATTERY");
                        changeBarYellow(false);
                        if (fragmentIndex != 0) {
                            switchFragment(fragments[fragmentIndex], fragments[0]);
                            fragmentIndex = 0;
                        }
                        return true;
                    case R.id.menu_single_vol:
                        mTitleTV.setText(R.string.singleVol);
                        changeBarYellow(false);
                        if (fragmentIndex != 1) {
                            switchFragment(fragments[fragmentIndex], fragments[1]);
                            fragmentIndex = 1;
                        }
                        return true;
                    case R.id.menu_warning:
                        mTitleTV.setText(R.string.Warning);
                        changeBarYellow(false);
                        if (fragmentIndex != 2) {
                            switchFragment(fragments[fragmentIndex], fragments[2]);
                            fragmentIndex = 2;
                        }
                        return true;
                    case R.id.menu_history:
                        // The history tab has an empty title and uses the coloured bar with its
                        // own icons.
                        mTitleTV.setText("");
                        changeBarYellow(true);
                        if (fragmentIndex != 3) {
                            switchFragment(fragments[fragmentIndex], fragments[3]);
                            fragmentIndex = 3;
                        }
                        return true;
                }
                return false;
            }
        });

        mBackIV = findViewById(R.id.title_back);
        mBackIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackDialog();
            }
        });

        mMenuIV = findViewById(R.id.title_menu);
        mMenuIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //显示工具弹框
                mMenuDialog = new MenuDialog(MainActivity.this, R.style.MenuDialog_Style, hasUpdate, mMacAddress);

                Window dialogWindow = mMenuDialog.getWindow();
                // Anchors the menu at the top right, 100 px below the top edge.
                dialogWindow.setGravity(Gravity.TOP | Gravity.RIGHT);
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.y = 100;
                dialogWindow.setAttributes(lp);

                mMenuDialog.setOnUpgradeClickListener(new MenuDialog.OnUpgradeClickListener() {
                    @Override
                    public void onUpgradeClick() {
                        //停掉获取数据
                        if (DataProcess.getFrameTimer != null) {
                            DataProcess.getFrameTimer.cancel();
                        }
                        changeFragmentTimer(false);
                        // If the menu dialog already has its server result, the upgrade dialog
                        // opens at once; otherwise a loading dialog waits for OnNetOKCall.
                        boolean flag = mMenuDialog.getNetOK();
                        if (flag) {
                            String url = mMenuDialog.getDownloadUrl();
                            String version = mMenuDialog.getNetVersion();

                            showUpgradeDialog(url, version);
                        } else {
                            isClickUpdate = true;   //标记下，待请求版本结束时再弹框
                            mLoading = new LoadingDialog(MainActivity.this)
                                    .setLoadingText(getResources().getString(R.string.loading));
                            mLoading.show();
                        }
                    }
                });
                mMenuDialog.setOnHistoryClickListener(new MenuDialog.OnHistoryClickListener() {
                    @Override
                    public void onHistoryClick() {
                        //停掉获取数据
                        if (DataProcess.getFrameTimer != null) {
                            DataProcess.getFrameTimer.cancel();
                        }
                        changeFragmentTimer(false);

                        Intent intent = new Intent(MainActivity.this, HistoryQueryActivity.class);
                        // The query screen gets the battery type and pack number from the product
                        // fragment's static fields.
                        intent.putExtra("bmsType", FragmentProduct.BMSType);
                        intent.putExtra("packNo", FragmentProduct.packNo);
                        startActivity(intent);
                        mMenuDialog.dismiss();
                    }
                });

                mMenuDialog.setOnNetOK(new MenuDialog.OnNetOKListener() {
                    @Override
                    public void OnNetOKCall() {
                        if (mLoading != null) {
                            mLoading.close();
                        }

                        if (mMenuDialog.isShowing()) {
                            hasUpdate = mMenuDialog.getHasUpdate();
                        }

                        //是否点击了升级
                        if (isClickUpdate) {
                            isClickUpdate = false;
                            String url = mMenuDialog.getDownloadUrl();
                            String version = mMenuDialog.getNetVersion();

                            if (url != null) {
                                showUpgradeDialog(url, version);
                            } else {
                                //未拿到下载地址时重新请求
                                getVersionFromNet("", true);
                            }
                        }
                    }
                });

                mMenuDialog.show();
            }
        });
    }

    /**
     * Needs mMenuDialog to exist, because it reads hasUpdate from it and dismisses it, so it is
     * only reached from the menu's own callbacks.
     */
    private void showUpgradeDialog(String url, String version) {
        if (mLoading != null) {
            mLoading.close();
        }
        hasUpdate = mMenuDialog.getHasUpdate();

        //显示升级弹窗
        mUpgradeDialog = new UpgradeDialog(MainActivity.this, R.style.UpgradeDialog_Style, hasUpdate, url, version, false);

        // On dismiss, whether the upgrade succeeded or was cancelled, device polling and the
        // visible fragment's timer restart and the dialog's file timer is cancelled.
        mUpgradeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DataProcess.getData();
                changeFragmentTimer(true);

                if (mUpgradeDialog.binFileTimer != null) {
                    mUpgradeDialog.binFileTimer.cancel();
                }
            }
        });
        mMenuDialog.dismiss();

        mUpgradeDialog.show();
    }

    /**
     * Forced variant, called when the version check gives up or the server URL is fetched
     * directly: hasUpdate is passed as true and the menu dialog is not touched, since it may never
     * have been created.
     */
    private void showMainUpgradeDialog(String url, String version) {
        mUpgradeDialog = new UpgradeDialog(MainActivity.this, R.style.UpgradeDialog_Style, true, url, version, true);

        mUpgradeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DataProcess.getData();
                changeFragmentTimer(true);

                if (mUpgradeDialog.binFileTimer != null) {
                    mUpgradeDialog.binFileTimer.cancel();
                }
            }
        });

        mUpgradeDialog.show();
    }

    /**
     * Fragments are hidden rather than removed, so each keeps its state; the target is added to
     * the host only the first time it is shown.
     */
    public void switchFragment(Fragment from, Fragment to) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (from != null) {
            fragmentTransaction.hide(from);
        }
        if (!to.isAdded()) {
            fragmentTransaction.add(R.id.navigation_host, to);
        }
        fragmentTransaction.show(to)
                .commitAllowingStateLoss();
    }

    /**
     * true applies the history tab's coloured bar and icons; false gives a fully transparent
     * background and the default icons.
     */
    public void changeBarYellow(boolean flag) {
        if (flag) {
            mBarLayout.setBackgroundColor(Color.parseColor("#FFC400"));
            mMenuIV.setImageResource(R.drawable.h_more);
            mBackIV.setImageResource(R.drawable.h_back);
        } else {
            mBarLayout.setBackgroundColor(Color.parseColor("#00000000"));
            mMenuIV.setImageResource(R.drawable.title_menu);
            mBackIV.setImageResource(R.drawable.title_back);
        }
    }

    /**
     * Acts only on the visible fragment; any index other than 0–2 falls to the history branch.
     */
    private void changeFragmentTimer(boolean startTimer) {
        if (fragmentIndex == 0) {
            if (startTimer) {
                mFragmentProduct.mainInfoShow();
            } else {
                mFragmentProduct.cancelTimer();
            }
        } else if (fragmentIndex == 1) {
            if (startTimer) {
                mFragmentSingVol.singleVolShow();
            } else {
                mFragmentSingVol.cancelTimer();
            }
        } else if (fragmentIndex == 2) {
            if (startTimer) {
                mFragmentWarning.warningShow();
            } else {
                mFragmentWarning.cancelTimer();
            }
        } else {
            if (startTimer) {
                mFragmentHistory.historyExtremeShow();
            } else {
                mFragmentHistory.cancelTimer();
            }
        }
    }

    /**
     * soft is the BMS version to compare against; flag true skips the comparison and opens the
     * forced upgrade dialog with whatever URL and version the server returns.
     */
    public void getVersionFromNet(String soft, boolean flag) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Limits this request to one retry, unlike the registration calls, which keep the client
        // defaults.
        client.setMaxRetriesAndTimeout(1, 3000);
        client.addHeader("lang", "CN");
        // The stored token is sent as is; when none is saved the literal "1" is sent.
        client.addHeader("Authorization", SharedPreferenceUtil.get("token", "1"));
        RequestParams params = new RequestParams();
        params.put("macAddr", mMacAddress);
        client.get(NetUtils.HOST_DEVICE + "app/device/getVersion", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                if (TextUtils.isEmpty(json)) {
                    ToastUtil.show(getApplicationContext(), getResources().getString(R.string.version_none));
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // optInt gives 0 when errCode is missing, so such a reply matches neither
                    // branch and is ignored.
                    int code = jsonObject.optInt("errCode");
                    JSONObject data = jsonObject.optJSONObject("data");
                    Log.e("http", "res data=" + data);
                    Log.e("http", "batVendorCode=" + FragmentProduct.batVendorCode);

                    if (code == 200 && data != null) {
                        String version = data.optString("versionNo");
                        String url = data.optString("filePath");

                        // With flag false the server's version is compared with the BMS's
                        // version, which sets hasUpdate and shows the tip when it is newer.
                        if (flag) {
                            showMainUpgradeDialog(url, version);
                        } else {
                            setHasUpdate(version, soft);
                        }
                    } else if (code == 400) {
                        if ("未找到设备信息".equals(jsonObject.optString("errMessage"))) {
                            registerDevice();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ToastUtil.show(getApplicationContext(), getResources().getString(R.string.version_getErr));
            }
        });
    }

    /**
     * 版本比较，得到是否有更新，且更新显示
     */
    private void setHasUpdate(String netVersion, String verson) {
        // Posting to the bar view runs the comparison and any dialog on the UI thread.
        mBarLayout.post(new Runnable() {
            @Override
            public void run() {
                // When either string is null or empty nothing runs and hasUpdate keeps its earlier
                // value.
                if (netVersion != null && netVersion.length() >= 1
                        && verson != null && verson.length() >= 1) {
                    //去掉v
                    String netV = netVersion.substring(1);
                    String v = verson.substring(1);
                    Log.e("http", "netV=" + netV);
                    Log.e("http", "v=" + v);

                    try {
                        // Versions compare part by part as integers, a missing part counting as
                        // 0, so "v1.10" is newer than "v1.9".
                        if (MenuDialog.compareVersion(netV, v) > 0) {
                            hasUpdate = true;
                            showUpdateTIpDialog();
                        } else {
                            hasUpdate = false;
                        }
                    } catch (Exception e) {
                        hasUpdate = false;
                        ToastUtil.show(getApplicationContext(), getResources().getString(R.string.version_CompErr));
                    }
                }
            }
        });
    }

    /**
     * Registration needs the vendor code read from the battery; while it is still the empty string
     * the call re-posts itself every 1000 ms until it is set.
     */
    public void registerDevice() {
        if ("".equals(FragmentProduct.batVendorCode)) {
            mBarLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    registerDevice();
                }
            }, 1000);
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("lang", "CN");
        client.addHeader("Authorization", SharedPreferenceUtil.get("token", "1"));
        RequestParams params = new RequestParams();
        params.put("macAddr", mMacAddress);
        params.put("deviceMode", FragmentProduct.batVendorCode);
        params.put("productNo", FragmentProduct.packNo);
        // deviceType is a fixed string here and in modifyDevice.
        params.put("deviceType", "电池");

        client.post(NetUtils.HOST_DEVICE + "app/device/register", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                if (TextUtils.isEmpty(json)) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int code = jsonObject.optInt("errCode");
                    if (code == 200) {
                        ToastUtil.show(getApplicationContext(), getResources().getString(R.string.device_regis_ok));
                        // After a successful registration the record is looked up by MAC to get
                        // its id and is then altered with the same fields.
                        queryDeviceId();
                    } else {
                        ToastUtil.show(getApplicationContext(), getResources().getString(R.string.device_regis_err));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Network failures during registration are ignored with no toast or retry.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * 查询设备信息，取得设备id后修改设备
     */
    public void queryDeviceId() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("lang", "CN");
        client.addHeader("Authorization", SharedPreferenceUtil.get("token", "1"));
        RequestParams params = new RequestParams();
        params.put("macAddr", mMacAddress);

        client.get(NetUtils.HOST_DEVICE + "app/device/nearly", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                if (TextUtils.isEmpty(json)) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject data = jsonObject.optJSONObject("data");
                    int code = jsonObject.optInt("errCode");

                    if (code == 200 && data != null) {
                        // optInt gives 0 when the reply has no id, and modifyDevice is still
                        // called with it.
                        int id = data.optInt("id");
                        modifyDevice(id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Sends the same fields as registration along with the server id; the reply is not checked.
     */
    public void modifyDevice(int id) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("lang", "CN");
        client.addHeader("Authorization", SharedPreferenceUtil.get("token", "1"));
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("productNo", FragmentProduct.packNo);
        params.put("deviceType", "电池");
        params.put("macAddr", mMacAddress);
        params.put("deviceMode", FragmentProduct.batVendorCode);

        client.post(NetUtils.HOST_DEVICE + "admin/device/alter", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Each call that is within budget waits 1000 ms and tries again while the software version is
     * empty or main info items 5–9 are all zero; only then is the version sent to the server for
     * comparison.
     */
    private void getDeviceVersion(boolean fromReceiver) {
        mGetVersionCount++;
        // Example: on the first run with no version available, calls 1–4 each schedule a retry,
        // and call 5 finds the count above 4 and takes the else branch about four seconds after
        // start.
        if (mBarLayout != null && mGetVersionCount <= 4) {
            mBarLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String softVersion = FragmentProduct.getSoftVersion();
                    Log.e("http", "vll=" + softVersion);
                    if (!TextUtils.isEmpty(softVersion)) {
                        //主信息第5到9项全为0时不执行查询
                        if (DataProcess.mainInfoArray[5] == 0
                                && DataProcess.mainInfoArray[6] == 0
                                && DataProcess.mainInfoArray[7] == 0
                                && DataProcess.mainInfoArray[8] == 0
                                && DataProcess.mainInfoArray[9] == 0) {
                            getDeviceVersion(false);
                            return;
                        }
                        getVersionFromNet(softVersion, false);
                    } else {
                        getDeviceVersion(false);
                    }
                }
            }, 1000);
        } else {
            // The retries inside the runnable pass false, so only a receiver call that itself
            // exceeds the budget skips this fallback.
            if (!fromReceiver) {
                // Outside the start-address range 0x4000–0x4FFF, giving up on the version opens
                // the forced upgrade dialog straight from the server's version.
                if (DataProcess.dataStartAddr < 0x4000 || DataProcess.dataStartAddr > 0x4FFF) {
                    getVersionFromNet("", true);
                }
                noData = true;
            }
        }
    }

    /**
     * Polls every 300 ms until the product fragment has a vendor code, then clears noData.
     */
    private void postGetData() {
        if (mTitleTV != null) {
            mTitleTV.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e("rrrr", "rrrrrfffff111");
                    if (!TextUtils.isEmpty(FragmentProduct.batVendorCode) && !"".equals(FragmentProduct.batVendorCode)) {
                        noData = false;
                    } else {
                        postGetData();
                    }
                }
            }, 300);
        }
    }

    /**
     * Back is routed to the confirmation dialog, so the activity only finishes through its confirm
     * button.
     */
    @Override
    public void onBackPressed() {
        showBackDialog();
    }

    private void showBackDialog() {
        new MaterialDialog.Builder(MainActivity.this)
                .setTitle(getResources().getString(R.string.diaTips))
                .setMessage(getResources().getString(R.string.goBackHome))
                .setPositiveButton(getResources().getString(R.string.diaConfirm), new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(DialogInterface dialog, int which) {
                        // Finishing runs onDestroy, which stops polling and clears the shared
                        // data.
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

    /**
     * Only called from setHasUpdate when the server version is newer; it is informational and has
     * one button only.
     */
    private void showUpdateTIpDialog() {
        new MaterialDialog.Builder(MainActivity.this)
                .setTitle(getResources().getString(R.string.diaTips))
                .setMessage(getResources().getString(R.string.updateHint))
                .setPositiveButton(getResources().getString(R.string.haveKnown), new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(DialogInterface dialog, int which) {
                        return false;
                    }
                }).show();
    }

    /**
     * Registered for historyBackAction; restarts the polling paused by the menu's history entry.
     */
    public class HistoryBackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("historyBackAction".equals(intent.getAction())) {
                DataProcess.getData();
                changeFragmentTimer(true);
            }
        }
    }

    /**
     * Waits 4000 ms after an upgrade success broadcast before reading the new version again, so
     * the version shown comes from the updated device.
     */
    public class UpgradeSuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mBarLayout != null) {
                mBarLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getDeviceVersion(true);
                    }
                }, 4000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared timer is set to null as well as cancelled, so null checks in other code see
        // that no polling is active.
        if (DataProcess.getFrameTimer != null) {
            DataProcess.getFrameTimer.cancel();
            DataProcess.getFrameTimer = null;
        }
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        }
        if (mUpgradeReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mUpgradeReceiver);
        }
        // Shared DataProcess lists are cleared on exit so the next session starts empty, and
        // FileUtils' code is reset at the same point.
        DataProcess.clearTempList();
        FileUtils.resetCode();
    }
}
