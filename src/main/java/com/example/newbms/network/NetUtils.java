/*
 * Holds the device server's base address and checks whether the device currently has a network
 * connection.
 */
package com.example.newbms.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {

    /**
     * Base address of the device server. Request paths such as "app/login" are appended to it.
     */
    public static final String HOST_DEVICE = "http://127.0.0.1:18080/";

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // getActiveNetworkInfo gives null when there is no default network, and that counts as not
        // connected here.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
