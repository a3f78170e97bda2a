/*
 * Tests the settings screen inside MainActivity (SettingsFragment2 with its header list and
 * GeneralPreferenceFragment pages) against the camera service, plus the separate SettingsActivity.
 * Before each test, system properties point the camera at a fresh temporary card folder and a
 * Wi-Fi name. open() then launches the app, waits until the camera reports ready, shows the
 * Settings fragment and picks a header. Helpers click preferences on the current page and read the
 * latest alert dialog. The camera answers on its own thread, so waiting alternates real sleeps
 * with main-looper idling, and both sides move forward.
 */
package com.calrodor.android.apps.xcdvr2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.calrodor.android.apps.xcdvr11.R;
import com.calrodor.android.apps.xcdvr2.SettingsFragment2.GeneralPreferenceFragment;
import com.calrodor.android.xiot.devices.XCDVR1Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import start.Start;

/** Job 12: the settings screen, its pages and what they send to the camera; SettingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * main and settings are set only by open(), and header(), page() and click() use them, so each
     * test calls open() first (or builds its own activity).
     */
    File card;
    MainActivity main;
    SettingsFragment2 settings;

    @Before
    public void camera() throws Exception {
        // A new folder per test keeps files that are created or formatted away from other tests.
        card = Files.createTempDirectory("card").toFile();
        System.setProperty("xufscamera.card", card.getPath());
        // This name comes back in the device_info dialog as "SSID: CamWifi".
        System.setProperty("xufscamera.wifi", "CamWifi");
    }

    @After
    public void unplug() {
        // System properties are JVM-wide, so a card or Wi-Fi set here would otherwise still be
        // present in later tests.
        System.clearProperty("xufscamera.card");
        System.clearProperty("xufscamera.wifi");
    }

    /** Launches the app with the camera connected and opens the settings on the given header. */
    GeneralPreferenceFragment open(int header) {
        main = (MainActivity) Start.launch(4);
        // The result of until is ignored: if the camera does not answer within 5 s, the later
        // asserts fail instead.
        until(() -> XCDVR1Service.deviceStatus.ready); // the camera answered
        main.showFragmentByTag("Settings");
        Start.run(main, 1);
        settings = main.settingsFragment;
        // Header 0 is already selected when the settings open, so only other positions are clicked
        // in the list.
        return header == 0 ? page() : header(header);
    }

    GeneralPreferenceFragment header(int position) {
        // The position is also passed as the item id. The page swap is a fragment transaction, so
        // Start.run lets it commit before page() looks it up.
        settings.listView.performItemClick(null, position, position);
        Start.run(main, 1);
        return page();
    }

    GeneralPreferenceFragment page() {
        // The page lives in the child fragment manager under android.R.id.widget_frame; the cast
        // fails if any other fragment type is there.
        return (GeneralPreferenceFragment) settings.getChildFragmentManager().findFragmentById(android.R.id.widget_frame);
    }

    Preference click(String key) {
        // page() is looked up on every call, so the click always reaches the page shown after the
        // latest header switch.
        Preference preference = page().findPreference(key);
        preference.performClick(page().getPreferenceScreen());
        return preference;
    }

    static String message() {
        // Throws a NullPointerException if no alert dialog has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Real time for the camera's reading thread, main looper time for the app. */
    void wait(int millis) {
        // Runs in 50 ms rounds and rounds up: wait(120) runs steps 0, 50 and 100, which is 150 ms
        // of both real and looper time.
        for (int step = 0; step < millis; step += 50) {
            // parkNanos sleeps for real so the camera thread can run, while idleFor moves
            // Robolectric's clock on and runs due main-looper tasks.
            java.util.concurrent.locks.LockSupport.parkNanos(50_000_000L);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Waits up to 5 s for the condition. */
    boolean until(BooleanSupplier condition) {
        // The condition is checked before each round, so one that already holds returns at once;
        // there are at most 100 rounds, then a final check gives the result.
        for (int waited = 0; !condition.getAsBoolean() && waited < 5000; waited += 50) {
            wait(50);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void job() throws Exception {
        // A clip on the card lets the format step show the card was wiped when the file
        // disappears.
        File clip = new File(card, "FRONT/MOVI0001.avi");
        clip.getParentFile().mkdirs();
        clip.createNewFile();
        open(0);
        assertEquals(4, settings.headers.size());
        assertTrue(settings.listView.isItemChecked(0));
        assertEquals("On", page().findPreference("prefs.gps").getSummary());
        assertEquals("Off", click("prefs.gps").getSummary());

        header(1);
        assertTrue(XCDVR1Service.deviceStatus.micOn); // the camera's microphone bit
        assertEquals("Off", click("prefs.audio").getSummary());
        assertTrue(until(() -> !XCDVR1Service.deviceStatus.micOn));

        header(2);
        click("device_info");
        assertEquals("Model: H06\nFirmware: V1.0.0\nSSID: CamWifi", message());
        click("device_bind");
        // With checkActivities on, Robolectric refuses to start intents that no activity resolves,
        // so the second click must not end the test with an exception.
        assertEquals("com.calrodor.android.device.BIND", shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(main.getApplication()).checkActivities(true);
        click("device_bind");
        click("format_card");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the confirm button so the progress dialog exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = page().progressDialog;
        assertTrue(progress.isShowing());
        assertTrue(until(() -> !clip.exists())); // commands 2, then 17
        // The dialog is held for a fixed time and not only until the card is empty: the clip is
        // already gone, yet it is still showing 8 s later.
        Start.run(main, 8);
        assertTrue(progress.isShowing());
        Start.run(main, 3); // 11 s after the confirmation
        assertFalse(progress.isShowing());
        assertTrue(until(() -> XCDVR1Service.deviceStatus.recording)); // refreshed: recording again

        header(3);
        click("about");
        assertTrue(message().startsWith("XCDVR Version: 1.0.0\n"));

        // Leaving removes the fragment; when it is shown again it starts over on the general page
        // and not on the last header used.
        main.onBackPressed(); // leaving
        Start.run(main, 1);
        assertFalse(settings.isAdded());
        main.showFragmentByTag("Settings");
        Start.run(main, 1);
        assertEquals("prefs_general", page().getArguments().getString("settings"));
    }

    @Test
    public void settingsActivityShowsItsOwnHeadersAndPages() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(2, activity.getListAdapter().getCount());
        PreferenceFragment page = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
        assertEquals(5, page.getPreferenceScreen().getPreferenceCount()); // pref_general
        // switchToHeader is queued, so idling commits the new page before fragment 0 is read
        // again.
        activity.switchToHeader((PreferenceActivity.Header) activity.getListAdapter().getItem(1));
        shadowOf(Looper.getMainLooper()).idle();
        page = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
        assertEquals("prefs_sync", page.getArguments().getString("settings"));
        assertEquals(2, page.getPreferenceScreen().getPreferenceCount()); // pref_data_sync
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void cnLocaleAddsTheArPage() {
        open(3);
        // Under this locale the header list gains a fifth entry, and position 3 becomes the AR
        // page.
        assertEquals(5, settings.headers.size());
        assertEquals("prefs_ar", page().getArguments().getString("settings"));
        assertEquals("Off", page().findPreference("prefs.adas.option").getSummary());
        // The ADAS switch changes only its own option row; the EDOG option stays "Off".
        click("prefs.adas");
        assertEquals("On", page().findPreference("prefs.adas.option").getSummary());
        assertEquals("Off", page().findPreference("prefs.edog.option").getSummary());
    }

    @Test
    public void recordTimeInRangeStopsThenSetsModeOneSecondLater() {
        ListPreference time = (ListPreference) open(1).findPreference("prefs.record_time");
        // Asks the camera for a fresh report so that recording is known to be on before the value
        // changes.
        main.camera.refreshDevice();
        assertTrue(until(() -> XCDVR1Service.deviceStatus.recording));
        long set = SystemClock.uptimeMillis();
        time.setValue("0");
        assertTrue(until(() -> !XCDVR1Service.deviceStatus.recording)); // command 2
        assertTrue(until(() -> XCDVR1Service.deviceStatus.recording)); // SetRecordModeTask: 12, then 1 ...
        assertTrue(SystemClock.uptimeMillis() - set >= 1000); // ... one second later

        // Unlike "0", this value leads to no command: recording is still on 1.5 s later.
        page().preferences.edit().putString("prefs.record_time", "6").commit();
        wait(1500);
        assertTrue(XCDVR1Service.deviceStatus.recording); // nothing sent
    }

    @Test
    public void timeSyncEnablesTheGpsRow() {
        open(0);
        assertTrue(page().findPreference("prefs.gps").isEnabled());
        // Each click on prefs.time flips whether the GPS row is enabled, and the state stays the
        // same after moving away through header 1 and back through header 0.
        click("prefs.time");
        assertFalse(page().findPreference("prefs.gps").isEnabled());
        header(1);
        header(0);
        assertFalse(page().findPreference("prefs.gps").isEnabled());
        click("prefs.time");
        assertTrue(page().findPreference("prefs.gps").isEnabled());
    }

    @Test
    public void firmwareIsShortenedOrShownWhole() {
        open(2);
        // deviceFirmware is a static field read when device_info is clicked. As these cases show,
        // "V2.3.4_190315" is shown as "V2.3.4_ (190315)" and "V1.0" is shown as it is.
        XCDVR1Service.deviceFirmware = "V2.3.4_190315";
        click("device_info");
        assertTrue(message().contains("\nFirmware: V2.3.4_ (190315)\n"));
        XCDVR1Service.deviceFirmware = "V1.0";
        click("device_info");
        assertTrue(message().contains("\nFirmware: V1.0\n"));
    }

    @Test
    public void dialogsTakeFocusAndDeviceInfoNeedsNoController() {
        open(2);
        click("format_card");
        int focus = android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // A zero result means FLAG_NOT_FOCUSABLE is clear, so the dialog takes input focus.
        assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().flags & focus);
        // camera is a static field of SettingsFragment2; with its device cleared, device_info
        // falls back to "Unknown" and "0.0.0".
        SettingsFragment2.camera.device = null; // no controller
        click("device_info");
        assertTrue(message().startsWith("Model: Unknown\nFirmware: 0.0.0\n"));
        assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().flags & focus);
    }

    @Test
    public void formatCardWithoutCardOnlyToasts() {
        // Cleared before open so the camera starts with no card; format then only shows a toast
        // and opens no confirmation dialog.
        System.clearProperty("xufscamera.card");
        open(2);
        click("format_card");
        assertEquals(main.getString(R.string.status_no_card), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unknownPageKeyOrForeignFragmentIsRefused() {
        open(0);
        Bundle args = new Bundle();
        args.putString("settings", "prefs_unknown");
        // An unknown page key is accepted when the call is made but fails once the queued
        // transaction runs; a fragment class other than GeneralPreferenceFragment is refused at
        // once.
        settings.switchToHeader(GeneralPreferenceFragment.class.getName(), args);
        assertThrows(Resources.NotFoundException.class, () -> shadowOf(Looper.getMainLooper()).idle());
        assertThrows(IllegalArgumentException.class, () -> settings.switchToHeader(android.app.Fragment.class.getName(), args));
    }
}
