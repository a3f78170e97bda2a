/*
 * Exercises the camera's files and their playback from the launched app. Each test writes card
 * files into a temporary folder, points the camera service at it through system properties,
 * launches with Start and opens the Files page. Tests then act on FilesFragment and PlayFragment,
 * advancing the app with run. They check the card's files, the listed RecordedFile entries, the
 * RecordStore cache and XMediaPlayer's state. The activity field follows the top activity that
 * Start.run returns, and pause and resume move the activity's lifecycle by reflection. The last
 * two tests build XMediaPlayer or MediaController2 on their own.
 */
package app.files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.dvr.MainActivity;
import app.dvr.RecordStore;
import app.dvr.RecordedFile;
import com.calrodor.android.apps.xcdvr11.R;
import com.calrodor.android.xiot.devices.XCamera;
import com.calrodor.android.xiot.devices.XUFSCameraService;
import dialogs.MediaController2;
import ui.widget.SwipeView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import javax.imageio.ImageIO;

import start.Start;

/** Jobs 8 and 9: the camera's files and their playback, run from the start command with the camera stand-in's card. */
@RunWith(RobolectricTestRunner.class)
public class CameraFilesTest {

    /**
     * Every card file gets this modification time, and each listed file's timeMillis must equal
     * it.
     */
    static final long TIME = 1767322800000L; // 2026-01-02 03:00:00 UTC

    /**
     * A fresh folder for each test serves as the card's root.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Replaced after each run, since the app may have moved to another activity.
     */
    Activity activity;
    FilesFragment files;

    @After
    public void clearCamera() {
        // System properties last for the whole JVM, so they are cleared for the next test.
        System.clearProperty("xufscamera.card");
        System.clearProperty("xufscamera.cameras");
    }

