/*
 * Drives the joystick pad fxp4 from the gravity sensor: each reading moves the ball sideways by
 * the scaled Y axis, with a small dead zone, and moveTo2 pulls it back onto the pad's rim if it
 * strays past it. The speed button cycles mStalls through three stalls and swaps the button's
 * picture, and sendCmd turns the stall into a code in the 16-byte frame and writes that frame's
 * checksum. onCreate fetches the sensor before initView finds fxp4, and registers the listener
 * only after that, because the listener writes fxp4's fields. onDestroy recentres the pads and
 * unregisters.
 */
package com.daldelix.blecarnewtorc.activity;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.daldelix.blebbcar2.R;
import com.daldelix.blecarnewtorc.view.Car_Left;
import com.daldelix.blecarnewtorc.view.Car_Right;

import java.util.Timer;
import java.util.TimerTask;

public class StandardControlActivity extends Activity implements View.OnClickListener {
    private String TAG="NST";
    private String address;
    private Button buttonSpeed;
    private Thread thread;
    private Car_Right fxp4;
    private Car_Left fxp3;
    private int playType;
    private Timer mTimer = new Timer();
    private TimerTask mTask;
    /**
     * Outgoing command frame; sendCmd sums bytes 0 to 7 into byte 8.
     */
    private byte[] command_car = new byte[16];
    private boolean bStopthread = true;

    private boolean bStop = false;
    private boolean bStop2 = false;
    private boolean bRear = false;

    /**
     * Speed stall, always 1, 2 or 3: clickSpeed wraps it and sendCmd maps it to command byte 4.
     */
    private int mStalls = 1;
    private int iStopNum = 1;


    private SensorManager sensorManager = null;
    private Sensor sensor = null;


