/*
 * A menu dialog with upgrade and history rows and a red marker that flags an available update.
 * After creation it polls every 500 ms until FragmentProduct reports a software version and
 * entries 5 to 9 of DataProcess.mainInfoArray are not all zero. It then asks the server's
 * getVersion endpoint once, passing the MAC address. A good reply stores the server version and
 * file path, compares the versions through setHasUpdate and compareVersion, and refreshes the
 * marker. Any finished request sets isRequestOk and calls onNetOKListener, and so does giving up
 * at the polling cap.
 */
package com.example.newbms.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.newbms.DataProcess;
import com.example.newbms.R;
import com.example.newbms.network.NetUtils;
import com.example.newbms.others.SharedPreferenceUtil;
import com.example.newbms.others.ToastUtil;
import com.example.newbms.product.FragmentProduct;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuDialog extends Dialog {

    /**
     * Posts each polling step. dismiss clears and nulls it, and getDeviceVersion posts only while
     * it is non-null, so dismissing the dialog ends the polling.
     */
    private Handler mHandler = new Handler();

    /**
     * Server version from the last reply that had errCode 200 and a data object, and null until
     * such a reply arrives. downloadFileUrl is set at the same time.
     */
    private String mNetVersion;
    private String mMacAddress;
    private String downloadFileUrl;
    /**
     * Starts as the caller's value and is replaced after a version comparison. setRedFlag shows or
     * hides the marker from it.
     */
    private boolean hasUpdate;
    private View mRedFlagView;
    /**
     * Becomes true once the request succeeds or fails. It stays false when polling gives up
     * without sending a request.
     */
    private boolean isRequestOk;

    /**
     * Counts getDeviceVersion calls, including the first one from onCreate. The 25th call ends the
     * polling, so at most 24 checks run, about 12 seconds at 500 ms each.
     */
    private int requestCount = 0;

    /**
     * hasUpdate sets the marker before any network reply arrives. macAddress is sent as the
     * macAddr query parameter.
     */
    public MenuDialog(Context context, int themeResId, boolean hasUpdate, String macAddress) {
        super(context, themeResId);
        this.hasUpdate = hasUpdate;
        mMacAddress = macAddress;
    }

    public interface OnUpgradeClickListener {
        void onUpgradeClick();
    }

    public OnUpgradeClickListener onUpgradeClickListener;

    public interface OnHistoryClickListener {
        void onHistoryClick();
    }

    public OnHistoryClickListener onHistoryClickListener;

    public interface OnSettingClickListener {
        void onSettingClick();
    }

    public OnSettingClickListener onSettingClickListener;

    public interface OnNetOKListener {
        void OnNetOKCall();
    }

    /**
     * Called when the version request finishes either way, or when polling gives up. Every call
     * site null-checks it, so setting it is optional.
     */
    public OnNetOKListener onNetOKListener;

    public void setOnHistoryClickListener(OnHistoryClickListener listener) {
        this.onHistoryClickListener = listener;
    }

    public void setOnUpgradeClickListener(OnUpgradeClickListener listener) {
        this.onUpgradeClickListener = listener;
    }

    public void setOnSettingClickListener(OnSettingClickListener listener) {
        this.onSettingClickListener = listener;
    }

    public void setOnNetOK(OnNetOKListener onNetOKListener) {
        this.onNetOKListener = onNetOKListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_content);
        mRedFlagView = findViewById(R.id.has_upGrade);

        RelativeLayout upgradeRow = findViewById(R.id.menu_upgrade);
        upgradeRow.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // This row and the history row call their listeners without a null check, so both
                // listeners must be set before a row can be tapped.
                onUpgradeClickListener.onUpgradeClick();
            }
        });

        TextView historyRow = findViewById(R.id.menu_history);
        historyRow.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                onHistoryClickListener.onHistoryClick();
            }
        });

        // Shows the caller's hasUpdate until a server reply replaces it.
        setRedFlag();

        // Starts polling; the first check runs 500 ms from now.
        getDeviceVersion();
    }

    private void setRedFlag() {
        if (hasUpdate) {
            mRedFlagView.setVisibility(View.VISIBLE);
        } else {
            mRedFlagView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends one GET, keeping the local version for the comparison. The client allows one retry and
     * sends a lang header plus an Authorization header read from SharedPreferenceUtil's token
     * entry, with "1" passed as the fallback argument.
     */
    public void getVersionFromNet(String version) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        int maxRetries = 1;
        int connectTimeout = 3000;
        httpClient.setMaxRetriesAndTimeout(maxRetries, connectTimeout);
        httpClient.addHeader("lang", "CN");
        String value = SharedPreferenceUtil.get("token", "1");
        httpClient.addHeader("Authorization", value);

        RequestParams params = new RequestParams();
        params.put("macAddr", mMacAddress);

        httpClient.get(NetUtils.HOST_DEVICE + "app/device/getVersion", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                // On an empty body the toast is shown, then new JSONObject("") throws
                // JSONException. That exception is caught, so the request still counts as finished
                // below.
                String jsonStr = new String(bytes);
                if (TextUtils.isEmpty(jsonStr)) {
                    ToastUtil.show(getContext(), getContext().getResources().getString(R.string.version_none));
                }
                JSONObject res = null;
                try {
                    res = new JSONObject(jsonStr);
                    int errCode = res.optInt("errCode");
                    JSONObject data = res.optJSONObject("data");
                    // Any other errCode, or a missing data object, leaves the version, URL,
                    // hasUpdate and the marker as they were.
                    if (errCode == 200 && data != null) {
                        String versionNo = data.optString("versionNo");
                        mNetVersion = versionNo;
                        downloadFileUrl = data.optString("filePath");
                        Log.e("http", "res dialog versionNo=" + versionNo);
                        Log.e("http", "res dialog filePath=" + downloadFileUrl);

                        // optString gives "" for a missing versionNo. setHasUpdate skips the
                        // comparison for it but still refreshes the marker.
                        setHasUpdate(versionNo, version);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Set before the callback, so a listener that reads getNetOK sees true.
                isRequestOk = true;
                if (onNetOKListener != null) {
                    onNetOKListener.OnNetOKCall();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A failure also counts as finished, but it leaves the stored version, URL and
                // hasUpdate untouched.
                isRequestOk = true;
                if (onNetOKListener != null) {
                    onNetOKListener.OnNetOKCall();
                }
            }
        });
    }

    /**
     * Drops each string's first character and compares the rest part by part as integers, a
     * missing part counting as 0. For example, 2.1 or 1.10 from the server against 2.0 or 1.9
     * locally sets hasUpdate.
     */
    private void setHasUpdate(String versionNo, String version) {

        // If either string is null or empty, hasUpdate keeps its value and only the marker is
        // refreshed.
        if (versionNo != null && versionNo.length() >= 1 && version != null && version.length() >= 1) {
            // drop the leading version prefix character before comparing
            versionNo = versionNo.substring(1);
            version = version.substring(1);
            // A one-character string becomes "", whose single empty part makes Integer.parseInt
            // throw, so hasUpdate turns false. Any part that is not a number has the same effect.
            try {
                if (compareVersion(versionNo, version) > 0) {
                    hasUpdate = true;
                } else {
                    hasUpdate = false;
                }

                Log.e("http", "netVNum2=" + versionNo);
                Log.e("http", "vNum2=" + version);
                Log.e("http", "hasUpdate2=" + hasUpdate);

            } catch (Exception e) {
                hasUpdate = false;
            }
        }

        setRedFlag();

    }

    /**
     * Compares two versions such as "1.10" and "1.9" part by part as integers, a missing part
     * counting as 0. Throws NumberFormatException on a part that is not a number.
     */
    public static int compareVersion(String netVersion, String version) {
        String[] netVNum = netVersion.split("\\.");
        String[] vNum = version.split("\\.");
        int compare = 0;
        // Stops at the first part that differs. "1.2" against "1.2.0" runs all three parts,
        // compares 0 with 0 last and returns 0. split drops trailing empty parts, so "1.2." has
        // two parts, and Integer.compare yields only -1, 0 or 1.
        for (int i = 0; compare == 0 && i < Math.max(netVNum.length, vNum.length); i++) {
            compare = Integer.compare(i < netVNum.length ? Integer.parseInt(netVNum[i].trim()) : 0,
                    i < vNum.length ? Integer.parseInt(vNum[i].trim()) : 0);
        }
        return compare;
    }

    /**
     * Each call counts itself and, below the cap, schedules one check 500 ms later. That check
     * either sends the single request or calls this method again.
     */
    private void getDeviceVersion() {
        requestCount++;

        // give up polling after 25 attempts
        if (requestCount >= 25) {
            if (onNetOKListener != null) {
                onNetOKListener.OnNetOKCall();
            }
            return;
        }

        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // TextUtils.isEmpty treats null like "", so a version that is not yet known
                    // keeps the polling going.
                    String version = FragmentProduct.getSoftVersion();
                    if (TextUtils.isEmpty(version)) {
                        getDeviceVersion();
                    } else {
                        // keep polling while the device version fields are all zero
                         if (DataProcess.mainInfoArray[5] != 0 ||
                                 DataProcess.mainInfoArray[6] != 0 ||
                                 DataProcess.mainInfoArray[7] != 0 ||
                                 DataProcess.mainInfoArray[8] != 0 ||
                                 DataProcess.mainInfoArray[9] != 0) {
                             // Sending the request ends the polling, because no further check is
                             // scheduled on this path.
                             getVersionFromNet(version);
                        } else {
                             getDeviceVersion();
                        }
                    }
                }
            }, 500);
        }
    }

    public boolean getHasUpdate() {
        return hasUpdate;
    }

    public String getDownloadUrl() {
        return downloadFileUrl;
    }

    public String getNetVersion() {
        return mNetVersion;
    }

    public boolean getNetOK() {
        return isRequestOk;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Removing the callbacks drops a check that is still waiting. A request already sent is
        // not cancelled, so its reply can still set fields and call onNetOKListener.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = null;
    }
}
