/*
 * Drives a car over Bluetooth LE advertising along a path the user draws by hand. Touch points
 * arrive as Handler messages, are filled in to a path with one-pixel steps, and are then replayed
 * every 15 ms by moving a marker image along that path. At every 20th replayed point the code
 * compares the heading before and after the point and sets the direction bits of command_car6,
 * while the speed button sets its speed bits. A background thread, and each checkpoint, calls
 * sendCmd, which builds a 16-byte packet, encrypts its command and address fields with a 16-bit
 * TEA-style cipher and advertises the packet as a 128-bit service UUID.
 */
package com.daldelix.blecarnewtorc.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daldelix.blebbcar2.R;
import com.daldelix.blecarnewtorc.util.PhoneId;
import com.daldelix.blecarnewtorc.view.DrawingWithBezier;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The replay state (the point lists, iXYPosition, mNextPosition and mTurnNum) is touched only from
 * mHandler and the methods it calls, so it stays on one thread. The packet is built in sendCmd,
 * which runs on both that thread and the sending thread; the activity's monitor keeps those two
 * runs from overlapping.
 */
public class HandPaintedControlActivity extends Activity implements View.OnClickListener{

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private AdvertiseSettings.Builder settingsBuilder;
    private LayoutInflater mLayoutInflater = null;
    private DrawingWithBezier mDrawingWithBezier;
    private String address;
    /**
     * Created at most once, because startSendBLE returns early when it is already set.
     */
    private Thread thread; //发送通信线程，每200ms发送一次
    private String TAG = "NST";
    /**
     * The send loop runs while this is true. Back and onDestroy clear it and nothing sets it
     * again, so once the loop stops it stays stopped for this activity.
     */
    private boolean bStopthread = true; //线程停止的标志位

    private boolean bStop = false;
    private boolean bRear = false;
    /**
     * Speed setting. clickSpeed cycles it 1 → 2 → 3 → 1, and every sendCmd turns it into bits 4
     * and 5 of command_car6.
     */
    private int mStalls = 1;

    private Button buttonSpeed;

    /**
     * Assigned only by checkPhoneCanSend. While it is null, startSend returns false and stopSend
     * does nothing, so nothing is advertised.
     */
    private BluetoothLeAdvertiser mLeAdvertiser = null;
    /**
     * stopTimer sets this to null and startTimer recreates it, because a cancelled java.util.Timer
     * throws IllegalStateException on any further schedule call.
     */
    private Timer timer = new Timer();
    private TimerTask timerTask = null;

    private ImageView mImageView;

    /**
     * Once true, the next replay tick cancels the timer and returns, so a replay in progress stops
     * when the activity is leaving.
     */
    private boolean stopSend = false; //停止发送广播
    private boolean bTrack = false;

    /**
     * Plain command byte. Bit 0 is set by every direction decision, bit 2 in the branches the
     * comments call left turns and bit 3 in those called right turns. Bits 4 and 5 carry the
     * speed. It is reset to 0 when a replay finishes.
     */
    private byte command_car6 = 0x00;

    /**
     * Index into mListX2/mListY2 of the next path point to replay. It is reset to 0 when a stroke
     * starts or a replay finishes.
     */
    private int iXYPosition = 0;
    private int mSpeed = 1;
    private int mSendNum = 1;
    /**
     * Set to 3 or 4 by setAngel. While it is non-zero, each 20-point checkpoint decrements it
     * instead of deciding again, so the turn bits stay in command_car6 for that many more
     * segments.
     */
    private int mTurnNum = 0; //转向还需发送的次数

    /**
     * Path index of the next checkpoint where getDirection makes a decision; it advances in steps
     * of 20.
     */
    private int mNextPosition = 0;

    /**
     * Raw touch points from the drawing view, with x and y kept as parallel lists that must stay
     * the same length.
     */
    private List<Integer> mListX1 = new ArrayList<Integer>();
    private List<Integer> mListY1 = new ArrayList<Integer>();
    /**
     * Filled-in path built by getNewListXY from the raw points, with the gaps between neighbouring
     * points filled; the replay walks these lists.
     */
    private List<Integer> mListX2 = new ArrayList<Integer>();
    private List<Integer> mListY2 = new ArrayList<Integer>();

    /**
     * Advertised packet. Bytes 8, 9 and 12 hold the device-id values set in onCreate, and every
     * other byte is rewritten on each sendCmd. Bytes 0–3 receive the encrypted address block and
     * bytes 6, 7, 10 and 11 the encrypted command block.
     */
    private byte[] mSendData = new byte[16];

