/*
 * Runs the manifest's launcher activity against a local HTTP server and checks how it handles each
 * kind of version-check reply: it can go on to the main screen, store the update flag and URL,
 * show or withhold the update dialog, and start the download service that then asks to install the
 * fetched file. Each test starts its server either through UpdateServer over a temporary releases
 * folder or through holdCheck with a fixed reply held behind a latch. Either way, the server's
 * address is committed to "updateServer" before launch. The reply arrives off the main thread, so
 * tests poll with waitUntil and idle the main looper before asserting.
 */
package com.daldelix.blebbcar2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.daldelix.blecarnewtorc.activity.WelcomeActivity;
import com.daldelix.blecarnewtorc.service.UpdateService;
import com.iflytek.cloud.SpeechUtility;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import updateserver.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2 and 16: the launcher asks the update server, then goes on to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    /**
     * A new empty root is made for each test and removed afterwards, so releases written by one
     * test never answer another's check.
     */
    @Rule
    public TemporaryFolder releases = new TemporaryFolder();
    /**
     * Holds whichever server a helper started, so that stopServer can shut it down.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // Tests that never start a server leave this null; stop(0) closes it without waiting for
        // open exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    private String serve(long versionCode, byte[] apk) throws Exception {
        // newFolder throws if the folder already exists, so serve can be called only once per
        // test.
        File folder = releases.newFolder("YOUR_APP_ID");
        Files.write(new File(folder, versionCode + ".apk").toPath(), apk);
        // Port 0 lets the system choose a free port; for a file written as 202009273.apk the
        // returned URL ends "/YOUR_APP_ID/202009273.apk", matching the appUrl the server builds
        // from the Host header.
        server = UpdateServer.start(0, releases.getRoot());
        return pointAtServer() + "/YOUR_APP_ID/" + versionCode + ".apk";
    }

    /** Points the app's version check at the test's server and returns that server's address. */
    private String pointAtServer() {
        // The real port is read back from the started server because 0 was requested.
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        app.getSharedPreferences("nstblecar", 0).edit().putString("updateServer", address).commit();
        return address;
    }

    /** Answers the version check with the given reply only once the returned latch is counted down. */
    private CountDownLatch holdCheck(String reply) throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The handler blocks on the server's own thread, which holds back the launcher's
                // reply while the test finishes or destroys the activity.
                release.await();
            } catch (InterruptedException e) {
                // HttpHandler.handle may throw only IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
            byte[] body = reply.getBytes();
            // The exact body length is sent so the client reads a fixed-length reply.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        pointAtServer();
        return release;
    }

    /** Starts the launcher activity that the manifest names. */
    private ActivityController<? extends WelcomeActivity> launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher does not extend
        // WelcomeActivity.
        Class<? extends WelcomeActivity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(WelcomeActivity.class);
        return Robolectric.buildActivity(launcher, launch).setup();
    }

    @Test
    public void launcherOpensMainScreen() throws Exception {
        // A release with the app's own version code is not newer, so the launcher goes straight on
        // to the main screen.
        serve(BuildConfig.VERSION_CODE, new byte[] {1});
        launch();
        assertEquals("appid=YOUR_APP_ID", SpeechUtility.getUtility().params);
        assertEquals(3, MyApplication.getInstance().getSharedPreferences("nstblecar", 0).getInt("languages", 0));

        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The labels are only printed, so this line never fails the test.
        System.out.println("main screen: " + ((Button) screen.findViewById(R.id.buttonSearch)).getText()
                + ", " + ((Button) screen.findViewById(R.id.buttonStandardControl)).getText()
                + ", " + ((Button) screen.findViewById(R.id.buttonSetting)).getText());
    }

    @Test
    public void noServerLeadsToMainScreen() throws Exception {
        app.getSharedPreferences("nstblecar", 0).edit().putString("updateServer", "http://127.0.0.1:9").commit();
        launch();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The default of true means the check passes only if false was actually written.
        assertEquals(false, app.getSharedPreferences("nstblecar", 0).getBoolean("isUpdate", true));
    }

    @Test
    public void leavingDuringTheCheckShowsNoUpdateDialog() throws Exception {
        CountDownLatch reply = holdCheck("{\"value\":\"20000\",\"appVersion\":202009273,\"appUrl\":\"\"}");
        // The activity is finished before the held reply is released, so the reply arrives after
        // the screen has gone.
        launch().get().finish();
        reply.countDown();
        // Waiting for the flag proves the reply was handled; the short sleep and idle then run
        // anything it posted before the dialog check.
        waitUntil(() -> app.getSharedPreferences("nstblecar", 0).getBoolean("isUpdate", false));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void closedDuringTheCheckOpensNothingLater() throws Exception {
        CountDownLatch reply = holdCheck("{\"value\":\"40400\"}");
        launch().pause().stop().destroy();
        reply.countDown();
        // Waiting on contains() rather than on a value means the test only needs the 40400 reply
        // to have been handled.
        waitUntil(() -> app.getSharedPreferences("nstblecar", 0).contains("isUpdate"));
        // The long sleep leaves time for any delayed move to the main screen to be posted before
        // the queue is checked.
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void newerReleaseOffersUpdateAndDownloadsIt() throws Exception {
        byte[] apk = "release 202009273".getBytes();
        String url = serve(202009273L, apk);
        launch();
        // The dialog appears only after the reply has been handled off the main thread, so the
        // test polls for it before reading the stored flag and URL.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(app.getSharedPreferences("nstblecar", 0).getBoolean("isUpdate", false));
        assertEquals(url, app.getSharedPreferences("nstblecar", 0).getString("upDateUrl", ""));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
        assertEquals(url, download.getStringExtra("Key_Down_Url"));
        // Accepting the update starts both the download service and the main screen.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // startCommand(0, 1) passes flags 0 and start id 1; the service fetches the file from the
        // test server and then asks for an install.
        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installed file must hold exactly the bytes that serve wrote.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void declinedUpdateGoesStraightToMainScreen() throws Exception {
        serve(202009273L, new byte[] {1});
        launch();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Declining starts the main screen and no download service.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
