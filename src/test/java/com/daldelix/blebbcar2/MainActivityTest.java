/*
 * Robolectric tests of the main screen. start() switches the fake adapter on, grants fine location
 * and brings MainActivity up, and report() feeds hand-built scan records to every LE scan callback
 * the screen registered. The tests check which records become list rows and how a search ends: by
 * Exit, by its own timer or by closing the screen. They also check which address each control
 * button passes, how the stored codemode changes the screen on return, and how startSend turns 16
 * bytes into one advertised service UUID.
 */
package com.daldelix.blebbcar2;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daldelix.blecarnewtorc.activity.HandPaintedControlActivity;
import com.daldelix.blecarnewtorc.activity.SettingsActivity;
import com.daldelix.blecarnewtorc.activity.StandardControlActivity;
import com.daldelix.blecarnewtorc.activity.gravityControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 to 7 and 15: the main screen's scan, choice, control buttons, start-up and advertising. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private ShadowBluetoothAdapter bluetooth() {
        return shadowOf(adapter());
    }

    /**
     * Kept so a test can drive the started screen through its later lifecycle.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        // Bluetooth is on and location is granted before setup;
        // startSwitchesBluetoothOnAndAsksForLocation covers the opposite case.
        bluetooth().setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** A scan record with the car marker "MLX" at bytes 12-14 and id bytes at 9-11. */
    private static byte[] car(int a, int b, int c) {
        // 20 bytes leaves room past the marker, and every byte that isn't set stays 0.
        byte[] record = new byte[20];
        record[9] = (byte) a;
        record[10] = (byte) b;
        record[11] = (byte) c;
        record[12] = 'M';
        record[13] = 'L';
        record[14] = 'X';
        return record;
    }

    private void report(byte[] record) {
        for (BluetoothAdapter.LeScanCallback callback : bluetooth().getLeScanCallbacks()) {
            // The device is null and the RSSI is -50, so the screen can only go by the record
            // bytes. Idling afterwards runs any list update the callback posted.
            callback.onLeScan(null, -50, record);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
    }

    @Test
    public void searchListsEachCarOnceAndExitEndsIt() {
        MainActivity main = start();
        click(main, R.id.buttonSearch);
        // Search registers exactly one LE scan callback and hides the control buttons until it
        // ends.
        assertEquals(1, bluetooth().getLeScanCallbacks().size());
        assertEquals(View.GONE, main.findViewById(R.id.buttonStandardControl).getVisibility());

        // The records are the same id twice, a second id, one whose marker ends in Y, and one cut
        // off at 14 bytes before the marker's last byte. Only the two distinct cars become rows.
        report(car(0x0A, 0xFF, 0x03));
        report(car(0x0A, 0xFF, 0x03));
        report(car(0x01, 0x02, 0x03));
        byte[] other = car(1, 1, 1);
        other[14] = 'Y';
        report(other);
        report(Arrays.copyOf(car(2, 2, 2), 14));

        ListView list = main.findViewById(R.id.bledevicelistview);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row text is the three id bytes in lowercase hex inside Car(...).
        assertEquals("Car(0aff03)", ((TextView) row).getText().toString());

        // Exit empties the list, unregisters the scan, brings the control buttons back and
        // re-enables Search.
        click(main, R.id.buttonExit);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(bluetooth().getLeScanCallbacks().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonStandardControl).getVisibility());
        assertTrue(main.findViewById(R.id.buttonSearch).isEnabled());
    }

    @Test
    public void searchEndsByItselfAfterEightSeconds() throws Exception {
        MainActivity main = start();
        click(main, R.id.buttonSearch);
        report(car(0x0A, 0xFF, 0x03));
        // The scan ends without any click, and waitUntil's ten-second limit bounds how long that
        // may take.
        waitUntil(() -> bluetooth().getLeScanCallbacks().isEmpty());
        // Ending on its own also clears the found cars and hides the search header.
        assertEquals(0, ((ListView) main.findViewById(R.id.bledevicelistview)).getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.relativeLayoutSearchTop).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonHandPaintedControl).getVisibility());
    }

    @Test
    public void closingTheScreenDuringSearchStopsTheScan() {
        click(start(), R.id.buttonSearch);
        // Destroying the screen mid-search must leave no scan callback registered.
        controller.pause().stop().destroy();
        assertTrue(bluetooth().getLeScanCallbacks().isEmpty());
    }

    @Test
    public void tappingACarChoosesItAndOpensStandardControl() {
        MainActivity main = start();
        click(main, R.id.buttonSearch);
        report(car(0x0A, 0xFF, 0x03));
        ListView list = main.findViewById(R.id.bledevicelistview);
        // Tapping row 0 shows the car's name, stops scanning and opens standard control with the
        // chosen id as "address".
        list.performItemClick(null, 0, 0);

        assertEquals("Car(0aff03)", ((TextView) main.findViewById(R.id.textViewMac)).getText().toString());
        assertTrue(bluetooth().getLeScanCallbacks().isEmpty());
        Intent control = shadowOf(app).getNextStartedActivity();
        assertEquals(StandardControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals("0aff03", control.getStringExtra("address"));

        // After that, the chosen id also goes to the gravity screen.
        click(main, R.id.buttonGravitySensorControl);
        assertEquals("0aff03", shadowOf(app).getNextStartedActivity().getStringExtra("address"));
    }

    @Test
    public void controlButtonsSendTheAddressForTheSearchMode() {
        MainActivity main = start();
        // With no car chosen and no stored codemode, gravity control gets the address b1b1b1.
        click(main, R.id.buttonGravitySensorControl);
        Intent gravity = shadowOf(app).getNextStartedActivity();
        assertEquals(gravityControlActivity.class.getName(), gravity.getComponent().getClassName());
        assertEquals("b1b1b1", gravity.getStringExtra("address"));

        click(main, R.id.buttonStandardControl);
        assertEquals(StandardControlActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Storing codemode 0 in the nstblecar preferences and then starting a fresh screen makes
        // hand-painted control get b5b5b5 instead.
        app.getSharedPreferences("nstblecar", 0).edit().putInt("codemode", 0).commit();
        MainActivity offline = start();
        click(offline, R.id.buttonHandPaintedControl);
        Intent painted = shadowOf(app).getNextStartedActivity();
        assertEquals(HandPaintedControlActivity.class.getName(), painted.getComponent().getClassName());
        assertEquals("b5b5b5", painted.getStringExtra("address"));

        // With Bluetooth off, none of the three buttons starts a screen.
        bluetooth().setEnabled(false);
        click(offline, R.id.buttonStandardControl);
        click(offline, R.id.buttonGravitySensorControl);
        click(offline, R.id.buttonHandPaintedControl);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startSwitchesBluetoothOnAndAsksForLocation() {
        // Started with Bluetooth off, the screen enables it and requests only fine location.
        bluetooth().setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(adapter().isEnabled());
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void settingOpensSettingsAndCodeModeIsPickedUpOnReturn() {
        bluetooth().setEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        click(main, R.id.buttonSetting);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ((TextView) main.findViewById(R.id.textViewMac)).setText("Car(0aff03)");
        app.getSharedPreferences("nstblecar", 0).edit().putInt("codemode", 0).commit();
        // Going from pause through resume makes the screen reread codemode: 0 hides Search and
        // blanks the chosen car's name, and 1 shows Search again.
        controller.pause().stop().restart().start().resume();
        assertEquals(View.GONE, main.findViewById(R.id.buttonSearch).getVisibility());
        assertEquals("", ((TextView) main.findViewById(R.id.textViewMac)).getText().toString());

        app.getSharedPreferences("nstblecar", 0).edit().putInt("codemode", 1).commit();
        controller.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonSearch).getVisibility());
    }

    @Test
    public void startSendAdvertisesTheBytesReversedAsOneServiceUuid() {
        MainActivity main = start();
        byte[] data = new byte[16];
        // Giving bytes 0 to 15 the values 0 to 15 makes the reversal visible: the UUID reads 0f,
        // 0e and so on down to 00.
        for (int i = 0; i < 16; i++) {
            data[i] = (byte) i;
        }
        assertTrue(main.startSend(data));
        ShadowBluetoothLeAdvertiser advertiser = Shadow.extract(adapter().getBluetoothLeAdvertiser());
        AdvertiseData advertised = advertiser.getLastAdvertisingData();
        assertEquals(Arrays.asList(ParcelUuid.fromString("0f0e0d0c-0b0a-0908-0706-050403020100")), advertised.getServiceUuids());
        // One advertisement runs while sending, and stopSend brings the count back to 0.
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        main.stopSend();
        assertEquals(0, advertiser.getAdvertisementRequestCount());
    }

    @Test
    public void startSendRefusesShortDataAndBluetoothOff() {
        MainActivity main = start();
        // Null, 15 bytes, or 16 bytes with Bluetooth off all give false.
        assertFalse(main.startSend(null));
        assertFalse(main.startSend(new byte[15]));
        bluetooth().setEnabled(false);
        assertFalse(main.startSend(new byte[16]));
    }
}
