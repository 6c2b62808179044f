/*
 * Runs the home screen for finding and driving nearby devices. The search button starts a
 * Bluetooth LE scan. Each advertisement with the expected marker has bytes 9-11 turned into a
 * six-hex-digit id and passed through the handler into myDeviceList, where duplicates are dropped.
 * An 8-second timer or a list selection ends the scan through exitSearchDevice. The selected id in
 * strCarId, or a fixed string chosen by bSearch, goes as the "address" extra to one of three
 * control activities. startSend separately reverses 16 bytes into a UUID and advertises it as a
 * service UUID.
 */
package com.daldelix.blebbcar2;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daldelix.blecarnewtorc.activity.SettingsActivity;
import com.daldelix.blecarnewtorc.activity.BaseActivity;
import com.daldelix.blecarnewtorc.activity.HandPaintedControlActivity;
import com.daldelix.blecarnewtorc.activity.StandardControlActivity;
import com.daldelix.blecarnewtorc.activity.gravityControlActivity;
import com.daldelix.blecarnewtorc.adapter.BleDeviceAdapter;
import com.daldelix.blecarnewtorc.model.MyDevice;
import com.daldelix.blecarnewtorc.util.ShareParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag for this activity's debug lines.
     */
    private String TAG = "NST";
    /**
     * True unless the stored "codemode" is 0. It decides whether the search button shows and
     * whether the selected id is forwarded. setSearchGV sets it.
     */
    private boolean bSearch = true;
    /**
     * When true, onClick ignores every click.
     */
    private boolean bConnent = false;
    /**
     * Filled by checkPhoneCanSend and used by startSend and stopSend. It stays null when the
     * adapter offers no advertiser.
     */
    public BluetoothLeAdvertiser mLeAdvertiser = null;    /*发送广播*/
    private BluetoothAdapter mBluetoothAdapter;/*ble适配器的意思*/
    private BluetoothManager mBluetoothManager;
    /**
     * A cancelled Timer cannot take new tasks, so stopTimer nulls this field and startTimer makes
     * a new one before each search.
     */
    private Timer mTimer = new Timer();
    /**
     * The pending end-of-search task. stopTimer cancels it so it cannot fire after the scan was
     * ended another way.
     */
    private TimerTask mTask;

    private BleDeviceAdapter mBleAdapter;
    public AdvertiseSettings.Builder settingsBuilder;
    private TextView textViewMac;
    private ListView bleListView;
    private RelativeLayout relativeLayoutSearch;
    private RelativeLayout relativeLayoutSearchTop;
    private RelativeLayout relativeLayoutSearchconnent;
    /**
     * The same list object backs mBleAdapter, so every change here must be followed by
     * notifyDataSetChanged to show on screen.
     */
    private List<MyDevice> myDeviceList;
    private Button buttonSearch,buttonHandPaintedControl,buttonGravitySensorControl,buttonStandardControl;
    private static final int REQUEST_ENABLE_BT = 211;
    /**
     * Request code sent with the fine-location permission request.
     */
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    /**
     * Six-hex-digit id of the selected device, or "" when nothing is selected.
     */
    private String strCarId = "";
    /**
     * Language value read from ShareParam in initView.
     */
    int language;

    /**
     * Views must be found before initEvent and initData attach the listener and adapter, and
     * setSearchGV needs buttonSearch and textViewMac.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // 初始化 Bluetooth adapter, 通过 bluetooth manager.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();   //--- 获取蓝牙适配器，api>=4.3

        initView();
        initEvent();

        initData();
        setSearchGV();


        // BluetoothLeAdvertiser and AdvertiseSettings need API 21, so older systems get a tip and
        // the activity is finished.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            Toast.makeText(this, getString(R.string.ads_cannot_tip), Toast.LENGTH_SHORT).show();
            this.finish();
        }

        // enable() switches Bluetooth on without asking the user and completes asynchronously.
        if(!isBluetoothEnabled())
        {
            turnOnBluetooth();
        }

        // Location permission is needed on API 23+ for LE scan results to arrive.
        requestPermission();
    }


    private void requestPermission() {
        // Runtime permissions exist only from API 23. On older systems the manifest grant is
        // enough.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            //判断是否已有定位权限
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // The request is asynchronous, so this method returns before the user answers.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_ACCESS_COARSE_LOCATION);
                Log.d(TAG, "没有权限，请求权限");
            } else {
                Log.d(TAG, "已有定位权限");
            }
        }
    }

    /**
     * Returns false when there is no adapter, so callers treat missing Bluetooth hardware the same
     * as Bluetooth switched off.
     */
    public boolean isBluetoothEnabled() {//蓝牙开启状态
        if(mBluetoothAdapter != null)
        {
            return mBluetoothAdapter.isEnabled();
        }

        return false;
    }

    /**
     * Because enabling is asynchronous, isBluetoothEnabled may still return false just after this,
     * and clicks in that window return early.
     */
    public void turnOnBluetooth()//打开蓝牙
    {
        if(mBluetoothAdapter != null)
        {
            mBluetoothAdapter.enable();//直接打开蓝牙
        }

    }

    /**
     * Reads "codemode" from the "nstblecar" preferences; a missing key reads as 1, meaning search
     * mode. Called from onCreate and onRestart, so a value changed on another screen takes effect
     * on return.
     */
    public void setSearchGV()
    {
        // The preferences handle lives on the application singleton and is created on first use,
        // then shared.
        if (MyApplication.getInstance().mySP == null) {
            MyApplication.getInstance().mySP = getSharedPreferences("nstblecar",
                    Context.MODE_PRIVATE);
        }

        int nCodeModel = MyApplication.getInstance().mySP.getInt("codemode", 1);
        if(nCodeModel == 0)
        {
            buttonSearch.setVisibility(View.GONE);
            bSearch = false;
            // Only the label is cleared. strCarId keeps its value, but with bSearch false onClick
            // ignores it.
            textViewMac.setText("");
        }
        else
        {
            buttonSearch.setVisibility(View.VISIBLE);
            bSearch = true;
        }
    }


    /**
     * Also registers this activity as the click listener for all six buttons, which onClick tells
     * apart by view id.
     */
    private void initView() {
        textViewMac = findViewById(R.id.textViewMac);//获取id
        bleListView = findViewById(R.id.bledevicelistview);
        relativeLayoutSearch = findViewById(R.id.relativeLayoutSearch);
        relativeLayoutSearchTop = findViewById(R.id.relativeLayoutSearchTop);
        relativeLayoutSearchconnent = findViewById(R.id.relativeLayoutSearchconnent);
        buttonSearch = findViewById(R.id.buttonSearch);
        Button button = findViewById(R.id.buttonExit);

        buttonHandPaintedControl = findViewById(R.id.buttonHandPaintedControl);
        buttonGravitySensorControl = findViewById(R.id.buttonGravitySensorControl);
        buttonStandardControl = findViewById(R.id.buttonStandardControl);

        Button buttonSetting = findViewById(R.id.buttonSetting);
        language = ShareParam.getIntParam(MainActivity.this, "languages");

        buttonSetting.setOnClickListener(this);
        buttonSearch.setOnClickListener(this);
        button.setOnClickListener(this);

        buttonHandPaintedControl.setOnClickListener(this);
        buttonGravitySensorControl.setOnClickListener(this);
        buttonStandardControl.setOnClickListener(this);
    }

    /**
     * The adapter wraps myDeviceList itself, not a copy, so the handler's additions reach the list
     * view.
     */
    private void initData() {
        myDeviceList = new ArrayList<MyDevice>();
        mBleAdapter = new BleDeviceAdapter(getApplicationContext(),myDeviceList);
        bleListView.setAdapter(mBleAdapter);
    }

    private void initEvent() {
        // 点击事件，获得点击设备的MAC地址
        bleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if(myDeviceList.get(position).isSelected()) {
                    // resetSelect runs first in both branches so at most one row is ever marked
                    // selected.
                    resetSelect();
                    myDeviceList.get(position).setSelected(false);
                    mBleAdapter.notifyDataSetChanged();
                    strCarId = "";

                    textViewMac.setText(strCarId);

                    exitSearchDevice();
                } else {
                    resetSelect();
                    myDeviceList.get(position).setSelected(true);
                    mBleAdapter.notifyDataSetChanged();

                    // The address must be read before exitSearchDevice below empties myDeviceList.
                    // After that, get(position) would throw IndexOutOfBoundsException.
                    strCarId = myDeviceList.get(position).getAddress();

                    textViewMac.setText(getString(R.string.app_name2) + "("+strCarId+")");

                    exitSearchDevice();

                    // strCarId is non-empty here, so gotoActivity forwards it whenever bSearch is
                    // true.
                    gotoActivity();
                }
             }
            });
    }

    /**
     * Clears the selected flag on every device so a new selection is exclusive.
     */
    public void resetSelect() {
        for (int j = 0; j < myDeviceList.size(); j++) {
            myDeviceList.get(j).setSelected(false);
        }
    }


    /**
     * Opens the standard control screen with playType 1. The "address" extra is strCarId in search
     * mode with a selection, and "bbbbbb" otherwise.
     */
    public void gotoActivity()
    {
        String strTmp = "bbbbbb";

        if(bSearch && !strCarId.equals(""))
        {
            strTmp = strCarId;
        }

        Intent intent = new Intent(MainActivity.this, StandardControlActivity.class);
        intent.putExtra("address", strTmp);
        intent.putExtra("playType", 1);

        startActivity(intent);
    }

    /**
     * The three control buttons share the same rule. They do nothing while Bluetooth is off. In
     * search mode they send the selected id, or "b1b1b1" when nothing is selected. Outside search
     * mode they always send "b5b5b5".
     */
    @Override
    public void onClick(View v) {
        // Checked before the switch, so it blocks every button, including Exit and Settings.
        if(bConnent == true)
        {
            return;
        }
        switch (v.getId()) {
            case R.id.buttonExit:
                exitSearchDevice();
                break;
            case R.id.buttonStandardControl:
            {//标准控制
                if(!isBluetoothEnabled())
                {
                    return;
                }

                // Example: bSearch true and strCarId "0aff03" sends "0aff03"; bSearch true and
                // strCarId "" sends "b1b1b1".
                String strTmp = "b1b1b1";
                if(bSearch)
                {
                    if(!strCarId.equals(""))
                    {
                        strTmp = strCarId;
                    }
                }
                else
                {
                    strTmp = "b5b5b5";
                }
                Intent intent = new Intent(MainActivity.this, StandardControlActivity.class);
                intent.putExtra("address", strTmp);
                intent.putExtra("playType", 1);

                startActivity(intent);
            }
                break;
            case R.id.buttonGravitySensorControl:
            {//重力控制
                if(!isBluetoothEnabled())
                {
                    return;
                }

                String strTmp = "b1b1b1";
                if(bSearch)
                {
                    if(!strCarId.equals(""))
                    {
                        strTmp = strCarId;
                    }
                }
                else
                {
                    strTmp = "b5b5b5";
                }
                Intent intent = new Intent(MainActivity.this, gravityControlActivity.class);
                intent.putExtra("address", strTmp);
                intent.putExtra("playType", 1);

                startActivity(intent);
            }
                break;
            case R.id.buttonHandPaintedControl:
            {//手绘控制
                if(!isBluetoothEnabled())
                {
                    return;
                }

                String strTmp = "b1b1b1";
                if(bSearch)
                {
                    if(!strCarId.equals(""))
                    {
                        strTmp = strCarId;
                    }
                }
                else
                {
                    strTmp = "b5b5b5";
                }
                Intent intent = new Intent(MainActivity.this, HandPaintedControlActivity.class);
                intent.putExtra("address", strTmp);
                intent.putExtra("playType", 1);

                startActivity(intent);
            }
            break;
            // Hides the control buttons and shows the search panel. It then starts a legacy LE
            // scan that runs until the 8-second task or exitSearchDevice stops it.
            case R.id.buttonSearch:
                Log.e(TAG,"搜索设备");
                if(!isBluetoothEnabled())
                {
                    return;
                }

                textViewMac.setText("");

                buttonSearch.setVisibility(View.GONE);

                buttonStandardControl.setVisibility(View.GONE);
                buttonGravitySensorControl.setVisibility(View.GONE);
                buttonHandPaintedControl.setVisibility(View.GONE);

                relativeLayoutSearch.setVisibility(View.VISIBLE);
                relativeLayoutSearchTop.setVisibility(View.VISIBLE);

                // Disabled as well as hidden, so a second scan cannot start while one runs;
                // exitSearchDevice enables it again.
                buttonSearch.setEnabled(false);
                mBluetoothAdapter.startLeScan(mLeScanCallback);         /*开始扫描设备，回调解析*/


                // TimerTask runs on the Timer's background thread, so it only posts message 2 and
                // leaves view changes to the UI-thread handler.
                mTask = new TimerTask() {  //计时点
                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }
                };

                // Must come before schedule: after an earlier search stopTimer left mTimer null,
                // and scheduling on null would throw.
                startTimer();
                mTimer.schedule(mTask, 8000);//8秒后结束搜索
                break;
            case R.id.buttonSetting:
                final Intent intent = new Intent();
                intent.setClass(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Used by the Exit button, a row tap and the timeout message. It restores the buttons, stops
     * the scan, empties the list and cancels the timer. relativeLayoutSearchTop is hidden only on
     * the timeout path.
     */
    private void exitSearchDevice(){
        relativeLayoutSearch.setVisibility(View.GONE);

        buttonSearch.setVisibility(View.VISIBLE);
        buttonStandardControl.setVisibility(View.VISIBLE);
        buttonGravitySensorControl.setVisibility(View.VISIBLE);
        buttonHandPaintedControl.setVisibility(View.VISIBLE);

        buttonSearch.setEnabled(true);
        mBluetoothAdapter.stopLeScan(mLeScanCallback);  /*停止扫描设备*/
        // Emptying the list means each new search starts from nothing, and the handler's
        // empty-list branch adds the first device.
        myDeviceList.clear();
        mBleAdapter.notifyDataSetChanged();

        stopTimer();
    }


    /**
     * Built during activity construction on the main thread, so handleMessage runs on the UI
     * thread. what 1 carries a device id in obj; what 2 means the search time ran out.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) { // handle message

            // The loop counts the entries it visits in nSize. When the id is absent, nSize equals
            // the list size, which is at least 1, so nFlag > 0 means new. Example: list [0aff03,
            // 12ab00] and id "12ab00" is found at index 1, so nothing is added. Id "345678" gives
            // nSize 2, so it is appended.
            if(msg.what == 1)
            {
                int nSize = 0;
                int nFlag = 0;
                boolean bFound = false;
                String strName = msg.obj.toString();//获取设备地址
                if(myDeviceList.size() != 0)//列表不为空，说明搜过了
                {
                    for(int i=0;i<myDeviceList.size();i++)
                    {
                        nSize++;
                        if(strName.equals(myDeviceList.get(i).getAddress()))
                        {
                            bFound = true;
                            break;
                        }
                    }
                    if(bFound)//列表已经有这个设备
                    {
                        nFlag = 0;
                    }
                    else
                    {
                        nFlag = nSize;
                    }

                    if(nFlag > 0)
                    {
                        MyDevice myDevice = new MyDevice();
                        myDevice.setAddress(strName);
                        myDevice.setName(getString(R.string.app_name2)+"("+strName+")");

                        myDeviceList.add(myDevice);
                        mBleAdapter.notifyDataSetChanged();
                    }


                }
                else
                {
                    // An empty list cannot hold a duplicate, so the first id is added without
                    // checking.
                    MyDevice myDevice = new MyDevice();

                    myDevice.setAddress(strName);
                    myDevice.setName(getString(R.string.app_name2)+"("+strName+")");

                    myDeviceList.add(myDevice);
                    mBleAdapter.notifyDataSetChanged();
                }
            }
            else if(msg.what == 2)//定时结束，停止搜索
            {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);  /*停止扫描设备*/

                // Only the timeout path hides the top bar; exitSearchDevice leaves it as it is.
                relativeLayoutSearchTop.setVisibility(View.GONE);

                exitSearchDevice();

                return;
            }
        }
    };


    /**
     * The scan callback can run off the UI thread, so it moves to the UI thread before touching
     * anything. The same device is reported again for every advertisement it sends, which is why
     * the handler removes duplicates.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Bytes up to index 14 are read below, so shorter records are skipped
                            // instead of throwing ArrayIndexOutOfBoundsException.
                            if(scanRecord.length < 15)
                            {
                               return;
                            }

                            // 广播数据第12-14字节为 "MLX" 时是车的广播
                            if(scanRecord[12] == 0x4D && scanRecord[13] == 0x4C && scanRecord[14] == 0x58 )
                            {
                                Log.e("scanlog","是ble车广播出来的");

                                String strTmp = "";
                                // Bytes 9, 10 and 11 each become two lowercase hex digits. The &
                                // 0xFF keeps a negative byte from expanding, so -1 becomes "ff",
                                // not "ffffffff". Example: 0x0A, 0xFF, 0x03 gives "0aff03".
                                String strHex = Integer.toHexString(scanRecord[9] & 0xFF);
                                if(strHex.length() == 1)
                                {
                                    strHex = "0" + strHex;
                                }
                                strTmp += strHex;

                                strHex = Integer.toHexString(scanRecord[10] & 0xFF);
                                if(strHex.length() == 1)
                                {
                                    strHex = "0" + strHex;
                                }
                                strTmp += strHex;

                                strHex = Integer.toHexString(scanRecord[11] & 0xFF);
                                if(strHex.length() == 1)
                                {
                                    strHex = "0" + strHex;
                                }
                                strTmp += strHex;

                                Message msg = new Message();
                                msg.what = 1;// 发现设备
                                msg.obj = strTmp;
                                handler.sendMessage(msg);
                            }
                        }
                    });
                }
            };


    /**
     * Reads the adapter state directly, so mBluetoothAdapter must be non-null here.
     */
    public boolean checkBleIsOpen()
    {
        boolean result = true;

        if(!mBluetoothAdapter.isEnabled())
        {
            result =  false;
        }

        return result;
    }

    /**
     * Looks up the advertiser again on every call and stores it in mLeAdvertiser. The lookup gives
     * null while Bluetooth is off or when the hardware cannot advertise.
     */
    public boolean checkPhoneCanSend()
    {
        boolean result = true;

        mLeAdvertiser = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeAdvertiser();

        if(mLeAdvertiser == null)
        {
            return false;
        }

        return result;
    }

    /**
     * Must pass the same callback object that startAdvertising received, or the advertisement is
     * not matched and keeps running.
     */
    public void stopSend()
    {
        if(mLeAdvertiser == null)
        {
            return;
        }
        mLeAdvertiser.stopAdvertising(advertisingCallback1);
    }

    /**
     * Needs at least 16 bytes and uses only the first 16. It returns true as soon as the start is
     * requested. Whether advertising really began is reported later to advertisingCallback1.
     */
    public boolean startSend(byte[] data)
    {
        if(data == null)
        {
            return false;
        }

        if(data.length < 16)
        {
            return false;
        }

        if(!checkBleIsOpen())
        {
            return false;
        }

        if(!checkPhoneCanSend())
        {
            return false;
        }

        settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);//低延迟广播模式
        settingsBuilder.setConnectable(true);
        // AdvertiseSettings rejects timeouts above 180000 ms; 179 * 1000 = 179000 stays inside
        // that limit.
        settingsBuilder.setTimeout(179 * 1000);
        settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);

        // Reverses the byte order: data[0] lands in advData[15] and data[15] in advData[0].
        byte[] advData = new byte[16];
        int j = 15;

        for(int i = 0; i < 16; i++)
        {
           advData[j--] = data[i];
        }


        // The 16 bytes are written as two-digit hex in groups of 4, 2, 2, 2 and 6 bytes, giving
        // the 8-4-4-4-12 form that ParcelUuid.fromString parses. Example: advData 00..0f gives
        // "00010203-0405-0607-0809-0a0b0c0d0e0f".
        String strUuid = "";//反序后的数据组成UUID字符串
        String strTmp = Integer.toHexString(advData[0] & 0xFF);
        if(strTmp.length() == 1)
        {
            strTmp = "0" + strTmp;
        }
        strUuid += strTmp;

        strTmp = Integer.toHexString(advData[1] & 0xFF);
        if(strTmp.length() == 1)
        {
            strTmp = "0" + strTmp;
        }
        strUuid += strTmp;

        strTmp = Integer.toHexString(advData[2] & 0xFF);
        if(strTmp.length() == 1)
        {
            strTmp = "0" + strTmp;
        }
        strUuid += strTmp;

        strTmp = Integer.toHexString(advData[3] & 0xFF);
        if(strTmp.length() == 1)
        {
            strTmp = "0" + strTmp;
        }
        strUuid += strTmp;

        strUuid += "-";

        strTmp = Integer.toHexString(advData[4] & 0xFF);
        if(strTmp.length() == 1)
        {
            strTmp = "0" + strTmp;
        }
        strUuid += strTmp;

        strTmp = Integer.toHexString(advData[5] & 0xFF);
        if(strTmp.length() == 1)
        {
            strTmp = "0" + strTmp;
        }
        strUuid += strTmp;

        strUuid += "-";

        strTmp = Integer.toHexString(advData[6] & 0xFF);
        if(strTmp.length() == 1)
        {
            strTmp = "0" + strTmp;
        }
        strUuid += strTmp;

        strTmp = Integer.toHexString(advData[7] & 0xFF);
        if(strTmp.length() == 1)
        {
            strTmp = "0" + strTmp;
        }
        strUuid += strTmp;

        strUuid += "-";

        strTmp = Integer.toHexString(advData[8] & 0xFF);
        if(strTmp.length() == 1)
        {
            strTmp = "0" + strTmp;
        }
        strUuid += strTmp;

        strTmp = Integer.toHexString(advData[9] & 0xFF);
        if(strTmp.length() == 1)
        {
            strTmp = "0" + strTmp;
        }
        strUuid += strTmp;

        strUuid += "-";

        strTmp = Integer.toHexString(advData[10] & 0xFF);
        if(strTmp.length() == 1)
        {
            strTmp = "0" + strTmp;
        }
        strUuid += strTmp;

        strTmp = Integer.toHexString(advData[11] & 0xFF);
        if(strTmp.length() == 1)
        {
            strTmp = "0" + strTmp;
        }
        strUuid += strTmp;

        strTmp = Integer.toHexString(advData[12] & 0xFF);
        if(strTmp.length() == 1)
        {
            strTmp = "0" + strTmp;
        }
        strUuid += strTmp;

        strTmp = Integer.toHexString(advData[13] & 0xFF);
        if(strTmp.length() == 1)
        {
            strTmp = "0" + strTmp;
        }
        strUuid += strTmp;

        strTmp = Integer.toHexString(advData[14] & 0xFF);
        if(strTmp.length() == 1)
        {
            strTmp = "0" + strTmp;
        }
        strUuid += strTmp;

        strTmp = Integer.toHexString(advData[15] & 0xFF);
        if(strTmp.length() == 1)
        {
            strTmp = "0" + strTmp;
        }
        strUuid += strTmp;

        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        dataBuilder.addServiceUuid(ParcelUuid.fromString(strUuid));

        if (mLeAdvertiser == null)
        {
            return false;
        }

        // The 128-bit UUID is the whole payload. stopSend ends it through the same
        // advertisingCallback1.
        mLeAdvertiser.startAdvertising(settingsBuilder.build(), dataBuilder.build(), advertisingCallback1);

        return true;
    }

    /**
     * Both outcomes only reach the base class. Neither success nor the error code is stored, so
     * startSend's caller cannot see a failure.
     */
    AdvertiseCallback advertisingCallback1 = new AdvertiseCallback()
    {
        public void onStartSuccess(AdvertiseSettings settingsInEffect)
        {
            super.onStartSuccess(settingsInEffect);
        }

        public void onStartFailure(int errorCode)
        {
            super.onStartFailure(errorCode);
        }
    };

    AdvertiseCallback advertisingCallback2 = new AdvertiseCallback()
    {
        public void onStartSuccess(AdvertiseSettings settingsInEffect)
        {
            super.onStartSuccess(settingsInEffect);
        }

        public void onStartFailure(int errorCode)
        {
            super.onStartFailure(errorCode);
        }
    };


    @Override
    protected void onResume() {
         super.onResume();
    }

    /**
     * Runs when the user comes back from another screen, such as settings, so a changed "codemode"
     * is applied.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        setSearchGV();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending 8-second task so it cannot post to the handler after the activity is
        // gone, and ends a scan that the task would have stopped.
        stopTimer();
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    /**
     * Only creates a Timer when stopTimer has discarded the previous one.
     */
    private void startTimer(){
        if(mTimer == null){
            mTimer = new Timer();
        }
    }

    /**
     * Timer.cancel drops all scheduled tasks and ends the timer thread. Nulling both fields makes
     * the next search build fresh ones.
     */
    private void stopTimer(){
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }

        if(mTask != null){
            mTask.cancel();
            mTask = null;
        }
    }

}
