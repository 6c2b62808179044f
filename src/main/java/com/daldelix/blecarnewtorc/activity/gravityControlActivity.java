/*
 * Drives a Bluetooth LE car by broadcasting each control frame as a 128-bit service UUID in a
 * connectable LE advertisement. onCreate reads the target address and the phone IMEI, fills the
 * 16-byte frame command_car, prepares advertise settings and starts a background thread. Every 120
 * ms that thread calls sendCmd while holding the activity's monitor. The touch listeners on
 * buttonq and buttonh, the gravity listener (through moveTo2) and the speed button only edit
 * command_car6 or mStalls; sendCmd folds them into the frame, adds random and check bytes,
 * scrambles them with encrypt, and startSend restarts advertising with the result. The back button
 * and onDestroy clear bStopthread and stop advertising.
 */
package com.daldelix.blecarnewtorc.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.daldelix.blebbcar2.R;
import com.daldelix.blecarnewtorc.util.PhoneId;
import com.daldelix.blecarnewtorc.view.Car_Right;

import java.util.Timer;
import java.util.TimerTask;

public class gravityControlActivity extends BaseActivity implements View.OnClickListener{

	private Button buttonq,buttonh,buttonSpeed;
	private Car_Right fxp4 ;
	
	private TimerTask mTask;
	private Timer mTimer = new Timer();
    /**
     * Frame layout as built here: bytes 0-3 hold the encrypted address words from initDevice, and
     * bytes 6, 7, 10 and 11 the encrypted control words. Bytes 8 and 9 hold the first two IMEI
     * digit pairs and byte 12 their XOR. Bytes 4, 5, 13, 14 and 15 are fresh random values on
     * every send.
     */
    private byte[] command_car=new byte[16];//16个字节发送指令
	/**
	 * Control bit field copied into byte 6 on each send: bit 0 from buttonq, bit 1 from buttonh,
	 * bits 2 and 3 set by moveTo2, and bits 4-5 the speed level from mStalls. UI and sensor
	 * callbacks write it while the send thread reads it.
	 */
	private  byte command_car6=0x00;
	private Thread thread;//定时刷新发送指令
	/**
	 * Keeps the send loop alive; once false, the thread ends after its current 120 ms sleep, and
	 * the second check inside the synchronized block skips a send that was already past the loop
	 * test.
	 */
	private boolean bStopthread = true;
	private boolean bStop = false;
	private boolean bStop2 = false;
	/**
	 * Speed level, cycled 1, 2, 3 by clickSpeed and turned into bits 4-5 of byte 6 by sendCmd.
	 */
	private int mStalls = 1;
	private int iStopNum = 1;

