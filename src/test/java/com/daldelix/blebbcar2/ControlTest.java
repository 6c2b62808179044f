/*
 * Robolectric tests that open each control screen with the address 0aff03, drive it with sensor
 * events, touches and clicks, and read back the last BLE advertisement. Before every test, phone()
 * sets up a phone id beginning 1234, a gravity sensor and an enabled adapter whose advertiser
 * shadow is kept. lastCommand turns the advertised service UUID back into the 16 command bytes,
 * deciphers two pairs of 16-bit words and reduces the result to the text "address middle bits".
 * waitForCommand polls that text until the screen's sending catches up.
 */
package com.daldelix.blebbcar2;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.daldelix.blecarnewtorc.activity.HandPaintedControlActivity;
import com.daldelix.blecarnewtorc.activity.StandardControlActivity;
import com.daldelix.blecarnewtorc.activity.gravityControlActivity;
import com.daldelix.blecarnewtorc.view.Car_Right;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SensorEventBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 to 14: the gravity, hand-painted and standard control screens. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest extends AppTest {

    private SensorManager sensors;
    private Sensor gravity;
    private ShadowBluetoothLeAdvertiser advertiser;

    @Before
    public void phone() {
        // With the permission granted, the screens can read the fake id set on the next line. Its
        // first four digits, 1234, go with the 12 in every expected command, while an unreadable
        // or non-decimal id gives 0.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("123456789012345");
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Adds a gravity sensor so the screens' getDefaultSensor lookup finds this one and tilt
        // reaches their listeners.
        gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sensors).addSensor(gravity);
        BluetoothManager bluetooth = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(bluetooth.getAdapter()).setEnabled(true);
        // The shadow exposes the last advertised data and the number of advertisements currently
        // running.
        advertiser = Shadow.extract(bluetooth.getAdapter().getBluetoothLeAdvertiser());
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen,
                new Intent(app, screen).putExtra("address", "0aff03")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private void tilt(float y) {
        // Only the Y value varies; X is 0 and Z stays at 9.8.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[] {0, y, 9.8f}).build());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are the same instant and the meta state is 0. Dispatching
        // goes through the view's own touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Runs 32 rounds backwards over two 16-bit words y and z. Each round subtracts from z a mix of
     * y, the keys c and d and the running sum, then subtracts from y a mix of z, the keys a and b
     * and the sum. sum starts at delta times 32 and drops by delta each round. Every step wraps at
     * 16 bits because the results are cast back to char.
     */
    private static char[] decrypt(char y, char z, char d) {
        char a = 0x2E56, b = 0x9C13, c = 0x25AD, delta = (char) 0x9e3779b9;
        char sum = (char) (delta * 32);
        for (int i = 0; i < 32; i++) {
            z = (char) (z - ((((y << 4) + c) ^ (y + sum)) ^ ((y >> 5) + d)));
            y = (char) (y - ((((z << 4) + a) ^ (z + sum)) ^ ((z >> 5) + b)));
            sum -= delta;
        }
        return new char[] {y, z};
    }

    private static char pair(byte[] command, int i, int j) {
        // Joins command[i] as the high byte and command[j] as the low byte into one unsigned
        // 16-bit word.
        return (char) (((command[i] & 0xFF) << 8) | (command[j] & 0xFF));
    }

    /** The car's address and command byte 6 (the direction and speed bits) of the last advertisement. */
    private String lastCommand() {
        AdvertiseData data = advertiser.getLastAdvertisingData();
        if (data == null) {
            // Before any advertisement, the empty string never matches, so waitForCommand keeps
            // polling.
            return "";
        }
        String hex = data.getServiceUuids().get(0).toString().replace("-", "");
        byte[] command = new byte[16];
        for (int i = 0; i < 16; i++) {
            // The UUID's 32 hex digits are read from the end, which undoes the byte reversal that
            // startSendAdvertisesTheBytesReversedAsOneServiceUuid shows startSend applying.
            command[15 - i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Bytes 0 to 3 decipher under the fixed key word 0x89bc. The address comes out in
        // device[0] and the high byte of device[1], and the low byte of device[1] goes into the
        // key for the second block.
        char[] device = decrypt(pair(command, 0, 1), pair(command, 2, 3), (char) 0x89bc);
        int random = device[1] & 0xFF;
        // Java's precedence makes the low byte (0x0a ^ 0xff) | 0x03, which is 0xf7.
        char key = (char) ((random << 8) | ((0x0a ^ 0xff | 0x03) & 0xFF));
        // Bytes 6, 7, 10 and 11 hold the second block, and only the high byte of its first word is
        // reported.
        char[] bits = decrypt(pair(command, 6, 7), pair(command, 10, 11), key);
        // For the test address this prints "0aff03", then byte 8 as a signed decimal, then that
        // high byte, for example "0aff03 12 8".
        return String.format("%04x%02x %d %d", (int) device[0], device[1] >> 8, command[8], bits[0] >> 8);
    }

    private void waitForCommand(final String expected) throws Exception {
        // Fails through waitUntil after ten seconds if the screen never advertises the expected
        // text.
        waitUntil(() -> expected.equals(lastCommand()));
    }

    @Test
    public void gravityScreenAdvertisesTiltAndDriveBits() throws Exception {
        ActivityController<gravityControlActivity> controller = open(gravityControlActivity.class);
        gravityControlActivity screen = controller.get();
        Car_Right pad = screen.findViewById(R.id.fxp4);
        // Level and untouched, the screen advertises the phone digits with no drive bits.
        waitForCommand("0aff03 12 0");

        // Tilt 6 pushes the ball right to 410 and drive bits 8 follow. After stepping through
        // tilts 3 and 0, tilt -3 puts the ball at 230 with bits 4.
        tilt(6);
        assertEquals(410, pad.x, 0.5);
        waitForCommand("0aff03 12 8");
        tilt(3);
        tilt(0);
        tilt(-3);
        assertEquals(230, pad.x, 0.5);
        waitForCommand("0aff03 12 4");

        tilt(0);
        // Pressing buttonq together with buttonh gives bits 1; releasing buttonq while buttonh
        // stays held gives 2.
        touch(screen.findViewById(R.id.buttonq), MotionEvent.ACTION_DOWN, 1, 1);
        touch(screen.findViewById(R.id.buttonh), MotionEvent.ACTION_DOWN, 1, 1);
        waitForCommand("0aff03 12 1");
        touch(screen.findViewById(R.id.buttonq), MotionEvent.ACTION_UP, 1, 1);
        touch(screen.findViewById(R.id.buttonh), MotionEvent.ACTION_DOWN, 1, 1);
        waitForCommand("0aff03 12 2");

        View speed = screen.findViewById(R.id.buttonSpeed);
        speed.performClick();
        assertEquals(R.drawable.stalls60, shadowOf(speed.getBackground()).getCreatedFromResId());
        // 34 is 0x22 and 50 is 0x32: the 2 from the held button stays in the low bits, while the
        // second and third stalls add 0x20 and 0x30.
        waitForCommand("0aff03 12 34");
        speed.performClick();
        assertEquals(R.drawable.stalls30, shadowOf(speed.getBackground()).getCreatedFromResId());
        waitForCommand("0aff03 12 50");

        screen.findViewById(R.id.buttonback).performClick();
        assertTrue(screen.isFinishing());
        // Gives the sending time to see the screen closing before the test checks that no
        // advertisement is left running. Destroying the screen afterwards must not start one
        // again.
        Thread.sleep(300);
        assertEquals(0, advertiser.getAdvertisementRequestCount());
        controller.pause().stop().destroy();
        assertEquals(0, advertiser.getAdvertisementRequestCount());
    }

    @Test
    public void handPaintedLineRunsTheMarkerAndSteers() throws Exception {
        HandPaintedControlActivity screen = open(HandPaintedControlActivity.class).get();
        ViewGroup layers = screen.findViewById(android.R.id.content);
        // The drawing view is the second child of the content view's first child.
        View drawing = ((ViewGroup) layers.getChildAt(0)).getChildAt(1);
        final View marker = screen.findViewById(R.id.imageView1);
        waitForCommand("0aff03 12 0");

        // Draws a diagonal stroke from (300, 300) up and to the left in 10 px steps, lifted at
        // (240, 240).
        touch(drawing, MotionEvent.ACTION_DOWN, 300, 300);
        for (int step = 10; step <= 60; step += 10) {
            touch(drawing, MotionEvent.ACTION_MOVE, 300 - step, 300 - step);
        }
        touch(drawing, MotionEvent.ACTION_UP, 240, 240);
        waitUntil(() -> marker.getVisibility() == View.VISIBLE);
        // While the marker is shown the screen advertises bits 5; once it hides, sending returns
        // to 0.
        waitForCommand("0aff03 12 5");
        waitUntil(() -> marker.getVisibility() == View.GONE);
        ViewGroup.MarginLayoutParams at = (ViewGroup.MarginLayoutParams) marker.getLayoutParams();
        // The marker ends with its left margin 25 px left of the stroke's last point, 240.
        assertEquals(240 - 25, at.leftMargin);
        waitForCommand("0aff03 12 0");

        View speed = screen.findViewById(R.id.buttonSpeed);
        speed.performClick();
        assertEquals(R.drawable.stalls60, shadowOf(speed.getBackground()).getCreatedFromResId());
        screen.findViewById(R.id.buttonback).performClick();
        assertTrue(screen.isFinishing());
        // Lets the sending notice the back button before the advertisement count is checked.
        Thread.sleep(300);
        assertEquals(0, advertiser.getAdvertisementRequestCount());
    }

    @Test
    public void screensOpenWithoutADecimalPhoneId() throws Exception {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Reading the id now throws SecurityException, so the screen falls back to the id 0000 and
        // the middle number drops to 0.
        phone.setReadPhoneStatePermission(false);
        ActivityController<gravityControlActivity> gravityScreen = open(gravityControlActivity.class);
        waitForCommand("0aff03 0 0");
        // Destroyed before the next screen opens, so only one screen's advertisement can be the
        // last one seen.
        gravityScreen.pause().stop().destroy();

        phone.setReadPhoneStatePermission(true);
        // An id starting with a letter fails the four-decimal-digit check and also gives 0.
        phone.setDeviceId("A1000012345678");
        open(HandPaintedControlActivity.class);
        waitForCommand("0aff03 0 0");
    }

    @Test
    public void standardScreenMovesTheBallAndCyclesSpeed() {
        StandardControlActivity screen = open(StandardControlActivity.class).get();
        Car_Right pad = screen.findViewById(R.id.fxp4);
        // 290 is the pad's horizontal centre. Tilt 3 scales to 60 px right, giving 350, and tilt 0
        // recentres the ball.
        assertEquals(290, pad.x, 0.5);
        tilt(3);
        assertEquals(350, pad.x, 0.5);
        tilt(0);
        assertEquals(290, pad.x, 0.5);

        View speed = screen.findViewById(R.id.buttonSpeed);
        // Starting from stall 1, the presses go to 2, then 3, then back to 1.
        int[] cycle = {R.drawable.stalls60, R.drawable.stalls30, R.drawable.stalls100};
        for (int background : cycle) {
            speed.performClick();
            assertEquals(background, shadowOf(speed.getBackground()).getCreatedFromResId());
        }
        screen.findViewById(R.id.buttonback).performClick();
        assertTrue(screen.isFinishing());
    }
}