    /** A card file: a video of the given seconds (4-byte length + JPEG each) or, with 0, a picture. */
    void cardFile(String path, int seconds) throws Exception {
        // One 64x36 JPEG, encoded once and copied into every record.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // Math.max makes a picture (seconds 0) write one bare JPEG. A video of n seconds
            // writes n records, each a big-endian int length from DataOutputStream followed by the
            // JPEG, so cardFile(path, 2) writes two length-prefixed copies.
            for (int i = 0; i < Math.max(seconds, 1); i++) {
                if (seconds > 0) {
                    out.writeInt(jpeg.size());
                }
                jpeg.writeTo(out);
            }
        }
        // Set after the stream is closed, because writing afterwards would move the time again.
        file.setLastModified(TIME);
    }

    void openFiles() throws Exception {
        // The front camera gets a 20-second video, a 2-second video and a picture; the rear gets
        // only picture 5. Two cameras are declared, so the switch button shows.
        cardFile("FRONT/MOVI0001.avi", 20);
        cardFile("FRONT/LOCK0002.avi", 2);
        cardFile("FRONT/PICT0001.jpg", 0);
        cardFile("REAR/PICT0005.jpg", 0);
        System.setProperty("xufscamera.card", folder.getRoot().getPath());
        System.setProperty("xufscamera.cameras", "2");
        for (int i = 0; i < 4; i++) {
            // i / 2 and i % 2 cover (0,0), (0,1), (1,0) and (1,1), clearing every slot earlier
            // tests filled.
            RecordStore.clearSlot(i / 2, i % 2); // a new process
        }
        activity = Start.launch(5);
        ((MainActivity) activity).showFragmentByTag("Files");
        // Two more seconds let the list request reach the card and its reply come back before the
        // fragment is read.
        run(2);
        files = (FilesFragment) Start.visibleFragment(activity);
    }

    void run(long seconds) {
        activity = Start.run(activity, seconds);
    }

    /** Clicks item index of the swipe menu of the row at position. */
    void menu(int position, int index) {
        // getView with no convertView builds a new SwipeView and its menu off screen and stores
        // position in it. The clicked item therefore reports that position to the list's menu
        // listener.
        SwipeView row = (SwipeView) files.listView.getAdapter().getView(position, null, files.listView);
        row.menuView.getChildAt(index).performClick();
        // One second lets the camera's reply and the page's refresh go through.
        run(1);
    }

    /** The system pauses the activity, keeping its window (a dialog comes on top); resume takes it back. */
    void pause() {
        // performPause and performResume are called by name on Activity, outside any controller,
        // so the activity and its fragments see the lifecycle change while the window stays.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
    }

    void resume() {
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "dialog gone"));
    }

    File card(String path) {
        return new File(folder.getRoot(), path);
    }

    PlayFragment tap(int position) {
        // A null view is passed and the position doubles as the id; three seconds let the play
        // page open and load.
        files.listView.performItemClick(null, position, position);
        run(3);
        return (PlayFragment) Start.visibleFragment(activity);
    }

    @Test
    public void filesAreListedLockedUnlockedDeletedAndTappedOpen() throws Exception {
        openFiles();
        RecordedFile first = files.files.get(0);
        assertEquals(Arrays.asList("MOVI0001.avi", "LOCK0002.avi"), Arrays.asList(first.fileName, files.files.get(1).fileName));
        assertEquals(2, files.files.get(1).type);
        assertEquals(TIME, first.timeMillis);
        // The page shows the very list object cached in slotsA[0], not a copy.
        assertSame(files.files, RecordStore.slotsA[0].items);
        assertEquals(View.VISIBLE, files.switchButton.getVisibility());
        SwipeView row = (SwipeView) files.listView.getChildAt(0);
        assertNotNull(((ImageView) row.contentView.findViewById(R.id.iv_thumb)).getDrawable()); // thumbnail, command 10

        // Menu item 0 deletes and item 1 toggles the lock, renaming or removing the card file:
        // MOVI0001 becomes LOCK0001, then LOCK0002 becomes MOVI0002, which is then deleted.
        menu(1, 0); // a locked file only toasts
        assertEquals(files.getString(R.string.file_locked), ShadowToast.getTextOfLatestToast());
        assertTrue(card("FRONT/LOCK0002.avi").exists());
        menu(0, 1); // lock (21)
        assertTrue(card("FRONT/LOCK0001.avi").exists());
        // The cached list also shows row 0 as locked.
        assertEquals(2, RecordStore.slotsA[0].items.get(0).type);
        menu(1, 1); // unlock (22)
        assertTrue(card("FRONT/MOVI0002.avi").exists());
        menu(1, 0); // delete (20)
        assertFalse(card("FRONT/MOVI0002.avi").exists());
        assertEquals("MOVI0003.avi", files.files.get(1).fileName); // the clip being recorded moved up

        // Checking the picture button asks for the picture list, and run gives the reply time to
        // arrive.
        files.btnImage.setChecked(true); // pictures: deleted with bit 15
        run(2);
        assertEquals("PICT0001.jpg", files.files.get(0).fileName);
        menu(0, 0);
        assertFalse(card("FRONT/PICT0001.jpg").exists());

        files.switchButton.performClick(); // rear camera
        run(2);
        assertEquals(files.getString(R.string.back_camera_text), files.statusText.getText().toString());
        assertEquals(5, files.files.get(0).number);
        // The rear list holds only PICT0005, numbered 5 from its name. Tapping it opens the play
        // page with camera 1, play type 1 and id 5.
        PlayFragment play = tap(0);
        assertEquals(1, play.cameraId);
        assertEquals(1, play.playType);
        assertEquals(5, play.playId);
        assertEquals(View.GONE, play.controller.findViewById(R.id.progressLayout).getVisibility()); // a picture
        assertEquals(View.GONE, play.controller.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playbackTicksPausesSeeksStepsAndStops() throws Exception {
        openFiles();
        PlayFragment play = tap(0);
        XMediaPlayer player = play.player;
        // 20000 ms: one record per second of the 20-second file.
        assertEquals(20000, player.duration); // reply 23
        assertTrue(player.isPlaying());
        play.controller.playPauseButton.performClick(); // command 7
        // States seen in this test are 2 playing, 3 paused, 4 fast forward and 1 stopped. While
        // paused, the position stays put for two seconds.
        assertEquals(3, player.playState);
        int paused = player.position;
        run(2);
        assertEquals(paused, player.position);
        play.controller.playPauseButton.performClick();
        assertEquals(2, player.playState);

        // The bar runs from 0 to 1000, so progress 250 on a 20000 ms file seeks to 250 * 20000 /
        // 1000 = 5000 ms.
        play.controller.seekListener.onProgressChanged(play.controller.progressBar, 250, true); // command 48
        assertEquals(5000, player.position);
        play.controller.ffwdButton.performClick(); // command 30
        // The first fast-forward press shows step 1 and sets seekSeconds to 2.
        assertEquals(activity.getString(R.string.forword_text) + 1, play.statusView.getText().toString());
        assertEquals(4, player.playState);
        assertEquals(2, player.seekSeconds);

        // Playback started at row 0, so previous only toasts, and next opens row 1, the 2-second
        // LOCK0002.
        play.controller.prevButton.performClick();
        assertEquals(activity.getString(R.string.no_previous_item), ShadowToast.getTextOfLatestToast());
        play.controller.nextButton.performClick();
        assertEquals("LOCK0002.avi", play.titleView.getText().toString());
        run(3);
        assertEquals(1, player.playState); // the tick stops at the end
        assertEquals(0, player.position);
        // Jumping to the last playlist index makes next toast instead.
        play.playPos = PlayFragment.playlist.size() - 1;
        play.controller.nextButton.performClick();
        assertEquals(activity.getString(R.string.no_next_item), ShadowToast.getTextOfLatestToast());

        activity.onBackPressed(); // command 8 on pause
        run(1);
        // Leaving releases the player and brings the files page back.
        assertNull(play.player);
        assertSame(files, Start.visibleFragment(activity));
    }

    @Test
    public void repliesAreParsedAndCachedForThirtyMinutes() throws Exception {
        openFiles();
        // Entries are name_time pairs separated by commas and end in a count. bad and PICTx fail
        // to parse; LOCK0007 gets type 2 and FILE0009.xyz gets 0, leaving two rows.
        files.onFilesReceived("LOCK0007.avi_20260102030000,bad,PICTx,FILE0009.xyz_20260102030000,4".getBytes());
        run(1);
        assertEquals(2, files.files.size()); // malformed entries are skipped, unknown names listed as videos
        assertEquals(Arrays.asList(2, 0), Arrays.asList(files.files.get(0).type, files.files.get(1).type));
        assertSame(files.files, RecordStore.slotsA[0].items); // a list led by a locked video caches as videos

        // Aged 29 minutes, the cache is under its 30-minute limit, so loadFiles shows it as it is
        // and opens no dialog. That is why progressDialog is cleared first.
        ArrayList<RecordedFile> cached = new ArrayList<>(Arrays.asList(new RecordedFile(8, 0, "20260102030000")));
        RecordStore.setSlot(0, 0, cached);
        RecordStore.slotsA[0].timestamp -= 29 * 60 * 1000;
        files.progressDialog = null;
        files.loadFiles();
        run(1);
        assertSame(cached, files.files);
        assertNull(files.progressDialog);
        // Two more minutes make 31, so loadFiles asks the card again and shows a dialog, and the
        // card's list replaces the cached one.
        RecordStore.slotsA[0].timestamp -= 2 * 60 * 1000;
        files.loadFiles();
        run(2);
        assertNotNull(files.progressDialog);
        assertEquals("MOVI0001.avi", files.files.get(0).fileName);

        files.onFilesReceived(new byte[0]); // an empty reply or one not ending in a count lists nothing
        files.onFilesReceived("MOVI0001.avi_20260102030000,none".getBytes());
        run(1);
        // The list from the card stays in place.
        assertEquals("MOVI0001.avi", files.files.get(0).fileName);
    }

    @Test
    public void switchesLeaveNoStrayDialogAndTheListSurvivesPauseAndResume() throws Exception {
        openFiles();
        files.btnImage.setChecked(true);
        ProgressDialog first = files.progressDialog;
        files.switchButton.performClick(); // before the pictures come
        assertFalse(first.isShowing());
        run(2);
        // The dialog for the rear list is gone once its reply arrives, and the list holds
        // PICT0005.
        assertFalse(files.progressDialog.isShowing());
        assertEquals(5, files.files.get(0).number);

        pause();
        resume(); // the list is asked for again; until it comes the rows shown still load thumbnails
        files.listView.getAdapter().getView(0, null, files.listView);

        MainActivity main = (MainActivity) activity;
        XCamera camera = main.camera;
        main.camera = null; // a host without a camera: no switch, the list still asked for
        files.onResume();
        assertEquals(View.INVISIBLE, files.switchButton.getVisibility());
        // The camera is restored once the page has paused again.
        files.onPause();
        main.camera = camera;
    }

    @Test
    public void playbackComesBackAfterPauseAndResume() throws Exception {
        // A second front picture, so the picture list holds more than one item.
        cardFile("FRONT/PICT0002.jpg", 0);
        openFiles();
        files.btnImage.setChecked(true);
        run(2);
        files.listView.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle(); // the picture opens
        PlayFragment play = (PlayFragment) Start.visibleFragment(activity);
        pause(); // within the half second before the picture is loaded again
        run(1);
        // The pause releases the player; the resume builds a new one, wired to the controller and
        // still on PICT0001.
        assertNull(play.player);
        resume();
        run(2);
        assertNotNull(play.player);
        assertTrue(play.player.isPlaying());
        assertSame(play.player, play.controller.mediaPlayer);
        assertEquals("PICT0001.jpg", play.titleView.getText().toString());

        play.player.onFrame(new byte[640], 16000); // audio: the writer thread ends with the player
        Thread writer = play.player.audioOutput.writerThread;
        activity.onBackPressed();
        run(1);
        // join waits up to 2 s for the writer to end after the back press.
        writer.join(2000);
        assertFalse(writer.isAlive());
    }

    @Test
    public void playWithoutAListStepsItsSpeed() throws Exception {
        openFiles();
        // Play opens with an id and a title but not from the list, so no playlist is set; fast
        // forward must still step.
        Bundle args = new Bundle();
        args.putInt("id", 1);
        args.putString("title", "MOVI0001.avi");
        ((MainActivity) activity).showFragmentWithArgs("Play", args);
        run(2);
        PlayFragment play = (PlayFragment) Start.visibleFragment(activity);
        assertNull(PlayFragment.playlist);
        play.controller.ffwdButton.performClick();
        assertEquals(activity.getString(R.string.forword_text) + 1, play.statusView.getText().toString());
        assertEquals("MOVI0001.avi", play.titleView.getText().toString());
    }

    @Test
    public void aListComingAfterThePageWasLeftIsOnlyCached() throws Exception {
        openFiles();
        activity.onBackPressed();
        run(1);
        XUFSCameraService.sendCommand2(5, 0x8000, 0, null); // the reply to a request the page made
        run(1);
        // The page is gone, so the reply only fills slotsB[0], led by PICT0001, while the camera's
        // reading thread keeps running.
        assertEquals("PICT0001.jpg", RecordStore.slotsB[0].items.get(0).fileName);
        assertTrue(Start.camera.get().worker.isAlive()); // the camera reads on
    }

    @Test
    public void audioWriterEndsWhenTheRateChanges() throws Exception {
        // A player with no page: the first frame at 16000 starts a writer thread, and a frame at
        // 32000 replaces it.
        XMediaPlayer player = new XMediaPlayer();
        player.onFrame(new byte[640], 16000);
        Thread first = player.audioOutput.writerThread;
        player.onFrame(new byte[640], 32000);
        first.join(2000);
        assertFalse(first.isAlive());
        assertTrue(player.audioOutput.writerThread.isAlive());
        // The remaining writer is interrupted so it doesn't outlive the test.
        player.audioOutput.writerThread.interrupt();
    }

    @Test
    public void controllerFormatsTimeAndScalesProgressAndPlayerStatesPlay() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaController2 controller = new MediaController2(activity, true);
        controller.setAnchorView(new FrameLayout(activity));
        XMediaPlayer player = new XMediaPlayer();
        controller.setMediaPlayer(player);
        // 3725000 ms is 3725 s, or 1 h 2 min 5 s. Under an hour, only minutes and seconds show,
        // each padded to two digits.
        assertEquals("1:02:05", controller.stringForTime(3725000));
        assertEquals("01:05", controller.stringForTime(65000));
        player.position = 30000;
        player.duration = 120000;
        // 30000 of 120000 ms is a quarter, which is 250 on the bar's 1000 scale. The time text
        // shows the duration.
        controller.updateProgress();
        assertEquals(250, controller.progressBar.getProgress());
        assertEquals("02:00", controller.timeText.getText().toString());
        // Only states 2, 4 and 5 count as playing.
        for (int state = 1; state <= 5; state++) {
            player.playState = state;
            assertEquals(state == 2 || state == 4 || state == 5, player.isPlaying());
        }
    }
}
