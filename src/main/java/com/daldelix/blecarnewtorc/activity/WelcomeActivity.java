/*
 * Splash screen that asks a server whether a newer app version exists before moving on to the main
 * screen. On create it reads the installed version code, and a worker thread posts a JSON request
 * to the version endpoint. If the server reports a higher version, it stores the update flag and
 * URL in shared preferences and messages the UI handler to show an update dialog. Otherwise
 * checkTimeout records that no update is needed and schedules a one-second timer whose task
 * messages the handler to open MainActivity. The handler, timer and preferences are shared by the
 * worker, timer and UI threads, and onDestroy cancels the timer so no late jump fires.
 */
package com.daldelix.blecarnewtorc.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.daldelix.blebbcar2.MainActivity;
import com.daldelix.blebbcar2.MyApplication;
import com.daldelix.blebbcar2.R;
import com.daldelix.blecarnewtorc.service.UpdateService;
import com.daldelix.blecarnewtorc.util.NetUtil;
import com.daldelix.blecarnewtorc.util.ShareParam;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {
    private String TAG = "NST";
    /**
     * Created eagerly; stopTimer sets it to null and startTimer builds a fresh one before the next
     * schedule.
     */
    private Timer mTimer = new Timer();
    private TimerTask mTask;
    private int versionCode;
    private String versionName;
    private PackageInfo packageInfo;
    ProgressDialog progressDialog;
    private int appServerVersionCode;
    /**
     * Stays empty unless the server answers with success, yet checkTimeout still writes it to
     * "upDateUrl".
     */
    private String apkHttpUrl;


    private int language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        apkHttpUrl = "";

        // Preferences are created here only if no earlier screen set them; the worker thread and
        // checkTimeout dereference mySP without a null check.
        if (MyApplication.getInstance().mySP == null) {
            MyApplication.getInstance().mySP = getSharedPreferences("nstblecar", MODE_PRIVATE);
        }

        // 获取当前版本号
        getAppVersionInfo();

        // 检查版本号
        checkAppVersion();
    }

    private void initView() {
        progressDialog = new ProgressDialog(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplies the stored language on every resume, so a choice made on another screen shows
        // when returning here.
        initLanguage();
    }

    /**
     * 获取当前版本号
     */
    private void getAppVersionInfo() {
        try {
            // If this throws, versionCode stays 0, so any server version above 0, for example 1,
            // is treated as newer.
            packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查服务器端版本号
     */
    private void checkAppVersion() {
        // Network I/O runs off the UI thread and reaches the UI only through mHandler. Every
        // branch ends either in message 1 or in checkTimeout, so the screen moves on in each
        // outcome.
        new Thread() {
            public void run() {
                super.run();
                if (NetUtil.isNetworkAvailable(WelcomeActivity.this)) {
                    // "updateServer" in the preferences points the check at another server
                    HttpPost post = new HttpPost(MyApplication.getInstance().mySP.getString("updateServer", "https://203.0.113.10") + "/api/app/getversion/");
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("app_id", "YOUR_APP_ID");
                        post.setEntity(new StringEntity(jo.toString(), "UTF-8"));

                        MyHttpClient myHttpClient = new MyHttpClient();
                        // Connect and read timeouts of 2000 ms each; a slow or unreachable server
                        // throws into the catch block, which falls back to checkTimeout.
                        DefaultHttpClient client = myHttpClient.getHttpClient(2000, 2000);
                        HttpResponse httpResponse = client.execute(post);
                        String result = EntityUtils.toString(httpResponse.getEntity());
                        Log.e(TAG, result);
                        JSONObject jsonObject = new JSONObject(result);
                        // Only the string code "20000" counts as success; any other value, or a
                        // missing one, means no update.
                        if (jsonObject.optString("value").equals("20000")) {
                            appServerVersionCode = jsonObject.optInt("appVersion");
                            apkHttpUrl = jsonObject.optString("appUrl");
                            Log.e(TAG, "apkHttpUrl" + apkHttpUrl);
                            // 与本地app版本号对比
                            Log.e(TAG, "服务器新版本appVersion===" + appServerVersionCode + "本地版本version:" + versionCode);
                            // Example: server 12 against local 11 takes the update path, while an
                            // equal 11 goes to checkTimeout.
                            if (appServerVersionCode > versionCode) {
                                SharedPreferences.Editor editor = MyApplication.getInstance().mySP.edit();
                                editor.putBoolean("isUpdate", true);
                                editor.putString("upDateUrl", apkHttpUrl);
                                editor.commit();
                                Message message = new Message();
                                message.what = 1;
                                message.obj = result;
                                mHandler.sendMessage(message);
                            } else {
                                checkTimeout();
                            }
                        } else {
                            checkTimeout();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "异常");
                        e.printStackTrace();
                        checkTimeout();
                    }
                } else {
                    checkTimeout();
                }
            }
        }.start();
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // What 1 opens the dialog only while the activity is not finishing; what 2 comes from
            // the timer task.
            if (msg.what == 1 && !isFinishing()) {
                alertDialog();
            } else if (msg.what == 2) {
                gotoMainActivity();
            }
        }
    };


    /**
     * 跳转到主页
     */
    private void gotoMainActivity() {

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 超时检测,或不需要更新好
     */
    private synchronized void checkTimeout() {
        SharedPreferences.Editor editor = MyApplication.getInstance().mySP.edit();
        editor.putBoolean("isUpdate", false);
        editor.putString("upDateUrl", apkHttpUrl);
        editor.commit();
        mTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 2;
                mHandler.sendMessage(message);

            }
        };
        // once the screen is gone, no timer may open the main screen
        if (isDestroyed()) {
            return;
        }
        startTimer();
        // The one-second delay keeps the splash visible before the timer thread posts message 2.
        mTimer.schedule(mTask, 1000);
    }

    /**
     * 弹框提示更新
     */
    private void alertDialog() {
        // YES starts the download service and then continues to the main screen after one second,
        // while NO opens it at once.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.updatever)
                .setMessage(R.string.isupdate).setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //下载新版本
                        downLoadApk();

                        //执行超时跳转
                        checkTimeout();
                    }

                }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        gotoMainActivity();
                    }
                });
        // Without this, back or an outside tap could dismiss the dialog and leave the splash with
        // nothing scheduled.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    // 下载更新文件
    protected void downLoadApk() {

        // UpdateService receives the app name and download URL through these two extra keys.
        Intent intent = new Intent(this, UpdateService.class);
        intent.putExtra("Key_App_Name", getString(R.string.app_name));
        intent.putExtra("Key_Down_Url", apkHttpUrl);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimer();
    }

    private void startTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
        }
    }

    /**
     * Shares the lock with checkTimeout so a cancel and a schedule cannot interleave. Timer.cancel
     * drops any pending task, which stops message 2 after the screen is destroyed.
     */
    private synchronized void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    // 初始化语言
    private void initLanguage() {
        // Reads the int stored under "languages" and passes it to switchLanguage.
        language = ShareParam.getIntParam(this,"languages");
        switchLanguage(language);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }


    /**
     * getHttpClient returns a new, separate DefaultHttpClient built from the given timeouts, so
     * the outer instance serves only as a factory.
     */
    public class MyHttpClient extends DefaultHttpClient {
        public DefaultHttpClient getHttpClient(int getConnTimeout,
                                               int getSoTimeout) {
            @SuppressWarnings("deprecation")
            HttpParams params = new BasicHttpParams();
            // 设置请求超时
            HttpConnectionParams.setConnectionTimeout(params, getConnTimeout);
            // 设置等待数据超时
            HttpConnectionParams.setSoTimeout(params, getSoTimeout);
            return new DefaultHttpClient(params);
        }
    }

}