    private float up_degree;

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
        }
    };

    float lx = 0.0f;
    float ly = 0.0f;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gravitycontrol);

        // playType is fixed at 2 here, so both sensor branches below always run and onDestroy
        // always unregisters.
        playType=2;

        if(playType==2){
            // 获得传感器管理器
            sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
            // 获得传感器
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        }

        initView();

        // Registering after initView matters: the first reading writes fxp4, which is still null
        // until it is looked up.
        if(playType==2){
            register();
        }

    }

    private void initView() {

        fxp4=super.findViewById(R.id.fxp4);
        Button buttonback = findViewById(R.id.buttonback);
        buttonSpeed = findViewById(R.id.buttonSpeed);
        buttonback.setOnClickListener(this);
        buttonSpeed.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonback:
                bStopthread = false;
                finish();
                break;
            case R.id.buttonSpeed:
                clickSpeed();
                break;

        }
    }

    @Override
    protected void onResume() {

        super.onResume();

    }


    protected void onDestroy() {
        super.onDestroy();

        bStopthread = false;

        if(playType==2){
            unregister();
        }
    }


    public void clickSpeed() {
        // Pre-increment then wrap gives 1, 2, 3, 1, so three presses return to the first picture,
        // as ControlTest checks.
        if (++mStalls > 3) mStalls = 1;
        if (mStalls == 1) {
            buttonSpeed.setBackgroundResource(R.drawable.stalls100);
        } else if (mStalls == 2) {
            buttonSpeed.setBackgroundResource(R.drawable.stalls60);
        } else if (mStalls == 3) {
            buttonSpeed.setBackgroundResource(R.drawable.stalls30);
        }
    }

    private void initData() {
        command_car[0] = (byte) 0xB5;
        command_car[1] = (byte) 0xB5;
        command_car[2] = (byte) 0xB5;
        command_car[3] = (byte) 0xB5;
        command_car[4] = (byte) 0x51;   //控制命令
        command_car[5] = (byte) 0x00;
        command_car[6] = (byte) 0x02;
        command_car[7] = (byte) 0x00;
        command_car[8] = (byte) 0x00;   //校验和
        command_car[9] = (byte) 0x00;
        command_car[10] = (byte) 0x00;
        command_car[11] = (byte) 0x00;
        command_car[12] = (byte) 0x00;
        command_car[13] = (byte) 0x00;
        command_car[14] = (byte) 0x00;
        command_car[15] = (byte) 0x00;
    }

    private void sendCmd() {

        // Stalls 1, 2 and 3 give the codes 0x51, 0x52 and 0x54; any other value would leave byte 4
        // as it was.
        if (mStalls == 1)
            command_car[4] = (byte) 0x51;   //控制命令
        else if (mStalls == 2)
            command_car[4] = (byte) 0x52;   //控制命令

        if (mStalls == 3)
            command_car[4] = (byte) 0x54;   //控制命令

        int even = 0;
        // Sums only bytes 0 to 7 (length 16 minus 8), so the checksum byte is not part of its own
        // sum; parsing the hex text of b & 0xff back just yields b as a value from 0 to 255.
        for (int index = 0; index < command_car.length - 8; ++index) {
            even += Integer.parseInt(Integer.toHexString(command_car[index] & 0x00ff), 16);
        }
        // Keeps the low 8 bits. After initData at stall 1 the sum is 4×0xB5 + 0x51 + 0x02 = 0x327,
        // so byte 8 becomes 0x27; stall 2 gives 0x28.
        command_car[8] = (byte) even;
    }

    /**
     * 字符转换成byte数组
     */
    public byte[] hexStringToBytes(String hexString) {
        // Null or empty input yields null, not an empty array.
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        // Upper-casing lets lowercase digits match the table in charToByte.
        hexString = hexString.toUpperCase();
        // Two characters make one byte, and an odd last character is dropped: "1A3" gives the
        // single byte 0x1A.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // The first character gives the high nibble and the second the low one. A character
            // outside 0-9 and A-F maps to -1. As the first character it still ORs the low nibble
            // into 0xF0; as the second it makes the whole byte 0xFF.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * 字符转换成byte
     */
    private byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }



    SensorEventListener listenerSensor = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The X axis is scaled by 30 and the Y axis by 20. The ball's position only ever
            // follows y, while x only decides which case applies.
            float x = event.values[SensorManager.DATA_X] * 30;
            float	y = event.values[SensorManager.DATA_Y] * 20;
            Log.e("zhang","重力感应左边x+==="+x+"====+y===="+y);
            // If both scaled values are under 1 in size (raw values under about 0.033 and 0.05),
            // the ball recentres. A small y with a large x leaves the ball where it is. Any
            // reading with a y of size 1 or more puts the ball y pixels right of centre, or left
            // when y is negative.
            if(y>-1&&y<1&&x>-1&&x<1){
                    fxp4.x=fxp4.width/2;
            }else if(y<1&&y>-1&&(x>=1||x<=-1)){
                    // 保持当前位置
                }else if((y>=1||y<=-1)&&x>-1&&x<1){
                    // Example: a raw Y of 3 gives y = 60, so on a 580-wide pad the ball moves from
                    // 290 to 350, the value ControlTest expects.
                    fxp4.x=fxp4.width/2;
                    fxp4.x=fxp4.x+y;
                }else{
                        fxp4.x=fxp4.width/2;
                        fxp4.x=fxp4.x+y;
                }
            // Runs after every reading, so a large tilt is clamped before the redraw.
            moveTo2();
        }
    };

    // 注册传感器的listener
    public void register() {
        sensorManager.registerListener(listenerSensor, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    // 释放传感器
    public void unregister() {
        // Recentres both pads and redraws them before the readings stop, leaving each ball in the
        // middle; fxp3 is only reset when it has been set.
        fxp4.x=fxp4.width/2;
        fxp4.y=fxp4.height/2;
        fxp4.invalidate();
        if (fxp3 != null) {
            fxp3.x=fxp3.width/2;
            fxp3.y=fxp3.height/2;
            fxp3.invalidate();
        }
        sensorManager.unregisterListener(listenerSensor, sensor);
    }

    public void moveTo2() {
        // The offset from the centre is tested against the radius width/2 - width_ball, the
        // farthest the ball's centre may go while the ball stays on the pad.
        if (!fxp4.inCircle(fxp4.width / 2-fxp4.x, fxp4.height / 2-fxp4.y, fxp4.width / 2-fxp4.width_ball)) {
            float xacos = 0.0f;
            float xbsin = 0.0f;
            float xasin = 0.0f;
            // atan of dy/dx gives an angle between -π/2 and π/2, which only covers the right half.
            // A dx of 0 divides to an infinity, and atan then returns ±π/2.
            xasin = (float) Math.atan((fxp4.y - fxp4.height / 2) / (fxp4.x - fxp4.width / 2));
            // This is the point on the rim at that angle, with the horizontal radius taken from
            // width and the vertical one from height.
            xacos = (float) ((fxp4.width/2 - fxp4.width_ball) * Math.cos(xasin));
            xbsin = (float) ((fxp4.height/2- fxp4.width_ball) * Math.sin(xasin));
            // Both halves of this test reduce to "x is left of centre". There the angle points the
            // wrong way, so both components are flipped.
            if ((fxp4.x < fxp4.width / 2 && fxp4.y <= fxp4.height / 2) || (fxp4.x < fxp4.width / 2 && fxp4.y >= fxp4.height / 2)) {
                xacos = -xacos;
                xbsin = -xbsin;
            }
            fxp4.x = fxp4.width / 2 + xacos;
            fxp4.y = fxp4.height / 2 + xbsin;
        }
        fxp4.postInvalidate();
    }
}
