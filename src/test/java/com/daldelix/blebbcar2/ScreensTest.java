/*
 * Drives the settings, help, language and about screens through Robolectric, clicking their
 * controls and checking three things: what each click stores in the "nstblecar" preferences, which
 * activity or service it starts, and whether the screen finishes. Every test builds its activities
 * fresh with setup(). Started intents are read from the shadow of the shared application in the
 * order they were queued, so each click is checked before the next one. Preferences that a screen
 * reads while it is built are committed before that screen is built.
 */
package com.daldelix.blebbcar2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daldelix.blecarnewtorc.activity.AboutActivity;
import com.daldelix.blecarnewtorc.activity.HelpImageActivity;
import com.daldelix.blecarnewtorc.activity.LanguageActivity;
import com.daldelix.blecarnewtorc.activity.SettingsActivity;
import com.daldelix.blecarnewtorc.activity.WelcomeActivity;
import com.daldelix.blecarnewtorc.service.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 to 11: settings, update from settings, help, language and about. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {

    /**
     * The view is cast to TextView, so an id that names any other kind of view throws
     * ClassCastException instead of failing an assertion; the text is turned into a String so
     * assertEquals compares contents.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the screen afresh and checks that the given back control closes it. */
    private static void assertClosedBy(Class<? extends Activity> screen, int back) {
        // A new instance is built on each call because the back control finishes the activity;
        // setup() takes it through create, start and resume first.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        activity.findViewById(back).performClick();
        assertTrue(activity.isFinishing());
    }

    private String nextClass() {
        // Takes the oldest intent not yet read from the application's started-activity queue, so
        // calling it right after a click reads the activity that click started; with nothing
        // queued the null intent throws NullPointerException.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsStoresCodeModeAndOpensItsScreens() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View toggle = settings.findViewById(R.id.btn_oncodemode);
        toggle.performClick();
        // The default of -1 makes a key that was never written fail this check instead of passing
        // as 0; two clicks take the stored mode to 0 and then back to 1.
        assertEquals(0, app.getSharedPreferences("nstblecar", 0).getInt("codemode", -1));
        toggle.performClick();
        assertEquals(1, app.getSharedPreferences("nstblecar", 0).getInt("codemode", -1));

        // Each row click is followed at once by nextClass, which consumes that row's intent so the
        // following check sees only the next row's.
        settings.findViewById(R.id.rl_help).performClick();
        assertEquals(HelpImageActivity.class.getName(), nextClass());
        settings.findViewById(R.id.rl_language).performClick();
        assertEquals(LanguageActivity.class.getName(), nextClass());
        settings.findViewById(R.id.rl_about).performClick();
        assertEquals(AboutActivity.class.getName(), nextClass());
        settings.findViewById(R.id.settings_back2).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void versionRowOffersTheFlaggedUpdate() {
        // commit() writes synchronously, so the flag and URL are already stored when the screen
        // below reads them during setup.
        app.getSharedPreferences("nstblecar", 0).edit().putBoolean("isUpdate", true)
                .putString("upDateUrl", "http://127.0.0.1/YOUR_APP_ID/202009273.apk").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.news).getVisibility());
        settings.findViewById(R.id.rl_version).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the positive button before the started
        // service is read back.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
        // The URL stored under "upDateUrl" reaches the service intent unchanged.
        assertEquals("http://127.0.0.1/YOUR_APP_ID/202009273.apk", download.getStringExtra("Key_Down_Url"));
        assertEquals("BLE Car", download.getStringExtra("Key_App_Name"));
    }

    @Test
    public void versionRowWithoutUpdateSaysNewest() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With no update flag committed in this test, the badge stays hidden and the version row
        // only toasts.
        assertEquals(View.GONE, settings.findViewById(R.id.news).getVisibility());
        settings.findViewById(R.id.rl_version).performClick();
        assertEquals("This is the newest version", ShadowToast.getTextOfLatestToast());
        // No dialog has been shown anywhere in this test, so a click that only toasts leaves this
        // null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void helpStepsThroughFourPages() {
        HelpImageActivity help = Robolectric.buildActivity(HelpImageActivity.class).setup().get();
        assertEquals("1/4", text(help, R.id.helppage));
        assertEquals("Home", text(help, R.id.textViewtop));
        assertEquals(View.GONE, help.findViewById(R.id.left_iv).getVisibility());
        // Three right clicks move from page 1 to page 1 + 3 = 4, the last of the four, where the
        // right arrow is hidden.
        for (int i = 0; i < 3; i++) {
            help.findViewById(R.id.right_iv).performClick();
        }
        assertEquals("4/4", text(help, R.id.helppage));
        assertEquals("Gravity control", text(help, R.id.textViewtop));
        ViewPager pages = help.findViewById(R.id.viewhelp);
        boolean gravityHelpShown = false;
        // A ViewPager's children are only the pages it currently holds, not all four by index, so
        // every child is searched for the fourth page's text; each child must be a TextView.
        for (int i = 0; i < pages.getChildCount(); i++) {
            gravityHelpShown |= ((TextView) pages.getChildAt(i)).getText().toString().equals(help.getString(R.string.help4));
        }
        assertTrue(gravityHelpShown);
        assertEquals(View.GONE, help.findViewById(R.id.right_iv).getVisibility());
        help.findViewById(R.id.left_iv).performClick();
        assertEquals("3/4", text(help, R.id.helppage));
        assertEquals("Hand-painted control", text(help, R.id.textViewtop));

        // Each back control is checked on its own new instance, since the first one to close the
        // screen would leave nothing for the second.
        assertClosedBy(HelpImageActivity.class, R.id.helpimage_back22);
        assertClosedBy(HelpImageActivity.class, R.id.helpimage_back21);
    }

    @Test
    public void newLanguageClosesEveryScreenAndRestartsInIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        assertEquals(View.VISIBLE, language.findViewById(R.id.english_iv).getVisibility());
        // Building the two activities may queue intents of their own; clearing them leaves the
        // restart intent first in the queue.
        shadowOf(app).clearNextStartedActivities();

        language.findViewById(R.id.simple_ll).performClick();
        // Choosing the other row stores 1 under "languages" and finishes both open screens.
        assertEquals(1, app.getSharedPreferences("nstblecar", 0).getInt("languages", 0));
        assertTrue(main.isFinishing());
        assertTrue(language.isFinishing());
        // Advancing the main looper's clock by 50 ms runs work posted with a delay up to that long
        // before the restart intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), restart.getComponent().getClassName());

        // Port 9 on the loopback address gives the restarted launcher's version check no server to
        // reach, so it goes on to the main screen, as StartTest's noServerLeadsToMainScreen
        // checks.
        app.getSharedPreferences("nstblecar", 0).edit().putString("updateServer", "http://127.0.0.1:9").commit();
        Robolectric.buildActivity(WelcomeActivity.class, restart).setup();
        MainActivity chinese = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
        // The search button's label differs from the English one, which shows that the stored
        // language value was applied after the restart.
        assertEquals("搜索", ((Button) chinese.findViewById(R.id.buttonSearch)).getText().toString());
    }

    @Test
    public void currentLanguageDoesNothingAndBackCloses() {
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        language.findViewById(R.id.english_ll).performClick();
        assertFalse(language.isFinishing());
        // Waiting twice as long as the restart test makes sure no restart was merely delayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(shadowOf(app).getNextStartedActivity());

        ArrayList<View> back = new ArrayList<View>();
        // The back control is found by its visible text "Back" rather than by id, and the first
        // match is clicked.
        language.getWindow().getDecorView().findViewsWithText(back, "Back", View.FIND_VIEWS_WITH_TEXT);
        back.get(0).performClick();
        assertTrue(language.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndBothBackControlsClose() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The expected text, including its full-width colon, must match the label character for
        // character.
        assertEquals("version：V1.20.09.27.2", text(about, R.id.textView2));
        assertClosedBy(AboutActivity.class, R.id.about_back2);
        assertClosedBy(AboutActivity.class, R.id.about_back);
    }
}
