/*
 * Answers network and storage questions from static code: isOnline gets the ConnectivityManager
 * from the application that application() finds by reflection, and the storage check reads
 * Environment directly.
 */
package com.mivorio.dev739265.app951308;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network checks that need no Context: they ask the running application's ConnectivityManager.
 */
public class ConnectivityChecker {
    /** True when the device has an active, connected network. */
    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, and that counts as
        // offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when shared storage is mounted for reading and writing. */
    public static boolean isExternalStorageAvailable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it gives false here.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The running application, through ActivityThread.currentApplication(); null if unknown. */
    static Application application() {
        try {
            // currentApplication is static, so invoke takes a null target; any reflective or
            // runtime failure gives null.
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
