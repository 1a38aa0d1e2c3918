package com.telvirix.imam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

//The receiver for android.net.conn.CONNECTIVITY_CHANGE that keeps whether the network is up, as it was last told.
public class ConnectivityChecker extends BroadcastReceiver {

    //The network counts as up until a broadcast says otherwise
    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //The broadcast flags a lost connection with EXTRA_NO_CONNECTIVITY
        available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