    /**
     * Built with the no-argument constructor, so it handles messages on the Looper of the thread
     * that constructs the activity. The TimerTasks run on the Timer thread and only post here,
     * which keeps all list and view work on that one thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // what 1 adds a touch point, what 2 starts (arg1 1) or ends (arg1 2) a stroke, and
            // what 3 is one replay tick.
            switch (msg.what) {
                case 1:  //画了一个点，就添加到集合
                    int x = msg.arg1;
                    int y = msg.arg2;
                    // Both lists are appended together, so every index pairs an x with its y.
                    mListX1.add(x);
                    mListY1.add(y);
                    break;
                case 2:    //开始与结束
                    if (msg.arg1 == 1) { //重新画线，清空之前的坐标
                        // Cancels any replay still running for the previous stroke before its
                        // lists are cleared and the index is reset.
                        stopTimer();
                        if (mListX1.size() > 0) {
                            mListX1.clear();
                        }
                        if (mListY1.size() > 0) {
                            mListY1.clear();
                        }
                        if (mListX2.size() > 0) {
                            mListX2.clear();
                        }
                        if (mListY2.size() > 0) {
                            mListY2.clear();
                        }
                        mImageView.setVisibility(View.GONE);
                        iXYPosition = 0;
                    }else if(msg.arg1 == 2){
                        getNewListXY(); //先处理集合内的坐标，补全经过的点
                        // The first replay tick fires 500 ms after the stroke ends; each later
                        // tick is scheduled by the tick before it.
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                msg.what = 3;
                                msg.arg1 = 1;
                                mHandler.sendMessage(msg);
                            }
                        };
                        // Recreates the timer if stopTimer discarded it, since scheduling on a
                        // cancelled Timer would throw.
                        startTimer();
                        timer.schedule(timerTask, 500); // 计时器延时500ms开始
                    }
                    break;
                case 3: //不停的绘图，直到完全画完，改变相应方向或进入下一步画线
                    // Checked first on every tick, so after back or onDestroy the chain of
                    // one-shot tasks ends here.
                    if (stopSend) { //退出时停止
                        stopTimer();
                        return;
                    }
                    if (msg.arg1 == 1) {
                        // If mListX2 is empty (a stroke of three or fewer raw points), the first
                        // tick goes straight to the finishing branch.
                        if (iXYPosition < mListX2.size()) {
                            // The marker image appears only when the first path point is replayed.
                            if (iXYPosition == 0) {
                                mImageView.setVisibility(View.VISIBLE);
                                bTrack = true;
                            }
                            int x2 = mListX2.get(iXYPosition);
                            int y2 = mListY2.get(iXYPosition);
                            setLayout(mImageView, x2, y2);  //iXYPosition 0-1-2...
                            getDirection(iXYPosition);  //处理每次要画的点，iXYPosition为当前位置

                            iXYPosition++;
                            // A one-shot task is rescheduled for each point, so the replay moves
                            // one path point per 15 ms plus handler delay; a 400-point path takes
                            // at least 6 s.
                            timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    Message msg = new Message();
                                    msg.what = 3;
                                    msg.arg1 = 1;
                                    mHandler.sendMessage(msg);
                                }
                            };
                            startTimer();
                            timer.schedule(timerTask, 15); // 计时器延时15ms开始

                        }else { //执行到集合最后一个坐标
                            // Replay finished. command_car6 is zeroed so later packets carry no
                            // direction bits, and sendCmd then rebuilds only the speed bits from
                            // mStalls.
                            mImageView.setVisibility(View.GONE);
                            iXYPosition = 0;
                            mDrawingWithBezier.removePath();
                            bTrack = false;
                            command_car6 = 0x00;
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Both layouts are inflated without a parent and stacked below in one AbsoluteLayout.
        View view = mLayoutInflater.inflate(R.layout.activity_handpainted, null);
        View view2 = mLayoutInflater.inflate(R.layout.activity_handpainted2, null);

        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // Receives mHandler; nothing in this activity sends what 1 or what 2 itself.
        mDrawingWithBezier = new DrawingWithBezier(this, mHandler);

        //手机取安卓设备唯一标示
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // The first four characters must be decimal digits, because parseInt reads them as two
        // numbers. An id starting "1234" gives a = 12, b = 34 and c = 12 ^ 34 = 46. A shorter or
        // non-numeric id throws here.
        String deviceid = PhoneId.read(telephonyManager);
        String aa = deviceid.substring(0, 2);
        String bb = deviceid.substring(2, 4);
        // 得到十进制数据
        int a = Integer.parseInt(aa);
        int b = Integer.parseInt(bb);
        int c = a ^ b;      //异或校验

        // apex-Layout为主界面上的布局。
        ViewGroup apexworkspace = new AbsoluteLayout(this);
        // Children added later draw on top: view2 at the bottom, the drawing view in the middle,
        // and view, which holds the marker image, on top.
        apexworkspace.addView(view2);
        apexworkspace.addView(mDrawingWithBezier); // 手绘的view
        apexworkspace.addView(view);

        setContentView(apexworkspace);

        Intent intent = getIntent();
        // The intent must carry an "address" string extra, which getDevicePaw and initDevice parse
        // as hexadecimal digits.
        address = intent.getExtras().getString("address");

        // imageView1 lives in the top layout, and setLayout later moves it through its margins.
        mImageView = view.findViewById(R.id.imageView1);

        // initView looks the buttons up through the activity, so it must run after setContentView.
        initView();
        initData();
        // Written after initData, which zeroes bytes 8, 9 and 12; in the other order these values
        // would be lost.
        mSendData[8] = (byte)a;
        mSendData[9] = (byte)b;
        mSendData[12] = (byte)c;

        // The check short-circuits. With Bluetooth off, checkPhoneCanSend never runs,
        // mLeAdvertiser stays null and startSend returns false before it builds settings. So
        // settingsBuilder is non-null whenever an advertiser is.
        if(checkBleIsOpen() && checkPhoneCanSend()){
            settingsBuilder = new AdvertiseSettings.Builder();
            settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
            settingsBuilder.setConnectable(true);
            // A timeout of 0 means the advertisement has no time limit and runs until stopped.
            settingsBuilder.setTimeout(0);
            settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        }

        // The send loop starts even when advertising is unavailable; its sends then return false
        // without effect.
        startSendBLE();
    }

    /**
     * Starts the single background loop, which sends a packet every 200 ms while bStopthread
     * holds.
     */
    private void startSendBLE(){
        if (thread != null) {
            return;
        }
        thread = new Thread(){
            @Override
            public void run() {
                while (bStopthread) { //控制线程停止的标志位
                    try {
                        // Sleeps before sending, so the first packet goes out about 200 ms after
                        // onCreate.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    synchronized (HandPaintedControlActivity.this) {
                        // Checked again under the lock, so a stop requested during the sleep skips
                        // the send that would follow it.
                        if (bStopthread) {
                            sendCmd();
                        }
                    }
                }
            }
        };

        thread.start();
    }

