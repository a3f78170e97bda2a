/*
 * Tests that run the app-update check, changelog dialog, download and install against a local
 * UpdateServer. The server serves the files a test writes into its folder: "version",
 * "XCDVR-<version>.apk" and "changes-<locale>.txt". The server's address reaches the client
 * through the "update.server" system property. Tasks are run synchronously with run(), and
 * main-looper idling delivers the messages they post. The tests then read dialogs, toasts, the
 * started install intent and the provider's answers.
 */
package update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.provider.OpenableColumns;

import com.calrodor.android.apps.xcdvr11.provider.AppUpdateProvider;
import com.calrodor.android.apps.xcdvr2.SettingsFragment2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import provider.UriProvider;
import update.server.UpdateServer;

/** App update (job 13) against the stand-in update server in stubs/update/server, on loopback only. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
	static final String PKG = "com.calrodor.android.apps.xcdvr11";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File dir;
	UpdateServer server;
	Activity activity;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh folder, so offers do not carry over.
		dir = tmp.newFolder("offer");
		// The address is read back from the server rather than fixed, so no test depends on a
		// known port.
		server = new UpdateServer(dir, 0);
		// Set before any AppUpdater or UpdateClient is built and cleared in tearDown, so the
		// address does not outlive the test.
		System.setProperty("update.server", server.address());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With installs allowed, the download test can expect an install intent to be started.
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("update.server");
	}

	byte[] offer(String version, int apkSize) throws Exception {
		byte[] apk = new byte[apkSize];
		// Seeding with the size makes the APK bytes repeatable, and the returned array is what the
		// download must reproduce.
		new Random(apkSize).nextBytes(apk);
		Files.write(new File(dir, "version").toPath(), version.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "XCDVR-" + version + ".apk").toPath(), apk);
		return apk;
	}

	void changes(String locale, String... lines) throws Exception {
		// One line per argument; Files.write encodes lines as UTF-8, so the French and Chinese
		// changelogs arrive intact.
		Files.write(new File(dir, "changes-" + locale + ".txt").toPath(), List.of(lines));
	}

	/**
	 * Up to 100 rounds, each moving the main looper on 100 ms and sleeping 50 ms of real time for
	 * background threads; returns the first non-null value, and gives up after about 5 s of real
	 * time.
	 */
	static <T> T waitFor(Supplier<T> s) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			T v = s.get();
			if (v != null)
				return v;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Runs the check as the settings row does; returns the dialog's message or the toast's text. */
	String check(boolean showResultToast) {
		AppUpdater u = new AppUpdater(activity, false);
		u.showResultToast = showResultToast;
		// The latest dialog and the toast count are taken first, so only what this check shows is
		// reported.
		Dialog before = ShadowDialog.getLatestDialog();
		int toasts = ShadowToast.shownToastCount();
		// run() executes the task on the test thread; the idle that follows delivers the result it
		// posts to the main looper.
		new UpdateTask(u, new String[] { u.packageName, u.versionName }).run();
		shadowOf(Looper.getMainLooper()).idle();
		// An identity comparison: any newly shown dialog replaces the latest one.
		if (ShadowDialog.getLatestDialog() != before)
			return "dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
		return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null;
	}

	@Test
	public void settingsRowChecksShowsChangelogDownloadsAndInstalls() throws Exception {
		byte[] apk = offer("1.1.0", 3000);
		changes("en_US", "  Faster start ", "Fixes");
		changes("fr_FR", "Démarrage plus rapide");
		SettingsFragment2.GeneralPreferenceFragment page = new SettingsFragment2.GeneralPreferenceFragment();
		Bundle args = new Bundle();
		args.putString("settings", "prefs_advanced");
		page.setArguments(args);
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

		Preference row = page.findPreference("app_update");
		// Calls the row's click listener directly, as a tap would.
		row.getOnPreferenceClickListener().onPreferenceClick(row);
		AlertDialog dialog = waitFor(ShadowAlertDialog::getLatestAlertDialog);
		// Under Robolectric's default locale the en_US file is chosen and its lines come back
		// trimmed and joined with "\n"; the French file is ignored.
		assertEquals("Faster start\nFixes", shadowOf(dialog).getMessage().toString());
		// Accepting starts the download; the install intent appears only once it completes.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent install = waitFor(() -> shadowOf(activity).getNextStartedActivity());
		// The APK is saved under the external Download folder as xapp-<package>.apk and must match
		// the offered bytes exactly.
		File saved = new File(Environment.getExternalStorageDirectory(), "Download/xapp-" + PKG + ".apk");
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The URI is the ".appupdate" authority followed by the file's absolute path.
		assertEquals("content://" + PKG + ".appupdate" + saved.getAbsolutePath(), install.getData().toString());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Registered only now, so the intent checks above do not depend on the provider; reading
		// through it must return the same bytes.
		Robolectric.setupContentProvider(AppUpdateProvider.class, PKG + ".appupdate");
		// left open: closing a ParcelFileDescriptor needs --add-opens java.base/java.io under Java 17
		InputStream in = activity.getContentResolver().openInputStream(install.getData());
		assertArrayEquals(apk, in.readAllBytes());
	}

	@Test
	public void offeredVersionIsComparedWithInstalledOne() throws Exception {
		// The loop expects message 0 for "newer" and 2 for "same"; in the last two rows the number
		// 1 beats "x" either way round, so "1.0.x" offered against "1.0.1" is not newer.
		String[][] cases = {
				// offered, installed, newer?
				{ "1.0.1", "1.0.0", "newer" },
				{ "1.0", "1.0.0.0", "same" },          // trailing zeros
				{ "1.0.0-final", "1", "same" },        // release aliases
				{ "1.10", "1.9", "newer" },            // numbers, not strings
				{ "1.1-rc1", "1.1", "same" },          // qualifier before release
				{ "1.1", "1.1-beta-2", "newer" },
				{ "1.1b2", "1.1-alpha-3", "newer" },   // b followed by a digit = beta
				{ "1.1-sp", "1.1", "newer" },          // sp after release
				{ "1.0.1", "1.0.x", "newer" },         // a number beats a string
				{ "1.0.x", "1.0.1", "same" },
		};
		// Creates the folder's files once; each case then rewrites only "version".
		offer("0", 10);
		for (String[] c : cases) {
			Files.write(new File(dir, "version").toPath(), c[0].getBytes(StandardCharsets.UTF_8));
			// Sets the versionName the package manager reports for the app, which the AppUpdater
			// built next reads.
			shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PKG).versionName = c[1];
			AppUpdater u = new AppUpdater(activity, false);
			int[] what = { -1 };
			// This handler records the message's what instead of showing UI, so each case can be
			// read after one idle.
			u.handler = new Handler(Looper.getMainLooper(), m -> { what[0] = m.what; return true; });
			new UpdateTask(u, new String[] { u.packageName, u.versionName }).run();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(c[0] + " vs " + c[1], c[2].equals("newer") ? 0 : 2, what[0]);
		}
		// The folder still offers the last case, "1.0.x" against installed "1.0.1", which is not
		// newer, so the check ends in the up-to-date toast.
		assertEquals("XCDVR is up to date", check(true));
		// With showResultToast false the same result shows neither toast nor dialog, so check
		// returns null.
		assertNull("no toast unless asked", check(false));
	}

	@Test
	@Config(qualifiers = "b+zh+Hans+CN")
	public void changelogForLocaleCutToFiveCharacters() throws Exception {
		offer("2.0", 10);
		// The locale prints as "zh_CN_#Hans"; its first five characters name the zh_CN file, which
		// is chosen over en_US.
		changes("zh_CN", "更快");
		changes("en_US", "Faster");
		assertEquals("更快", new UpdateClient(activity).fetchUpdateInfo(PKG, "1.0.0").changelog);
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void withoutChangelogForLocaleDialogNamesVersionAndApp() throws Exception {
		offer("2.0", 10);
		changes("en_US", "Faster");
		// German has no changes file and en_US is not used in its place, so the dialog falls back
		// to naming the version and the app.
		assertEquals("dialog: Version 2.0 of XCDVR is available. Update now?", check(true));
	}

	@Test
	public void failuresToast() throws Exception {
		offer("2.0", 10);
		AppUpdater u = new AppUpdater(activity, false);
		// The offer is fetched while the files still exist; deleting them afterwards makes only
		// the download fail.
		u.updateInfo = u.client.fetchUpdateInfo(u.packageName, u.versionName);
		for (File f : dir.listFiles())
			f.delete();
		AppUpdater.startDownload(u);
		assertEquals("Could not download the update", waitFor(ShadowToast::getTextOfLatestToast));
		// A failed download starts no install activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// With the server stopped the check itself fails and ends in the failure toast.
		server.stop();
		assertEquals("Could not check for updates", check(true));
	}

	@Test
	public void sizeFormatAndProgressInTheFilesUnit() throws Exception {
		UpdateClient client = new UpdateClient(activity);
		// Zero gives the plain string "0"; other sizes give a format pattern whose unit depends on
		// the size: B below 1024, kB from 1024, and MB for 5 MiB.
		assertEquals("0", client.formatSize(0));
		assertEquals("%1d/%2d B", client.formatSize(1023));
		assertEquals("%1d/%2d kB", client.formatSize(1024));
		assertEquals("%1d/%2d MB", client.formatSize(5L << 20));
		// progressValue counts in the same unit: 2047 bytes are 1 kB after integer division by
		// 1024, and 5 MiB plus 1000 bytes are 5 MB.
		assertEquals(1, client.progressValue(2047));
		assertEquals(5, client.progressValue((5L << 20) + 1000));

		// (5 << 19) + 100 = 2 621 540 bytes, which falls in MB, and 2 621 540 / 1 048 576 = 2 by
		// integer division: the maximum asserted below.
		offer("2.0", (5 << 19) + 100); // 2.5 MB: shown as 0..2 MB
		AppUpdater u = new AppUpdater(activity, false);
		u.updateInfo = u.client.fetchUpdateInfo(u.packageName, u.versionName);
		List<Integer> progress = new ArrayList<>();
		// The subclass records every setProgress value, while getMax still reads the real dialog.
		u.pd = new ProgressDialog(activity) {
			@Override
			public void setProgress(int value) {
				progress.add(value);
			}
		};
		new DownloadTask(u, new String[] { u.updateInfo.packageUrl }, u.pd).run();
		assertEquals(2, u.pd.getMax());
		// Progress must never go down and must run from 0 up to the maximum of 2.
		for (int i = 1; i < progress.size(); i++)
			assertTrue(progress.get(i - 1) <= progress.get(i));
		assertEquals(Integer.valueOf(0), progress.get(0));
		assertEquals(Integer.valueOf(2), progress.get(progress.size() - 1));
	}

	@Test
	public void providerAnswersTypeNameAndSize() throws Exception {
		File apk = tmp.newFile("x.apk");
		Files.write(apk.toPath(), new byte[1234]);
		// The URI is built for the ".appupdate" authority before AppUpdateProvider is registered;
		// the provider must then report the APK MIME type, the file's name and its 1234-byte
		// length.
		Uri uri = UriProvider.forAuthority(activity, PKG + ".appupdate").getUriForFile(apk);
		Robolectric.setupContentProvider(AppUpdateProvider.class, PKG + ".appupdate");
		assertEquals("application/vnd.android.package-archive", activity.getContentResolver().getType(uri));
		try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("x.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(1234, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
		}
	}
}