	private SensorManager sensorManager = null;
	private Sensor sensor = null;
	private  int izuo = 1;
	private int iStopNum2 = 1;
	private BluetoothLeAdvertiser mLeAdvertiser=null;
	private boolean bBtnQ=false;
	private boolean bBtnH=false;
	private float up_degree;
	private boolean bBtnZ = false;
	private boolean bBtnY = false;
	private boolean bSend = false;
	private boolean bSend2 = false;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	private String address;
	private String TAG = "tomas";
	Handler handler = new Handler()
	{
		// Stops advertising when a message with what == 1 reaches this handler.
		public void handleMessage(Message msg) {
			if(msg.what == 1)
			{

				stopSend();
			}

		}
	};

	
	/**
	 * Advertise callback passed to both startAdvertising and stopAdvertising; it only logs,
	 * turning each known failure code into a readable message.
	 */
	private   AdvertiseCallback callbacko = new AdvertiseCallback() {

		@Override
		public void onStartSuccess(AdvertiseSettings settingsInEffect) {
			super.onStartSuccess(settingsInEffect);
			Log.e("tomas", "onStartSuccess  callbacko");

		}

		@Override
		public void onStartFailure(int errorCode) {
			super.onStartFailure(errorCode);
			Log.e("tomas", "onStartFailure  callbacko");
			Log.e(TAG, "onStartFailure errorCode"+errorCode);
			if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE){
				Log.e(TAG, "Failed to start advertising as the advertise data to be broadcasted is larger than 31 bytes.");
			}
			else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS){
				Log.e(TAG, "Failed to start advertising because no advertising instance is available.");
			}
			else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED){
				Log.e(TAG, "Failed to start advertising as the advertising is already started");
			}
			else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR){
				Log.e(TAG, "Operation failed due to an internal error");
			}
			else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED){
				Log.e(TAG, "This feature is not supported on this platform");
			}
		}

	};
	/**
	 * Logs the same way as callbacko, under its own callback instance.
	 */
	private   AdvertiseCallback callbackt = new AdvertiseCallback() {

		@Override
		public void onStartSuccess(AdvertiseSettings settingsInEffect) {
			super.onStartSuccess(settingsInEffect);
			Log.e("tomas", "onStartSuccess  callbackt");

		}

		@Override
		public void onStartFailure(int errorCode) {
			super.onStartFailure(errorCode);
			Log.e("tomas", "onStartFailure  callbackt");
			Log.e(TAG, "onStartFailure errorCode"+errorCode);
			if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE){
				Log.e(TAG, "Failed to start advertising as the advertise data to be broadcasted is larger than 31 bytes.");
			}
			else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS){
				Log.e(TAG, "Failed to start advertising because no advertising instance is available.");
			}
			else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED){
				Log.e(TAG, "Failed to start advertising as the advertising is already started");
			}
			else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR){
				Log.e(TAG, "Operation failed due to an internal error");
			}
			else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED){
				Log.e(TAG, "This feature is not supported on this platform");
			}
		}

	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gravitycontrol);
		Intent mIntent = getIntent();
		Bundle b = mIntent.getExtras();
		// The address must be a string of hex digits, because getDevicePaw and initDevice parse it
		// as hex on every send.
		address = b.getString("address");
		 mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		 mBluetoothAdapter = mBluetoothManager.getAdapter();
		 TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		 String imei = PhoneId.read(telephonyManager);
		 // The IMEI must have at least four characters, and its first two pairs must be decimal
		 // digits, or substring or parseInt throws; each pair gives 0..99.
		 String imei1 = imei.substring(0,2);
		 String imei2 = imei.substring(2,4);
		int iimei1 = Integer.parseInt(imei1);
		int iimei2 = Integer.parseInt(imei2);

        // initData must run before bytes 8, 9 and 12 are written, because it zeroes bytes 4 to 15.
        register();
		initView();
		initData();
		// 用 IMEI 前四位标识手机
		command_car[8] = (byte) iimei1;
		command_car[9] = (byte) iimei2;
		// Byte 12 is the XOR of the two pairs; for pairs 35 and 12 it is 35 ^ 12 = 47. sendCmd
		// never rewrites bytes 8, 9 or 12.
		command_car[12] = (byte) (iimei1 ^ iimei2);
		// In this class mLeAdvertiser is assigned only in checkPhoneCanSend, which runs here only
		// after checkBleIsOpen succeeds, so a non-null advertiser in startSend means
		// settingsBuilder was built. With Bluetooth off, neither is set and every startSend
		// returns false while the thread keeps looping.
		if(checkBleIsOpen() && checkPhoneCanSend()) {
			settingsBuilder = new AdvertiseSettings.Builder();
			settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
			settingsBuilder.setConnectable(true);
			// A timeout of 0 keeps the advertisement running until stopAdvertising is called.
			settingsBuilder.setTimeout(0);
			settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
		}
		// Starts the send loop even when the checks above failed.
		startSendBLE();
	}
	/***
	 *
	 * @param i
	 * 设置随机数每8bit, 设备Id校验密码
	 *
	 */
	private char getDevicePaw(int i){
		// Builds the 16-bit key for encrypt: the high byte is the random i, and the low byte is
		// sufData[2] | (sufData[0] ^ sufData[1]), because ^ binds tighter than |. The address
		// needs at least two bytes of hex so that sufData[2] exists.
		byte[] sufData = hexStringToBytes(address+"20");
		byte data1 = (byte) (sufData[2] | sufData[0]^sufData[1]);
		String addStr1 = Integer.toHexString(data1&0xFF);
		if(addStr1.length()==1)
			addStr1 = "0"+addStr1;
		String addStr2 = Integer.toHexString(i&0xFF);
		if(addStr2.length()==1)
			addStr2 = "0"+addStr2;
		// Both parts are padded to two digits so that i stays in the high byte: i = 0x05 with low
		// byte 0x3c gives "053c" = 0x053C, not "53c".
		char data = (char)Integer.parseInt((addStr2+addStr1), 16);
		return data;
	}
	/***
	 *
	 *
	 * @param i 设备Id映射 随机数
	 *
	 */
	private void initDevice(int i){
		// Encrypts the address followed by the two-digit hex of i. The first four hex characters
		// form word 0 and all remaining characters form word 1, both encrypted with the fixed key
		// word 0x89bc. The two results become bytes 0-3 of the frame, replacing the 0xb5 fill from
		// initData. The cast keeps only the low 16 bits of word 1 when more than four characters
		// remain.
		String hex = Integer.toHexString(i&0xFF);
		if(hex.length()==1)
			hex = "0"+hex;
		String str = address + hex;
		char data0 = (char)Integer.parseInt(str.substring(0, 4), 16);
		char data1 = (char)Integer.parseInt(str.substring(4, str.length()), 16);
		char[] data =  new char[2];
		data[0] = data0;
		data[1] = data1;
		char[] result = encrypt(data,(char) 0x89bc);
		String add0 = Long.toHexString(result[0]);
		String add1 = Long.toHexString(result[1]);
		// Each result is zero-padded to four hex digits so the eight-character string always gives
		// exactly four bytes; for example, 0x3a becomes "003a".
		if(add0.length() == 1)
			add0 = "000"+add0;
		else if(add0.length() == 2)
			add0 = "00"+add0;
		else if(add0.length() == 3)
			add0="0"+add0;

		if(add1.length() == 1)
			add1 = "000"+add1;
		else if(add1.length() == 2)
			add1 = "00"+add1;
		else if(add1.length() == 3)
			add1="0"+add1;
		byte[] byteArray = hexStringToBytes(add0+add1);
		command_car[0] = byteArray[0];
		command_car[1] = byteArray[1];
		command_car[2] = byteArray[2];
		command_car[3] = byteArray[3];
	}

	private void initView() {
		fxp4=findViewById(R.id.fxp4);
		Button button1=findViewById(R.id.buttonback);
		buttonq = findViewById(R.id.buttonq);
		buttonh = findViewById(R.id.buttonh);
		buttonSpeed = findViewById(R.id.buttonSpeed);

		button1.setOnClickListener(this);
		buttonSpeed.setOnClickListener(this);
		// buttonq and buttonh get only press and release handlers, not click listeners.
		clickTouchListener();
		
	}
	/**
	 * 开启独立线程刷新蓝牙
	 */
	private void startSendBLE()
	{
		// At most one sender thread exists per activity instance.
		if(thread != null)
			return;
		thread = new Thread()
		{
			@Override
			public void run()
			{
				while (bStopthread)
				{
					try {
						// The 120 ms sleep gives roughly eight new advertisements per second.
						sleep(120);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
					// Holding the activity monitor makes sendCmd exclusive with the synchronized
					// stopSend, so a stop cannot land in the middle of building and sending a
					// frame.
					synchronized (gravityControlActivity.this) {
						if (bStopthread) {
							sendCmd();
						}
					}
				}
			}
		};
		thread.start();

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonback:
			// The flag is cleared first, so once stopSend gets the monitor the loop will not start
			// another advertisement.
			bStopthread= false;
			stopSend();
			finish();
			break;
		case R.id.buttonSpeed:
			clickSpeed();
			break;
		default:
			break;
		}
	}
	public void clickTouchListener() {
		
	  //按下和抬起的触摸事件
		buttonq.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A forward press is ignored while backward is held, and buttonh ignores presses
				// while bBtnQ is set, so these handlers never have bits 0 and 1 set together.
				// Returning false leaves the event to the button's normal handling.
				if(bBtnH)
				{

					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					command_car6 = setBitValue(command_car6, 0, (byte) 1);
					Log.e("tomas", "按下前进按钮");
                    bSend2 = true;
					bBtnQ = true;
					


				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// 现在为恢复状态
					command_car6 = setBitValue(command_car6, 0, (byte) 0);
                    bSend2 = true;
					bBtnQ = false;
					Log.e("tomas", "松开前进按钮");
					
				}
				return false;

			}
		});
		  //按下和抬起的触摸事件
		buttonh.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(bBtnQ)
				{

					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					command_car6 = setBitValue(command_car6, 1, (byte) 1);
                    bSend2 = true;
					bBtnH = true;
					Log.e("tomas", "按下后退按钮");


				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// 现在为恢复状态
					command_car6 = setBitValue(command_car6, 1, (byte) 0);
                    bSend2 = true;
					bBtnH = false;
					Log.e("tomas", "松开后退按钮");

				}
				return false;

			}
		});
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Stops the loop, recentres fxp4 and drops the sensor listener, stops advertising, and
        // then cancels the timer.
        bStopthread = false;
		unregister();
		stopSend();
		stopTimer();
	}
	
	public void clickSpeed() {
		// Cycles 1 to 2 to 3 and back to 1; from 3 it becomes 4 and wraps to 1. The next sendCmd
		// tick picks up the new level.
		mStalls++;
		if (mStalls>3) {
			mStalls = 1;
		}
		if (mStalls==1) {
			buttonSpeed.setBackgroundResource(R.drawable.stalls100);
		}else if(mStalls==2){
			buttonSpeed.setBackgroundResource(R.drawable.stalls60);
		}else if (mStalls==3) {
			buttonSpeed.setBackgroundResource(R.drawable.stalls30);
		}
	}
	
	private void initData() {
		// Bytes 0-3 hold 0xb5 only until the first sendCmd, where initDevice overwrites them.
		command_car[0] = (byte) 0xb5;
		command_car[1] = (byte) 0xb5;
		command_car[2] = (byte) 0xb5;
		command_car[3] = (byte) 0xb5;
		command_car[4] = 0x00;
		command_car[5] = 0x00;
		command_car[6] = 0x00;
		command_car[7] = 0x00;
		command_car[8] = 0x00;
		command_car[9] = 0x00;
		command_car[10] = 0x00;
		command_car[11] = 0x00;
		command_car[12] = 0x00;
		command_car[13] = 0x00;
		command_car[14] = 0x00;
		command_car[15] = 0x00;
	}
	/**
	 * 发送指令
	 */
	private void sendCmd() {
		//根据档位来确定速度
		if (mStalls ==1) {
			// Level 1 clears bits 4 and 5, level 2 sets only bit 5, and level 3 sets both; for
			// example, level 2 on a control byte of 0x01 gives 0x21.
			command_car6 = setBitValue(command_car6, 4, (byte) 0);
			command_car6 = setBitValue(command_car6, 5, (byte) 0);

		}else if (mStalls==2) {
			command_car6 = setBitValue(command_car6, 4, (byte) 0);
			command_car6 = setBitValue(command_car6, 5, (byte) 1);
		}else if(mStalls==3){
			command_car6 = setBitValue(command_car6, 4, (byte) 1);
			command_car6 = setBitValue(command_car6, 5, (byte) 1);
		}

		command_car[6] = command_car6;
		// Math.random()*250+1 lies in [1, 251), and the cast drops the fraction, so each random
		// byte holds 1..250. Values above 127 are stored as negative bytes with the same bit
		// pattern.
		command_car[7] = (byte) (Math.random() * 250 + 1);
		command_car[10] = (byte) (Math.random() * 250 + 1);
		// Byte 11 is the XOR check of bytes 6, 7 and 10, taken before encryption; for example,
		// 0x21 ^ 0x10 ^ 0x20 = 0x11.
		command_car[11] = (byte) (command_car[6]^command_car[7]^command_car[10]);
		// The same i feeds both the key word from getDevicePaw and the address words from
		// initDevice in this frame.
		int i = (int) (Math.random() * 250 + 1);
		char deviceId = getDevicePaw(i);
		initDevice(i);
		command_car[4] = (byte) (Math.random() * 250 + 1);
		command_car[5] = (byte) (Math.random() * 250 + 1);
		command_car[13] = (byte) (Math.random() * 250 + 1);
		command_car[14] = (byte) (Math.random() * 250 + 1);
		command_car[15] = (byte) (Math.random() * 250 + 1);

		char[] data =  new char[2];
		// Bytes 6 and 7 are joined into one 16-bit word and bytes 10 and 11 into another, each as
		// two-digit hex; for example, 0x21 and 0x05 give "2105" = 0x2105.
		String data6 = Integer.toHexString(command_car[6]&0xFF);
		if(data6.length()==1)
			data6 = "0"+data6;
		String data7 = Integer.toHexString(command_car[7]&0xFF);
		if(data7.length()==1)
			data7 = "0"+data7;
		String data10 = Integer.toHexString(command_car[10]&0xFF);
		if(data10.length()==1)
			data10 = "0"+data10;
		String data11 = Integer.toHexString(command_car[11]&0xFF);
		if(data11.length()==1)
			data11 = "0"+data11;
		String data1 = data6 + data7;
		String data2 = data10 + data11;
		char data0 = (char)Integer.parseInt(data1, 16);
		char data11_ = (char)Integer.parseInt(data2, 16);
		data[0] = data0;
		data[1] = data11_;
		//密码加密
		char[] result = encrypt(data,deviceId);
		// The same four-digit padding as in initDevice, so that add0 + add1 has exactly eight
		// digits.
		String add0 = Long.toHexString(result[0]);
		String add1 = Long.toHexString(result[1]);
		if(add0.length() == 1)
			add0 = "000"+add0;
		else if(add0.length() == 2)
			add0 = "00"+add0;
		else if(add0.length() == 3)
			add0="0"+add0;

		if(add1.length() == 1)
			add1 = "000"+add1;
		else if(add1.length() == 2)
			add1 = "00"+add1;
		else if(add1.length() == 3)
			add1="0"+add1;
		byte[] byteArray = hexStringToBytes(add0+add1);
		// With both words padded, the array has four bytes, and the encrypted words replace the
		// plain control bytes 6, 7, 10 and 11.
		if(byteArray.length ==4) {
			command_car[6] = byteArray[0];
			command_car[7] = byteArray[1];
			command_car[10] = byteArray[2];
			command_car[11] = byteArray[3];
		}
		// At this point bytes 8, 9 and 12 still hold the IMEI values written in onCreate.
		startSend(command_car);




	}
	/**
	 * Parses pairs of hex digits into bytes. The input is upper-cased first so that lower-case
	 * digits work, an odd trailing character is dropped, and null or empty input returns null.
	 */
	public byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}
	private byte charToByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}
	private void startTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		}
	}
	/**
	 * Both fields are cancelled and nulled, so a second call does nothing.
	 */
	private void stopTimer(){
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTask != null) {
			mTask.cancel();
			mTask = null;
		}
	}

	/**
	 * Synchronized on the activity, so it waits for any sendCmd running on the send thread. It
	 * returns at once when no advertiser was obtained.
	 */
	public synchronized void stopSend() {
		if (mLeAdvertiser == null) {
			return;
		}
		mLeAdvertiser.stopAdvertising(callbacko);
	}

	public boolean checkBleIsOpen()
	{
		if (!mBluetoothAdapter.isEnabled()) {
			return false;
		}
		else
		return true;
	}
	public  boolean checkPhoneCanSend()
	{
		// getBluetoothLeAdvertiser gives null when the device offers no advertiser, and the result
		// decides whether settingsBuilder is built in onCreate.
		mLeAdvertiser = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeAdvertiser();
		if (mLeAdvertiser == null) {
			return false;
		}
		else
		return true;
	}
	/**
	 * 开始发送指令，不发送调用stopSend()
	 */
    public boolean startSend(byte[] cmd) {

		// Rejects null or short input; only the first 16 bytes are used.
		if (cmd == null) {
			Log.e("tomas", "startSend  111");
			return false;
		}

		if (cmd.length < 16) {
			Log.e("tomas", "startSend  222");
			return false;
		}

		// 倒序后按 UUID 格式拼接
		byte[] data = new byte[16];

		// Reverses the byte order: cmd[15] becomes data[0] and cmd[0] becomes data[15].
		for (int i = 0, j = 15; i < 16; i++, j--) {
			data[j] = cmd[i];
		}
		// Formats the reversed bytes in UUID text form, 8-4-4-4-12 hex digits (groups of 4, 2, 2,
		// 2 and 6 bytes). Each byte is zero-padded to two digits so that ParcelUuid.fromString
		// gets all 32; for example, 0x0a contributes "0a".
		String data1 = "";
		String temp = Integer.toHexString(data[0] & 0xFF);
		if (temp.length() == 1)
			temp = "0" + temp;
		data1 += temp;
		temp = Integer.toHexString(data[1] & 0xFF);

		if (temp.length() == 1)
			temp = "0" + temp;
		data1 += temp;
		temp = Integer.toHexString(data[2] & 0xFF);
		if (temp.length() == 1)
			temp = "0" + temp;
		data1 += temp;
		temp = Integer.toHexString(data[3] & 0xFF);
		if (temp.length() == 1)
			temp = "0" + temp;
		data1 += temp;
		data1 += "-";
		temp = Integer.toHexString(data[4] & 0xFF);
		if (temp.length() == 1)
			temp = "0" + temp;
		data1 += temp;
		temp = Integer.toHexString(data[5] & 0xFF);
		if (temp.length() == 1)
			temp = "0" + temp;
		data1 += temp;
		data1 += "-";
		temp = Integer.toHexString(data[6] & 0xFF);
		if (temp.length() == 1)
			temp = "0" + temp;
		data1 += temp;
		temp = Integer.toHexString(data[7] & 0xFF);
		if (temp.length() == 1)
			temp = "0" + temp;
		data1 += temp;
		data1 += "-";
		temp = Integer.toHexString(data[8] & 0xFF);
		if (temp.length() == 1)
			temp = "0" + temp;
		data1 += temp;
		temp = Integer.toHexString(data[9] & 0xFF);
		if (temp.length() == 1)
			temp = "0" + temp;
		data1 += temp;
		data1 += "-";
		temp = Integer.toHexString(data[10] & 0xFF);
		if (temp.length() == 1)
			temp = "0" + temp;
		data1 += temp;
		temp = Integer.toHexString(data[11] & 0xFF);
		if (temp.length() == 1)
			temp = "0" + temp;
		data1 += temp;
		temp = Integer.toHexString(data[12] & 0xFF);
		if (temp.length() == 1)
			temp = "0" + temp;
		data1 += temp;
		temp = Integer.toHexString(data[13] & 0xFF);
		if (temp.length() == 1)
			temp = "0" + temp;
		data1 += temp;
		temp = Integer.toHexString(data[14] & 0xFF);
		if (temp.length() == 1)
			temp = "0" + temp;
		data1 += temp;
		temp = Integer.toHexString(data[15] & 0xFF);
		if (temp.length() == 1)
			temp = "0" + temp;
		data1 += temp;

		AdvertiseData.Builder mBuilder = new AdvertiseData.Builder();
		mBuilder.addServiceUuid(ParcelUuid.fromString(data1));

		if (mLeAdvertiser != null){
			// The previous advertisement on the same callback is stopped first, so restarting with
			// callbacko does not fail as already started.
			mLeAdvertiser.stopAdvertising(callbacko);
			mLeAdvertiser.startAdvertising(settingsBuilder.build(), mBuilder.build(), callbacko);
		}
		else
			return false;
		// True only means advertising was requested; the outcome arrives later in callbacko.
		return true;
	}

	// 该函数为加密数据函数。函数会根据 key[] 对数据 v[] 进行加密，并返回加密后的结果。
	// 待加密数据为 2 个 char，密钥为 4 个 char。
	public char[] encrypt(char[] v, char iTmp) {
		// 密钥
		char[] key = { (char) 0x2E56, (char) 0x9C13, (char) 0x25AD, iTmp },

		w = new char[2]; // the encrypted result 加密的结果
		// The cast keeps only the low 16 bits of delta, so all state is 16-bit and the loop runs
		// 32 rounds.
		char y = 0, z = 0, sum =  0, delta = (char) 0x9e3779b9, n = 32; // a key schedule
		// constant, a basic
		// cycle count
		y = v[0];
		z = v[1];

		while (n-- > 0) {
			sum += delta;
			// Java's + binds tighter than ^, so each update is ((z<<4)+key[0]) ^ (z+sum) ^
			// ((z>>5)+key[1]). The shifts work on int, and += narrows the result back to 16 bits.
			// A char is never negative, so >> acts as an unsigned shift. The z update uses key[2]
			// and key[3] and the y value just computed.
			y += (z << 4) + key[0] ^ z + sum ^ (z >> 5) + key[1];
			z += (y << 4) + key[2] ^ y + sum ^ (y >> 5) + key[3];
		}

		w[0] = y;
		w[1] = z;
		return w;
	}

	float lx = 0;
	float ly = 0;
	SensorEventListener listenerSensor = new SensorEventListener(){

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
		@Override
		public void onSensorChanged(SensorEvent event) {
			// x is values[0] times 30 and y is values[1] times 20, and a magnitude below 1 on both
			// counts as level. x only selects the branch, while y alone moves fxp4.x; when only x
			// is tilted, fxp4.x keeps its last value. For example, values[1] = 3 gives y = 60 and
			// fxp4.x = fxp4.width/2 + 60.
			float dSpeedRate = 30;
			float x = 0.0f;
			float y = 0.0f;
			x = event.values[0];
			x *= dSpeedRate;
			y = event.values[1];
			y *= 20;
			if((x > -1 && x <1) && (y >-1 && y < 1))
			{
				fxp4.x=fxp4.width/2;
			}
			else if((x < 1&&x >-1 )&&(y<=-1 || y>=1))
			{
				fxp4.x=fxp4.width/2;
				fxp4.x+=y;
			}
			else if((x>=1 || x<=-1) && (y>-1 && y< 1))
			{
				// 仅 x 方向倾斜时保持当前位置
			}
			else
			{
				fxp4.x=fxp4.width/2;
				fxp4.x+=y;
			}
			// moveTo2 then adjusts fxp4 and updates the steering bits from fxp4.x.
			moveTo2();
		}

	};
	/**
	 * Stays null when onCreate's Bluetooth checks fail.
	 */
	private AdvertiseSettings.Builder settingsBuilder;

	// 传感器获取
	public void register() {
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null on devices without a gravity sensor.
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		sensorManager.registerListener(listenerSensor, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void unregister() {
		// Recentres fxp4 and redraws it before removing the listener.
		fxp4.x=fxp4.width/2;
		fxp4.y=fxp4.height/2;
		fxp4.invalidate();
		sensorManager.unregisterListener(listenerSensor, sensor);
	}
	public void moveTo2() {
		// When fxp4.inCircle is false for the offset from the centre with radius width/2 -
		// width_ball, the point is moved onto that circle along the same direction. For example, a
		// point 100 left of centre on the middle line gives a = 0 and x1 = r, negated to -r, so
		// fxp4.x becomes width/2 - r.
		boolean one =fxp4.inCircle(fxp4.width/2-fxp4.x,fxp4.height/2-fxp4.y,fxp4.width/2-fxp4.width_ball)	;
		float x1;
		if(!one){
			//两点连线与圆构成一个直角三角形
			double k= (fxp4.y-fxp4.height/2)/(fxp4.x-fxp4.width/2);
			//连线与水平面夹角
			float a = (float) Math.atan(k);
			x1 = (float) ((fxp4.width/2-fxp4.width_ball)*Math.cos(a));
			float y1= (float) ((fxp4.height/2-fxp4.width_ball)*Math.sin(a));
			// Both alternatives reduce to fxp4.x < width/2; atan yields angles in (-π/2, π/2),
			// which cover only the right half, so left-side points need both offsets negated.
			if((fxp4.x<fxp4.width/2&&fxp4.y<=fxp4.height/2) || (fxp4.x<fxp4.width/2&&fxp4.y>=fxp4.height/2))
			{
				x1=-x1;
				y1=-y1;
			}
			x1=fxp4.width/2+x1;
			y1=fxp4.height/2+y1;
			fxp4.x=x1;
			fxp4.y=y1;
		}
		fxp4.postInvalidate();
		// Fixed thresholds on fxp4.x: above 390 sets bit 3 and clears bit 2, below 250 sets bit 2
		// and clears bit 3, and 250-324 or 324-390 clears both. For example, fxp4.x = 400 adds
		// 0x08 to byte 6 on the next send.
		if ((fxp4.x>390)) {
			command_car6 = setBitValue(command_car6, 3, (byte) 1);
			command_car6 = setBitValue(command_car6, 2, (byte) 0);
			bSend2 = true;
			bBtnY = true;
			Log.e("tomas", "按下右转按钮");
		}  else if ((fxp4.x>324 && fxp4.x<390)) {
			command_car6 = setBitValue(command_car6, 3, (byte) 0);
			command_car6 = setBitValue(command_car6, 2, (byte) 0);
			bSend2 = true;
			bBtnY = false;
			Log.e("tomas", "松开右转按钮");
		}  else if ((fxp4.x<250)) {
			command_car6 = setBitValue(command_car6, 2, (byte) 1);
			command_car6 = setBitValue(command_car6, 3, (byte) 0);
			bSend2 = true;
			bBtnZ = true;
			Log.e("tomas", "按下左转按钮");
		}  else if ((fxp4.x>250 && fxp4.x<324)) {
			command_car6 = setBitValue(command_car6, 2, (byte) 0);
			command_car6 = setBitValue(command_car6, 3, (byte) 0);
			bSend2 = true;
			bBtnZ = false;
			Log.e("tomas", "松开左转按钮");
		}

	}
	/**
	 * Returns src with bit pos set when value > 0 and cleared otherwise; for example, (0x00, 4, 1)
	 * gives 0x10 and (0x03, 0, 0) gives 0x02. pos is expected in 0..7, since the byte mask loses
	 * any higher bit.
	 */
	public byte setBitValue(byte src, int pos, byte value) {
		byte temp = 0x01;
		temp = (byte) (temp << pos);
		// 赋 1
		if (value > 0) {
			src = (byte) (src | temp);
			// 赋 0
		} else {
			temp = (byte) ~temp;
			src = (byte) (src & temp);
		}
		return src;
	}
}