    private void initView(){

        Button buttonBack = findViewById(R.id.buttonback);
        buttonSpeed = findViewById(R.id.buttonSpeed);

        // The activity itself handles both clicks in onClick.
        buttonBack.setOnClickListener(this);
        buttonSpeed.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; initView registers only the speed and back buttons.
        switch (v.getId()) {

            case R.id.buttonSpeed:
                clickSpeed();
                break;
            case R.id.buttonback:
                // The flags are set first so the replay tick and the send loop see the stop; then
                // advertising, the timer and the activity are ended.
                stopSend = true;
                bStopthread = false; //控制通信线程停止标志
                stopSend();
                stopTimer();
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * Synchronized like sendCmd, so stopping cannot interleave with the stop-and-restart pair
     * inside startSend. stopAdvertising needs the same callback object that startAdvertising was
     * given.
     */
    public synchronized void stopSend(){
        if(mLeAdvertiser == null){
            return;
        }
        mLeAdvertiser.stopAdvertising(callbacko);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Repeats the back-button teardown. On a second run the timer references are already null
        // and stopTimer skips them.
        stopSend = true;
        bStopthread = false; //控制通信线程停止标志
        stopSend();
        stopTimer();
    }

    /**
     * Every schedule call in the handler follows this, because stopTimer leaves timer null after
     * cancelling it.
     */
    private void startTimer(){
        if(timer == null){
            timer = new Timer();
        }
    }

    /**
     * Cancelling the Timer ends its thread and drops scheduled tasks. The pending task is
     * cancelled too, and both references are cleared so that startTimer builds a fresh timer.
     */
    private void stopTimer(){
        if(timer != null){
            timer.cancel();
            timer = null;
        }

        if(timerTask != null){
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Cycles the speed setting and its button image, for example from 3 back to 1. The new value
     * reaches the car with the next sendCmd.
     */
    public void clickSpeed(){
        mStalls++;
        if(mStalls>3){
            mStalls = 1;
        }

        if(mStalls == 1){
            buttonSpeed.setBackgroundResource(R.drawable.stalls100);

        }else if(mStalls == 2){
            buttonSpeed.setBackgroundResource(R.drawable.stalls60);

        }else if(mStalls == 3){
            buttonSpeed.setBackgroundResource(R.drawable.stalls30);

        }
    }

    private void initData(){
        // Sets the packet's starting bytes. sendCmd overwrites bytes 0–7, 10, 11 and 13–15 on
        // every send, so only bytes 8, 9 and 12 keep values assigned outside sendCmd, and onCreate
        // sets those after this call.
        mSendData[0] = (byte) 0xb5;
        mSendData[1] = (byte) 0xb5;
        mSendData[2] = (byte) 0xb5;
        mSendData[3] = (byte) 0xb5;

        mSendData[4] = (byte) 0x51;
        mSendData[5] = (byte) 0x00;
        mSendData[6] = (byte) 0x02;
        mSendData[7] = (byte) 0x00;

        mSendData[8] = (byte) 0x00;
        mSendData[9] = (byte) 0x00;
        mSendData[10] = (byte) 0x00;
        mSendData[11] = (byte) 0x00;

        mSendData[12] = (byte) 0x00;
        mSendData[13] = (byte) 0x00;
        mSendData[14] = (byte) 0x00;
        mSendData[15] = (byte) 0x00;

    }

    /**
     * Builds and advertises one packet. It sets the speed bits, fills random bytes, adds an XOR
     * check byte, encrypts the 32-bit command block with a key made from the address and a random
     * byte, rewrites the address bytes through initDevice, and passes the 16 bytes to startSend.
     * It is synchronized so the send loop and getDirection never build a packet at the same time.
     */
    private synchronized void sendCmd(){
        int mRandom = 0;

        if(mStalls == 1){
            // mStalls 1 clears bits 4 and 5, 2 sets only bit 5, and 3 sets both. For example,
            // command 0x01 at speed 3 becomes 0x31.
            command_car6 = setBitValue(command_car6,4,(byte)0);
            command_car6 = setBitValue(command_car6,5,(byte)0);
        }else if (mStalls == 2) {
            command_car6 = setBitValue(command_car6,4,(byte)0);
            command_car6 = setBitValue(command_car6,5,(byte)1);

        }else if (mStalls == 3) {
            command_car6 = setBitValue(command_car6,4,(byte)1);
            command_car6 = setBitValue(command_car6,5,(byte)1);
        }

        // The plain command goes into byte 6 first because it takes part in both the check byte
        // and the encrypted block below.
        mSendData[6] = command_car6;

        // Math.random() * 250 + 1 truncates to 1..250. Values above 127 become negative bytes but
        // keep the same bit pattern.
        mSendData[7] = (byte) ((Math.random() * 250 + 1));

        mSendData[10] = (byte) ((Math.random() * 250 + 1));

        // Check byte over the three plain command bytes; for example, 0x31 ^ 0x05 ^ 0xA0 = 0x94.
        mSendData[11] = (byte) (mSendData[6]^mSendData[7]^mSendData[10]);

        // One random value feeds both the command key and the address block for this packet.
        mRandom = (int) ((Math.random() * 250 + 1));
        char cDevicePaw = getDevicePaw(mRandom);
        initDevice(mRandom);

        // Bytes 4, 5 and 13–15 get fresh random values on each send.
        mSendData[4] = (byte) ((Math.random() * 250 + 1));
        mSendData[5] = (byte) ((Math.random() * 250 + 1));

        mSendData[13] = (byte) ((Math.random() * 250 + 1));
        mSendData[14] = (byte) ((Math.random() * 250 + 1));
        mSendData[15] = (byte) ((Math.random() * 250 + 1));
        //加密
        String template1 = "000";
        String template2 = "00";
        String template3 = "0";
        String temp1 = ""; //字节转十六进制字符串
        String temp2 = "";
        char [] cForm = new char[2]; //加密前数据
        char [] cEn1; //加密后数据

        // Masking with 0xFF and padding to two digits makes each byte exactly two hex digits, so
        // temp1 ends as eight digits. Bytes 0x31, 0x05, 0xA0 and 0x94 give "3105a094".
        temp1 = Integer.toHexString(mSendData[6]&0xFF);
        if(temp1.length() == 1){
            temp1 = "0"+temp1;
        }

        temp2 = Integer.toHexString(mSendData[7]&0xFF);
        if(temp2.length() == 1){
            temp2 = "0"+temp2;
        }

        temp1 += temp2;

        temp2 = Integer.toHexString(mSendData[10]&0xFF);
        if(temp2.length() == 1){
            temp2 = "0"+temp2;
        }

        temp1 += temp2;

        temp2 = Integer.toHexString(mSendData[11]&0xFF);
        if(temp2.length() == 1){
            temp2 = "0"+temp2;
        }

        temp1 += temp2;

        // Splits the eight digits into two 16-bit halves, 0x3105 and 0xA094 in the example above.
        cForm[0] = (char)Integer.parseInt(temp1.substring(0, 4), 16);
        cForm[1] = (char)Integer.parseInt(temp1.substring(4), 16);
        cEn1 = encrypt(cForm, cDevicePaw);

        // Long.toHexString drops leading zeros and gives one to four digits. The padding below
        // restores four digits, so temp3 + temp4 is always eight digits.
        String temp3 = Long.toHexString(cEn1[0]); //字符型转十六进制字符串
        String temp4 = Long.toHexString(cEn1[1]);

        if (temp3.length() == 1) {
            temp3 = template1 + temp3;
        }else if (temp3.length() == 2) {
            temp3 = template2 + temp3;
        }else if(temp3.length() == 3) {
            temp3 = template3 + temp3;
        }

        if (temp4.length() == 1) {
            temp4 = template1 + temp4;
        }else if (temp4.length() == 2) {
            temp4 = template2 + temp4;
        }else if(temp4.length() == 3) {
            temp4 = template3 + temp4;
        }
        // Eight digits become four bytes, which are written back over the plain bytes 6, 7, 10 and
        // 11.
        byte[] encryptData = hexStringToBytes(temp3+temp4); //十六进制字符串转字节数组

        if(encryptData.length == 4){
            mSendData[6] = encryptData[0];
            mSendData[7] = encryptData[1];
            mSendData[10] = encryptData[2];
            mSendData[11] = encryptData[3];
        }
        startSend(mSendData);
    }

    // 实现加密算法
    public char[] encrypt(char[] Form, char cDevicePaw) {
        //将32位数据分成两个16位的char处理
        char y, z, sum;
        // Runs 32 rounds of the TEA round structure on a 32-bit block held as two 16-bit chars,
        // with three fixed key words and cDevicePaw as the fourth. All arithmetic is on chars, so
        // each step is cut to 16 bits. The same input and key always give the same output.
        char[] Serialize;
        char a = (char)0x2E56; //char型十六进制范围 0000到ffff，转int 0-65535
        char b = (char)0x9C13;
        char c = (char)0x25AD;
        char d = cDevicePaw;
        Serialize = new char[2];
        y = Form[0];
        z = Form[1];
        sum = 0;
        for(int i = 0; i < 32; i++) {  // 做32次循环
            // Adding the int delta and casting to char keeps only its low 16 bits, 0x79B9, so sum
            // advances by 0x79B9 modulo 65536 each round.
            sum = (char) (sum + (-1640531527));  // delta=0x9e3779b9
            // The chars are promoted to non-negative ints, so z >> 5 shifts in zeros, and z << 4
            // may exceed 16 bits until the cast back truncates the sum.
            y = (char)(y + ((((z<<4)+a)^(z+sum))^((z>>5)+b)));
            z = (char)(z + ((((y<<4)+c)^(y+sum))^((y>>5)+d)));
        }

        Serialize[0] = y;
        Serialize[1] = z;
        return Serialize;
    }

    /**
     * Builds the 16-bit key for the command block. The high byte is the low byte of random; the
     * low byte is (addr0 ^ addr1) | addr2 from the address digits. For address "A1B2C3" and random
     * 0x4F: 0xA1 ^ 0xB2 = 0x13, 0x13 | 0xC3 = 0xD3, so the key is 0x4FD3.
     */
    private char getDevicePaw(int random){
        // Only the first three bytes are read. With a six-digit address the appended 0x20 is the
        // fourth byte and is not used; a four-digit address makes it the third.
        String address = this.address+"20";
        byte[] addressByte = hexStringToBytes(address);
        byte d;
        d = (byte) ((byte)(addressByte[0] ^ addressByte[1]) | addressByte[2]);
        String temp1 = Integer.toHexString(d&0xFF);
        if(temp1.length() == 1){
            temp1 = "0"+temp1;
        }

        // Casting to byte and masking with 0xFF keeps the low eight bits; sendCmd passes 1..250,
        // so the value is unchanged.
        String temp2 = Integer.toHexString(((byte) random)&0xFF);
        if(temp2.length() == 1){
            temp2 = "0"+temp2;
        }

        String temp3 = temp2+temp1;

        // Four hex digits always fit in a char.
        char c = (char)Integer.parseInt(temp3, 16);

        return c;
    }

    /**
     * Encrypts the address followed by the random byte, taken as two 16-bit halves, with the fixed
     * key word 0x89bc, and writes the result into bytes 0–3. For address "A1B2C3" and random 0x4F,
     * the plain halves are 0xA1B2 and 0xC34F.
     */
    private void initDevice(int random){ //随机获得发射地址

        char [] cForm = new char[2]; //加密前数据
        char [] cEn1; //加密后数据

        String template1 = "000";
        String template2 = "00";
        String template3 = "0";

        //修改数据包的前四位地址
        String temp7 = Integer.toHexString(((byte) random)&0xFF);
        if(temp7.length() == 1){
            temp7 = "0"+temp7;
        }
        // With a six-digit address this is eight hex digits.
        String temp = this.address+temp7;
        // Splits after four digits. A tail longer than four digits would be cut to 16 bits by the
        // char cast.
        String temp5 = temp.substring(0, 4);
        String temp6 = temp.substring(4);
        cForm[0] = (char)Integer.parseInt(temp5, 16);
        cForm[1] = (char)Integer.parseInt(temp6, 16);

        // Unlike in sendCmd, the fourth key word here does not depend on the address or the random
        // value.
        cEn1 = encrypt(cForm,(char)0x89bc);

        String temp3 = Long.toHexString(cEn1[0]);
        String temp4 = Long.toHexString(cEn1[1]);

        if (temp3.length() == 1) {
            temp3 = template1 + temp3;
        }else if (temp3.length() == 2) {
            temp3 = template2 + temp3;
        }else if(temp3.length() == 3) {
            temp3 = template3 + temp3;
        }

        if (temp4.length() == 1) {
            temp4 = template1 + temp4;
        }else if (temp4.length() == 2) {
            temp4 = template2 + temp4;
        }else if(temp4.length() == 3) {
            temp4 = template3 + temp4;
        }

        byte[] encryptData = hexStringToBytes(temp3+temp4);

        // Always four bytes, because both halves were padded to four digits.
        mSendData[0] = encryptData[0];
        mSendData[1] = encryptData[1];
        mSendData[2] = encryptData[2];
        mSendData[3] = encryptData[3];
    }

    /**
     * mBluetoothAdapter is null on a device without Bluetooth, in which case this call throws.
     */
    public boolean checkBleIsOpen(){
        if (!mBluetoothAdapter.isEnabled())
            return false;
        else {
            return true;
        }
    }

    public boolean checkPhoneCanSend(){
        // Stores the advertiser as a side effect. The platform returns null when Bluetooth is off
        // or peripheral advertising is not supported.
        mLeAdvertiser = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeAdvertiser();
        if(mLeAdvertiser == null){
            return false;
        }
        return true;
    }

    /**
     * Reverses the 16 packet bytes, writes them as a UUID string, and replaces the current
     * advertisement with one carrying that UUID as its only service UUID. Returns false for a null
     * or short array, or when no advertiser exists.
     */
    public boolean startSend(byte[] sendData){
        String command;
        String temp;
        if(sendData == null){
            Log.e("zhang","startSend  111");
            return false;
        }

        // Arrays longer than 16 bytes use only their first 16.
        if(sendData.length < 16){
            Log.e("zhang","startSend  222");
            return false;
        }

        byte[] sendData2 = new byte[16];
        // The Bluetooth specification sends 128-bit UUIDs in advertising data least-significant
        // byte first, so reversing here puts sendData[0] first on air.
        int m = 15;
        for(int i=0;i<16;i++){
            sendData2[m] = sendData[i];
            m--;
        }

        //与FF相与，取字节的无符号值，每个字节补足两位十六进制
        command = Integer.toHexString(sendData2[0]&0xFF);
        if(command.length() == 1){
            command = "0"+command;
        }

        temp = Integer.toHexString(sendData2[1]&0xFF);
        if(temp.length() == 1){
            temp = "0"+temp;
        }
        command = command+temp;

        temp = Integer.toHexString(sendData2[2]&0xFF);
        if(temp.length() == 1){
            temp = "0"+temp;
        }
        command = command+temp;

        temp = Integer.toHexString(sendData2[3]&0xFF);
        if(temp.length() == 1){
            temp = "0"+temp;
        }
        command = command+temp;
        command = command+"-";

        temp = Integer.toHexString(sendData2[4]&0xFF);
        if(temp.length() == 1){
            temp = "0"+temp;
        }
        command = command+temp;

        temp = Integer.toHexString(sendData2[5]&0xFF);
        if(temp.length() == 1){
            temp = "0"+temp;
        }
        command = command+temp;
        command = command+"-";

        temp = Integer.toHexString(sendData2[6]&0xFF);
        if(temp.length() == 1){
            temp = "0"+temp;
        }
        command = command+temp;

        temp = Integer.toHexString(sendData2[7]&0xFF);
        if(temp.length() == 1){
            temp = "0"+temp;
        }
        command = command+temp;
        command = command+"-";

        temp = Integer.toHexString(sendData2[8]&0xFF);
        if(temp.length() == 1){
            temp = "0"+temp;
        }
        command = command+temp;

        temp = Integer.toHexString(sendData2[9]&0xFF);
        if(temp.length() == 1){
            temp = "0"+temp;
        }
        command = command+temp;
        command = command+"-";

        temp = Integer.toHexString(sendData2[10]&0xFF);
        if(temp.length() == 1){
            temp = "0"+temp;
        }
        command = command+temp;

        temp = Integer.toHexString(sendData2[11]&0xFF);
        if(temp.length() == 1){
            temp = "0"+temp;
        }
        command = command+temp;

        temp = Integer.toHexString(sendData2[12]&0xFF);
        if(temp.length() == 1){
            temp = "0"+temp;
        }
        command = command+temp;

        temp = Integer.toHexString(sendData2[13]&0xFF);
        if(temp.length() == 1){
            temp = "0"+temp;
        }
        command = command+temp;

        temp = Integer.toHexString(sendData2[14]&0xFF);
        if(temp.length() == 1){
            temp = "0"+temp;
        }
        command = command+temp;

        temp = Integer.toHexString(sendData2[15]&0xFF);
        if(temp.length() == 1){
            temp = "0"+temp;
        }
        command = command+temp;

        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        dataBuilder.addServiceUuid(ParcelUuid.fromString(command));
        if(mLeAdvertiser == null){
            return false;
        }
        // Stopping first lets the same callback start again, because starting while it is still
        // advertising fails with ADVERTISE_FAILED_ALREADY_STARTED. Each call therefore swaps in
        // the new packet.
        mLeAdvertiser.stopAdvertising(callbacko);
        // settingsBuilder is set whenever mLeAdvertiser is, per the check in onCreate.
        mLeAdvertiser.startAdvertising(settingsBuilder.build(), dataBuilder.build(), callbacko);
        return true;
    }

    /**
     * Converts two hex digits per byte, ignoring case. Null or empty input returns null, and an
     * odd final digit is dropped, so "A1B" gives the single byte 0xA1.
     */
    public byte[] hexStringToBytes(String hexString) {   //十六进制字符串转换成字节数组
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();	//将字符串内的小写字母均变成大写，其中的大写字母不受影响
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // The high digit shifted left by 4 is ORed with the low digit, so 'C' and '3' give
            // 0xC3.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    private byte charToByte(char c) {   //十六进制字符转换成0-15的数
        // Returns -1 for a character outside 0-9 and A-F; in the low position that turns the whole
        // byte into 0xFF.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Fills a 45-degree segment by adding the |x2 - x1| - 1 points strictly between the endpoints,
     * each one step along both axes. From (10,10) to (14,6) it adds (11,9), (12,8) and (13,7).
     * Identical endpoints match no branch and add nothing.
     */
    private void addXYAll1(int x1,int x2,int y1,int y2){
        if(x1>x2&&y1>y2){//斜角1
            for(int a=1;a<x1-x2;a++){
                mListX2.add(x1-a);
                mListY2.add(y1-a);

            }
        }else if(x1>x2&&y1<y2){//斜角2
            for(int a=1;a<x1-x2;a++){
                mListX2.add(x1-a);
                mListY2.add(y1+a);
            }
        }else if(x1<x2&&y1<y2){//斜角3
            for(int a=1;a<x2-x1;a++){
                mListX2.add(x1+a);
                mListY2.add(y1+a);
            }
        }else if(x1<x2&&y1>y2){//斜角4
            for(int a=1;a<x2-x1;a++){
                mListX2.add(x1+a);
                mListY2.add(y1-a);
            }
        }
    }

    /**
     * Fills a segment that is not at 45 degrees; x and y are the absolute differences. The longer
     * axis advances one step per point, and the shorter axis gets the offset (a + 1) * y / x,
     * rounded down and clamped strictly between the endpoints. From (0,0) to (5,2) the offsets for
     * a = 1..4 are 0, 1, 1, 2, giving (1,1), (2,1), (3,1), (4,1) after clamping. It adds one point
     * fewer than the longer difference.
     */
    private void addXYAll2(int x1,int x2,int y1,int y2,int x,int y){
        if(x>y){//斜角
            for(int a=1;a<x;a++){
                int x4;
                if(x1>x2){
                    x4 = x1-a;
                }else {
                    x4 = x1+a;
                }
                int y4 = (a+1)*y/x;

                int y5;
                if(y1>y2){
                    y5 = y1-y4;
                    // Clamping keeps every filled y strictly between y1 and y2. An offset of 0 is
                    // lifted one step off y1, and the last offset is capped one step short of y2.
                    if(y5>=y1){
                        y5 = y1-1;
                    }else if(y5<=y2){
                        y5 = y2+1;
                    }
                }else{
                    y5 = y1+y4;
                    if(y5>=y2){
                        y5 = y2-1;
                    }else if(y5<=y1){
                        y5 = y1+1;
                    }
                }

                mListX2.add(x4);
                mListY2.add(y5);
            }
        }else if(x<y){
            // Mirror of the branch above, with y as the longer axis.
            for(int a=1;a<y;a++){
                int y4;
                if(y1>y2){
                    y4 = y1-a;
                }else {
                    y4 = y1+a;
                }
                int x4 = (a+1)*x/y;

                int x5;
                if(x1>x2){
                    x5 = x1-x4;
                    if(x5>=x1){
                        x5 = x1-1;
                    }else if(x5<=x2){
                        x5 = x2+1;
                    }
                }else{
                    x5 = x1+x4;
                    if(x5>=x2){
                        x5 = x2-1;
                    }else if(x5<=x1){
                        x5 = x1+1;
                    }
                }

                mListX2.add(x5);
                mListY2.add(y4);
            }
        }
    }
    //补全轨迹点之间的坐标，保存到mListX2/mListY2
    private void getNewListXY(){
        // Appends to mListX2/mListY2 rather than replacing them, so the lists must be cleared at
        // the start of each stroke, as what 2 with arg1 1 does.
        int num = mListX1.size();

        //移动点太少时直接退出
        if(num<=3){
            return;
        }
        for(int i=0;i<num;i++){
            // Each raw point is added before the points that fill the gap to the next one, which
            // keeps the path in drawing order.
            mListX2.add(mListX1.get(i));
            mListY2.add(mListY1.get(i)); //先把当前点加进去
            if(i<num-1)
            {
                int x1,x2,y1,y2;
                int x,y;
                x1=mListX1.get(i);
                y1=mListY1.get(i);
                x2=mListX1.get(i+1);
                y2=mListY1.get(i+1);

                // Absolute differences decide how the gap is filled; equal differences mean an
                // exact diagonal.
                x = getXYPoor(x1,x2);
                y = getXYPoor(y1,y2);

                if(x==y){//斜着过
                    addXYAll1(x1,x2,y1,y2);
                }else{//一点一点的加入
                    addXYAll2(x1,x2,y1,y2,x,y);
                }
            }else{
                break;
            }
        }
    }

    /**
     * Positions the marker by its top-left margins, 25 px left of and 30 px above the path point.
     * The view's layout params must be RelativeLayout.LayoutParams, or the cast throws.
     */
    private void setLayout(View view, int left, int top) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // 左上右下
        lp.setMargins(left - 25, top - 30, 0, 0);
        view.setLayoutParams(lp);
    }

    /**
     * Makes a direction decision every 20 path points. At i = 0 it sets mNextPosition to 20 and,
     * if the path has at least 21 points, derives a heading from points 0 and 20. At i = 20 it
     * compares 0→20 with 20→40, at 40 it compares 20→40 with 40→60, and so on. A checkpoint whose
     * look-ahead point lies past the end returns early; mNextPosition has then already moved
     * beyond the path, so no later checkpoint is reached for that stroke.
     */
    private void getDirection(int i){//每次i进1进来这里
        int length  = mListX2.size();

        if(i == 0){//开头一次
            mNextPosition = i+20;

            if(length < mNextPosition+1){
                return;
            }

            //直接两点大概定方向
            directionAndAngle(mListX2.get(i), mListY2.get(i), mListX2.get(mNextPosition), mListY2.get(mNextPosition));

            mSendData[5] = (byte) 0xB4;
        }else if(i == mNextPosition){//中间


            mNextPosition = i + 20;
            if (length < mNextPosition+1) {
                return;
            }

            int i2 = i - 20;

            int x1 = mListX2.get(i2);
            int y1 = mListY2.get(i2);
            int x2 = mListX2.get(i);
            int y2 = mListY2.get(i);
            int x3 = mListX2.get(mNextPosition);
            int y3 = mListY2.get(mNextPosition);

            // The arguments are reordered so getWhereAreaToArea receives the checkpoint first,
            // then the point 20 behind, then the point 20 ahead.
            if (mTurnNum == 0) { //不转向时
                //判断1、2、3、4区域
                getWhereAreaToArea(x2, x1, x3, y2, y1, y3);
            }else{
                // While a turn is being held, the command bits are left as they are.
                mTurnNum--;
            }

            // Sends the decision at once from the handler thread instead of waiting up to 200 ms
            // for the send loop; the monitor keeps this apart from that loop. The i = 0 branch
            // does not send here, so its decision goes out with the send loop.
            sendCmd();
        }

    }

    /**
     * Returns the angle of (nPoor1, nPoor2) in whole degrees, truncated toward zero. Callers pass
     * non-negative differences, so results fall in 0..90; for example, (2, 50) gives 87 and (30,
     * 30) gives 45.
     */
    private int getAngle(int nPoor1,int nPoor2){
        //Math.atan2(y,x)返回正切值为y/x的角度值，其中角度值的范围是大于-π并小于π
        return (int)(180*Math.atan2(nPoor2, nPoor1)/Math.PI);
    }

    /**
     * Sets the first heading of a stroke, from point 1 to point 2. Each quadrant measures the
     * angle from the horizontal, treats 80 degrees or more as straight (bit 0 only), and otherwise
     * sets bit 0 plus a turn bit. From (100,200) to (98,150), in area 1, the angle is 87 and the
     * car goes straight; to (130,170), in area 2, it is 45 and bit 3 is set. Points sharing an x
     * or a y match no branch and leave command_car6 unchanged.
     */
    private void directionAndAngle(int x1,int y1,int x2,int y2){//确定大致方向
        if(x2<x1&&y2<y1){//1区
            //以x2,y2为原点
            int x3 = x1 - x2;
            int y3 = y1 - y2;

            int angle = getAngle(x3, y3); //通过x、y计算角度
            // turnAngle is only logged.
            int turnAngle = 90 - angle;

            if(angle>=80){//大约正向
                command_car6 = setBitValue(command_car6,0,(byte)1);
                command_car6 = setBitValue(command_car6,1,(byte)0);
                command_car6 = setBitValue(command_car6,2,(byte)0);
                command_car6 = setBitValue(command_car6,3,(byte)0);
                Log.e("zhang", "在1区 角度在大于80 前进 角度+"+angle);

            }else{//向左转
                command_car6 = setBitValue(command_car6,0,(byte)1);
                command_car6 = setBitValue(command_car6,1,(byte)0);
                command_car6 = setBitValue(command_car6,2,(byte)1);
                command_car6 = setBitValue(command_car6,3,(byte)0);
                Log.e("zhang", "在1区 向左 角度+"+turnAngle);
            }
        }else if(x2>x1&&y2<y1){//2区
            //以x2,y2为原点
            int x3 = x2 - x1;
            int y3 = y1 - y2;

            int angle = getAngle(x3, y3); //通过x、y计算角度
            int turnAngle = 90 - angle;
            if(angle>=80){//大约正向
                command_car6 = setBitValue(command_car6,0,(byte)1);
                command_car6 = setBitValue(command_car6,1,(byte)0);
                command_car6 = setBitValue(command_car6,2,(byte)0);
                command_car6 = setBitValue(command_car6,3,(byte)0);
                Log.e("zhang", "在2区 角度在大于80 前进 角度+"+angle);
            }else{//向右转
                command_car6 = setBitValue(command_car6,0,(byte)1);
                command_car6 = setBitValue(command_car6,1,(byte)0);
                command_car6 = setBitValue(command_car6,2,(byte)0);
                command_car6 = setBitValue(command_car6,3,(byte)1);
                Log.e("zhang", "在2区  向右 角度+"+turnAngle);
            }
        }else if(x2>x1&&y2>y1){//3区
            //以x2,y2为原点
            int x3 = x2 - x1;
            int y3 = y2 - y1;

            int angle = getAngle(x3, y3); //通过x、y计算角度
            int turnAngle = 90 - angle;
            if(angle>=80){//大约正向
                command_car6 = setBitValue(command_car6,0,(byte)1);
                command_car6 = setBitValue(command_car6,1,(byte)0);
                command_car6 = setBitValue(command_car6,2,(byte)0);
                command_car6 = setBitValue(command_car6,3,(byte)0);
                Log.e("zhang", "在3区 角度在大于80 前进 角度+"+angle);
            }else{//向左转
                command_car6 = setBitValue(command_car6,0,(byte)1);
                command_car6 = setBitValue(command_car6,1,(byte)0);
                command_car6 = setBitValue(command_car6,2,(byte)1);
                command_car6 = setBitValue(command_car6,3,(byte)0);
                Log.e("zhang", "在3区  向左 角度+"+turnAngle);
            }
        }else if(x2<x1&&y2>y1){//4区
            //以x2,y2为原点
            int x3 = x1 - x2;
            int y3 = y2 - y1;

            int angle = getAngle(x3, y3); //通过x、y计算角度
            int turnAngle = 90 - angle;
            if(angle>=80){//大约正向
                command_car6 = setBitValue(command_car6,0,(byte)1);
                command_car6 = setBitValue(command_car6,1,(byte)0);
                command_car6 = setBitValue(command_car6,2,(byte)0);
                command_car6 = setBitValue(command_car6,3,(byte)0);
                Log.e("zhang", "在4区 角度在大于80 前进 角度+"+angle);
            }else{//向右转
                command_car6 = setBitValue(command_car6,0,(byte)1);
                command_car6 = setBitValue(command_car6,1,(byte)0);
                command_car6 = setBitValue(command_car6,2,(byte)0);
                command_car6 = setBitValue(command_car6,3,(byte)1);
                Log.e("zhang", "在4区  向左 角度+"+turnAngle);
            }
        }


    }


    /**
     * x1, y1 is the checkpoint, x2, y2 the point behind it, and x3, y3 the point ahead. The area
     * of each neighbour relative to the checkpoint (see getWhereArea) selects a branch, which
     * combines the two angles from the horizontal into a turn angle. Above 10 degrees the branch
     * sets bit 0 plus a turn bit and calls setAngel; otherwise it sets bit 0 alone. If the point
     * behind is in area 0, no branch matches and command_car6 is unchanged.
     */
    private void getWhereAreaToArea(int x1,int x2,int x3,int y1,int y2,int y3){
        int where1,where2;
        int angle1,angle2;
        where1 = getWhereArea(x1,x2,y1,y2);
        where2 = getWhereArea(x1,x3,y1,y3);

        // where1 is tested only here; the branches for areas 2 to 4 repeat getWhereArea's
        // conditions directly.
        if(where1 == 1){//从1区开始
            // angle1 measures the point behind from the horizontal through the checkpoint. When
            // the point ahead is also in area 1, the path doubles back.
            angle1 = getAngle(x1-x2, y1-y2);
            if(where2 == 1){//到1区
                angle2 = getAngle(x1-x3, y1-y3);
                if(angle2>=angle1){//向左转
                    int angle = 180 - (angle2-angle1);
                    // Turns of 10 degrees or less are sent as straight and leave mTurnNum
                    // unchanged.
                    if(angle>10){//大于10度才转发
                        setAngel(angle);
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)1);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }else{//小于10度不转发
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }
                    Log.e("zhang", "从1to1，向左转角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);

                }else{//向右转
                    int angle = 180 - (angle1-angle2);
                    if(angle>10){//大于10度才转发
                        setAngel(angle);
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)1);
                    }else{
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }
                    Log.e("zhang", "从1to1，向右转角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);
                }
            }else if(where2 == 2){//到2区
                // The point behind is up-left and the point ahead up-right, so the turn angle is
                // the sum of the two angles from the horizontal, for example 30 + 20 = 50.
                angle2 = getAngle(x3-x1, y1-y3);
                int angle = angle1 + angle2;
                if(angle>10){//大于10度才转发
                    setAngel(angle);
                    command_car6 = setBitValue(command_car6,0,(byte)1);
                    command_car6 = setBitValue(command_car6,1,(byte)0);
                    command_car6 = setBitValue(command_car6,2,(byte)1);
                    command_car6 = setBitValue(command_car6,3,(byte)0);
                }else{
                    command_car6 = setBitValue(command_car6,0,(byte)1);
                    command_car6 = setBitValue(command_car6,1,(byte)0);
                    command_car6 = setBitValue(command_car6,2,(byte)0);
                    command_car6 = setBitValue(command_car6,3,(byte)0);
                }
                Log.e("zhang", "从1to2，向左转角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);

            }else if(where2 == 3){//到3区
                angle2 = getAngle(x3-x1, y3-y1);

                if(angle2>=angle1){//向右转
                    // 90 - (90 - angle2) - angle1 equals angle2 - angle1, for example 70 - 50 =
                    // 20.
                    int angle = 90 - (90-angle2) - angle1;
                    if(angle>10){//大于10度才转发
                        setAngel(angle);
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)1);
                    }else{//小于10度不转发
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }
                    Log.e("zhang", "从1to3，向右转角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);
                }else{//向左转
                    int angle = angle1 - angle2;
                    if(angle>10){//大于10度才转发
                        setAngel(angle);
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)1);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }else{
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }
                    Log.e("zhang", "从1to3，向左转角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);
                }

            }else if(where2 == 4){//到4区
                angle2 = getAngle(x1-x3, y3-y1);

                // Sum of the two angles' complements: with angle1 40 and angle2 30, this gives 50
                // + 60 = 110.
                int angle = 90 - angle1+ 90 - angle2;
                if(angle>10){//大于10度才转发
                    setAngel(angle);
                    command_car6 = setBitValue(command_car6,0,(byte)1);
                    command_car6 = setBitValue(command_car6,1,(byte)0);
                    command_car6 = setBitValue(command_car6,2,(byte)0);
                    command_car6 = setBitValue(command_car6,3,(byte)1);
                }else{
                    command_car6 = setBitValue(command_car6,0,(byte)1);
                    command_car6 = setBitValue(command_car6,1,(byte)0);
                    command_car6 = setBitValue(command_car6,2,(byte)0);
                    command_car6 = setBitValue(command_car6,3,(byte)0);
                }
                Log.e("zhang", "从1to4，向右转角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);

            }else{//直线，但不清空
                command_car6 = setBitValue(command_car6,0,(byte)1);
                command_car6 = setBitValue(command_car6,1,(byte)0);
                command_car6 = setBitValue(command_car6,2,(byte)0);
                command_car6 = setBitValue(command_car6,3,(byte)0);
                Log.e("zhang", "从1to 直线");
            }
        }else if(x2>x1&&y2<y1){//从2区开始
            // In this branch the point behind has larger x and smaller y; angle1 is measured as in
            // the area-1 branch.
            angle1 = getAngle(x2-x1, y1-y2);
            if(where2 == 1){//到1区
                angle2 = getAngle(x1-x3, y1-y3);

                int angle = angle1 + angle2;

                if(angle>10){//大于10度才转发
                    setAngel(angle);
                    command_car6 = setBitValue(command_car6,0,(byte)1);
                    command_car6 = setBitValue(command_car6,1,(byte)0);
                    command_car6 = setBitValue(command_car6,2,(byte)0);
                    command_car6 = setBitValue(command_car6,3,(byte)1);
                }else{
                    command_car6 = setBitValue(command_car6,0,(byte)1);
                    command_car6 = setBitValue(command_car6,1,(byte)0);
                    command_car6 = setBitValue(command_car6,2,(byte)0);
                    command_car6 = setBitValue(command_car6,3,(byte)0);
                }
                Log.e("zhang", "从2to1，向右角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);
            }else if(where2 == 2){//到2区
                angle2 = getAngle(x3-x1, y1-y3);
                // With both neighbours in area 2 the path folds back, so the turn is 180 minus the
                // difference of the angles, for example 180 - (50 - 30) = 160.
                if(angle2<=angle1){//说明向左转
                    int angle = 180 - (angle1-angle2);
                    if(angle>10){//大于10度才转发
                        setAngel(angle);
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)1);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }else{
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }
                    Log.e("zhang", "从2to2，向左角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);
                }else{//说明向右转
                    int angle = 180 - (angle2-angle1);
                    if(angle>10){//大于10度才转发
                        setAngel(angle);
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)1);
                    }else{
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }
                    Log.e("zhang", "从2to2，向右角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);
                }
            }else if(where2 == 3){//到3区
                angle2 = getAngle(x3-x1, y3-y1);

                // 180 minus both angles, for example 180 - (60 + 70) = 50.
                int angle = 180 - (angle1 + angle2);
                if(angle>10){//大于10度才转发
                    setAngel(angle);
                    command_car6 = setBitValue(command_car6,0,(byte)1);
                    command_car6 = setBitValue(command_car6,1,(byte)0);
                    command_car6 = setBitValue(command_car6,2,(byte)1);
                    command_car6 = setBitValue(command_car6,3,(byte)0);
                }else{
                    command_car6 = setBitValue(command_car6,0,(byte)1);
                    command_car6 = setBitValue(command_car6,1,(byte)0);
                    command_car6 = setBitValue(command_car6,2,(byte)0);
                    command_car6 = setBitValue(command_car6,3,(byte)0);
                }
                Log.e("zhang", "从2to3，向左角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);
            }else if(where2 == 4){//到4区
                angle2 = getAngle(x1-x3, y3-y1);
                if(angle2>=angle1){//向左转
                    // Reduces to angle2 - angle1.
                    int angle =  90 - (90 - angle2) - angle1;
                    if(angle>10){//大于10度才转发
                        setAngel(angle);
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)1);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }else{
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }
                    Log.e("zhang", "从2to4，向左角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);
                }else{//向右转
                    int angle =  90 - (90 - angle1) - angle2;
                    if(angle>10){//大于10度才转发
                        setAngel(angle);
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)1);
                    }else{
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }
                    Log.e("zhang", "从2to4，向右角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);
                }
            }else{//直线，但不清空
                command_car6 = setBitValue(command_car6,0,(byte)1);
                command_car6 = setBitValue(command_car6,1,(byte)0);
                command_car6 = setBitValue(command_car6,2,(byte)0);
                command_car6 = setBitValue(command_car6,3,(byte)0);
                Log.e("zhang", "从2to直线");
            }
        }else if(x2>x1&&y2>y1){//从3区开始
            // A straight path gives 0. With the checkpoint at (50,50), the point behind at (52,70)
            // in area 3 and the point ahead at (48,30) in area 1, both angles are 84. The 3-to-1
            // left branch yields 84 - 84 = 0, so only bit 0 is set.
            angle1 = getAngle(x2-x1, y2-y1);

            if(where2 == 1){//到1区
                angle2 = getAngle(x1-x3, y1-y3);

                if(angle2<=angle1){//说明向左转
                    int angle =  angle1 - angle2;
                    if(angle>10){//大于10度才转发
                        setAngel(angle);
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)1);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }else{
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }
                    Log.e("zhang", "从3to1，向左角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);

                }else{//向右转
                    // Reduces to angle2 - angle1.
                    int angle =  90 - ( 90 - angle2) - angle1;
                    if(angle>10){//大于10度才转发
                        setAngel(angle);
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)1);
                    }else{
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }
                    Log.e("zhang", "从3to1，向右角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);
                }
            }else if(where2 == 2){//到2区
                angle2 = getAngle(x3-x1, y1-y3);
                int angle =  180 - (angle1 + angle2);
                if(angle>10){//大于10度才转发
                    setAngel(angle);
                    command_car6 = setBitValue(command_car6,0,(byte)1);
                    command_car6 = setBitValue(command_car6,1,(byte)0);
                    command_car6 = setBitValue(command_car6,2,(byte)0);
                    command_car6 = setBitValue(command_car6,3,(byte)1);
                }else{
                    command_car6 = setBitValue(command_car6,0,(byte)1);
                    command_car6 = setBitValue(command_car6,1,(byte)0);
                    command_car6 = setBitValue(command_car6,2,(byte)0);
                    command_car6 = setBitValue(command_car6,3,(byte)0);
                }
                Log.e("zhang", "从3to2，向右角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);

            }else if(where2 == 3){//到3区
                angle2 = getAngle(x3-x1, y3-y1);
                // With both neighbours in area 3 the path folds back, so the turn is 180 minus the
                // difference of the angles.
                if(angle2>angle1){//向左转
                    int angle =  180 - (angle2-angle1);
                    if(angle>10){//大于10度才转发
                        setAngel(angle);
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)1);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }else{
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }
                    Log.e("zhang", "从3to3，向左角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);
                }else{//向右转
                    int angle =  180 - (angle1-angle2);

                    if(angle>10){//大于10度才转发
                        setAngel(angle);
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)1);
                    }else{
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }
                    Log.e("zhang", "从3to3，向右角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);
                }
            }else if(where2 == 4){//到4区
                angle2 = getAngle(x1-x3, y3-y1);
                int angle =  angle1 + angle2;
                if(angle>10){//大于10度才转发
                    setAngel(angle);
                    command_car6 = setBitValue(command_car6,0,(byte)1);
                    command_car6 = setBitValue(command_car6,1,(byte)0);
                    command_car6 = setBitValue(command_car6,2,(byte)1);
                    command_car6 = setBitValue(command_car6,3,(byte)0);
                }else{
                    command_car6 = setBitValue(command_car6,0,(byte)1);
                    command_car6 = setBitValue(command_car6,1,(byte)0);
                    command_car6 = setBitValue(command_car6,2,(byte)0);
                    command_car6 = setBitValue(command_car6,3,(byte)0);
                }
                Log.e("zhang", "从3to4，向左角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);

            }else{//直线，但不清空
                command_car6 = setBitValue(command_car6,0,(byte)1);
                command_car6 = setBitValue(command_car6,1,(byte)0);
                command_car6 = setBitValue(command_car6,2,(byte)0);
                command_car6 = setBitValue(command_car6,3,(byte)0);
                Log.e("zhang", "从3to直线");
            }
        }else if(x2<x1&&y2>y1){//从4区开始
            // In this branch the point behind has smaller x and larger y.
            angle1 = getAngle(x1-x2, y2-y1);
            if(where2 == 1){//到1区
                angle2 = getAngle(x1-x3,y1-y3);
                // 180 minus both angles, as in the 2-to-3 case.
                int angle =  180 - (angle1 + angle2);
                if(angle>10){//大于10度才转发
                    setAngel(angle);
                    command_car6 = setBitValue(command_car6,0,(byte)1);
                    command_car6 = setBitValue(command_car6,1,(byte)0);
                    command_car6 = setBitValue(command_car6,2,(byte)1);
                    command_car6 = setBitValue(command_car6,3,(byte)0);
                }else{
                    command_car6 = setBitValue(command_car6,0,(byte)1);
                    command_car6 = setBitValue(command_car6,1,(byte)0);
                    command_car6 = setBitValue(command_car6,2,(byte)0);
                    command_car6 = setBitValue(command_car6,3,(byte)0);
                }
                Log.e("zhang", "从4to1，向左角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);

            }else if(where2 == 2){//到2区
                angle2 = getAngle(x3-x1,y1-y3);
                if(angle2<=angle1){//向右转
                    int angle =  angle1 - angle2;
                    if(angle>10){//大于10度才转发
                        setAngel(angle);
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)1);
                    }else{
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }
                    Log.e("zhang", "从4to2，向右角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);
                }else{//向左转
                    int angle =  angle2 - angle1;
                    if(angle>10){//大于10度才转发
                        setAngel(angle);
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)1);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }else{
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }
                    Log.e("zhang", "从4to2，向左角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);
                }
            }else if(where2 == 3){//到3区
                angle2 = getAngle(x3-x1, y3-y1);
                int angle =  angle2 + angle1;
                if(angle>10){//大于10度才转发
                    setAngel(angle);
                    command_car6 = setBitValue(command_car6,0,(byte)1);
                    command_car6 = setBitValue(command_car6,1,(byte)0);
                    command_car6 = setBitValue(command_car6,2,(byte)0);
                    command_car6 = setBitValue(command_car6,3,(byte)1);
                }else{
                    command_car6 = setBitValue(command_car6,0,(byte)1);
                    command_car6 = setBitValue(command_car6,1,(byte)0);
                    command_car6 = setBitValue(command_car6,2,(byte)0);
                    command_car6 = setBitValue(command_car6,3,(byte)0);
                }
                Log.e("zhang", "从4to3，向右角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);
            }else if(where2 == 4){//到4区
                angle2 = getAngle(x1-x3, y3-y1);
                if(angle2<=angle1){//向左转
                    // Equals 180 - angle1 + angle2; for example, angle1 60 and angle2 40 give 160.
                    int angle =  90-angle1+ 90+angle2;
                    if(angle>10){//大于10度才转发
                        setAngel(angle);
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)1);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }else{
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }
                    Log.e("zhang", "从4to4，向左角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);
                }else{//向右转
                    // Equals 180 + angle1 - angle2; for example, angle1 40 and angle2 60 give 160.
                    int angle =  (90-angle2)+ 90+angle1;
                    if(angle>10){//大于10度才转发
                        setAngel(angle);
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)1);
                    }else{
                        command_car6 = setBitValue(command_car6,0,(byte)1);
                        command_car6 = setBitValue(command_car6,1,(byte)0);
                        command_car6 = setBitValue(command_car6,2,(byte)0);
                        command_car6 = setBitValue(command_car6,3,(byte)0);
                    }
                    Log.e("zhang", "从4to4，向右角度="+angle+"+夹角iAngel1="+angle1 +"+夹角iAngel2="+angle2);
                }
            }else{//直线，但不清空
                command_car6 = setBitValue(command_car6,0,(byte)1);
                command_car6 = setBitValue(command_car6,1,(byte)0);
                command_car6 = setBitValue(command_car6,2,(byte)0);
                command_car6 = setBitValue(command_car6,3,(byte)0);
                Log.e("zhang", "从4to直线");
            }

        }
    }

    /**
     * 根据转向角度设置转向需要持续的发送次数
     */
    public void setAngel(int angle) {
        // Turns of 11–40 degrees hold the turn bits through the next 3 checkpoints, and wider
        // turns through 4. A turn of 10 or less leaves mTurnNum as it was.
        if (angle>10&&angle<=40) {
            mTurnNum = 3;
        }else if(angle>40){
            mTurnNum = 4;
        }
    }

    /**
     * Area of point 2 relative to point 1: 1 when it has smaller x and smaller y, 2 for larger x
     * and smaller y, 3 for larger x and larger y, 4 for smaller x and larger y, and 0 when it
     * shares an x or a y.
     */
    private int getWhereArea(int x1,int x2,int y1,int y2){
        if(x2<x1&&y2<y1){//1区
            return 1;
        }else if(x2>x1&&y2<y1){//2区
            return 2;
        }else if(x2>x1&&y2>y1){//3区
            return 3;
        }else if(x2<x1&&y2>y1){//4区
            return 4;
        }else{
            return 0;
        }
    }

    /**
     * Absolute difference: (7, 3) and (3, 7) both give 4, and equal inputs give 0.
     */
    private int getXYPoor(int x, int y ){
        if(y>x){
            return y-x;
        }else if(y<x){
            return x-y;
        }else{
            return 0;
        }
    }
    // 设置字节中某一位的值
    public byte setBitValue(byte b,int pos,byte value){
        // Sets bit pos when value is positive and clears it otherwise. setBitValue(0x00, 5, 1)
        // gives 0x20, and setBitValue(0x30, 4, 0) gives 0x20.
        byte de = 0x01; // 0000001
        de <<= pos;
        return (byte)(value > 0 ? b | de :b & (~de));
    }

    /**
     * The same instance is passed to every start and stop call, which stopAdvertising needs to
     * find the running advertisement. Failures are only logged, and the next sendCmd tries again.
     */
    private AdvertiseCallback callbacko = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Log.e("zhang","onStartSuccess  callbacko");
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Log.e("zhang","onStartFailure  callbacko");
            Log.e(TAG, "onStartFailure errorCode"+errorCode);

            // The error codes are the AdvertiseCallback constants. Each listed code gets a
            // readable log line, and any other code is logged only as the raw number above.
            if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE) {
                Log.e(TAG, "Failed to start advertising as the advertise data to be broadcasted is larger than 31 bytes.");
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                Log.e(TAG, "Failed to start advertising because no advertising instance is available.");
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                Log.e(TAG, "Failed to start advertising as the advertising is already started");
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR) {
                Log.e(TAG, "Operation failed due to an internal error");
            } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                Log.e(TAG, "This feature is not supported on this platform");
            }
        }
    };

}
