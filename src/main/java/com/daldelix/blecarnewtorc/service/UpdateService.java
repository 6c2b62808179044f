/*
 * Each start command spawns its own thread. Both extras are read on the main thread before that
 * thread starts, and the thread ends the service with stopSelf whether the copy and the installer
 * hand-off succeed or throw.
 */
package com.daldelix.blecarnewtorc.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the release at "Key_Down_Url" into the app's own storage as "Key_App_Name".apk, hands
 * it to the package installer and stops.
 */
public class UpdateService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String appName = intent.getStringExtra("Key_App_Name");
        final String downUrl = intent.getStringExtra("Key_Down_Url");
        // Android refuses network reads on the main thread, so the copy runs on a plain thread.
        new Thread() {
            public void run() {
                try {
                    File file = new File(getExternalFilesDir(null), appName + ".apk");
                    InputStream in = new URL(downUrl).openStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int n;
                    // Copies 8 KB at a time until read returns -1 at the end of the stream.
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    in.close();

                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    // Needed because the installer screen is started from a service, which has no
                    // task of its own.
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(install);
                } catch (Exception e) {
                    // Any failure, such as a bad URL, no network or a full disk, is only logged;
                    // the service still stops below.
                    Log.e("NST", "download failed", e);
                }
                stopSelf();
            }
        }.start();
        // The service is not restarted if the process is killed mid-download.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
