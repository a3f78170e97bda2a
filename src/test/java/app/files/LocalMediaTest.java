/*
 * Robolectric tests for the local snapshots list and the local player, run on real files the test
 * writes under /sdcard/XCDVR/Videos and /sdcard/XCDVR/Images. Every folder and file it creates
 * goes into made and is deleted in reverse order after each test, leaving folders that already
 * existed alone. Native graphics mode makes the JPEG bitmaps real, so picture widths and icon
 * pixels can be compared. The helpers idle the main looper a second before reading the list, and
 * tap stands in for the system by running the player's surface callbacks after opening a row.
 */
package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrodor.android.apps.xcdvr11.R;
import com.calrodor.android.apps.xcdvr2.MainActivity;
import com.calrodor.android.xiot.devices.XUFSCameraService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import start.Start;
import ui.widget.SwipeView;

/** Jobs 10 and 11 on files the test puts in the app's own folders (/sdcard/XCDVR/...), removed afterwards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalMediaTest {
    /**
     * Both folders sit under the same parent, so making one can create it for the other.
     */
    static final String VIDEOS = "/sdcard/XCDVR/Videos", IMAGES = "/sdcard/XCDVR/Images";
    /**
     * Kept in creation order, parents before children, so walking it backwards empties each folder
     * before deleting it.
     */
    final List<File> made = new ArrayList<>();
    MainActivity main;
    SnapshotsFragment snaps;

    /**
     * Creates parents first and records only folders it made; with /sdcard present, making Videos
     * records XCDVR and then Videos.
     */
    void mkdirs(File d) {
        if (d.exists()) return;
        mkdirs(d.getParentFile());
        // Fails the test instead of going on without the folder.
        assertTrue("cannot make " + d, d.mkdir());
        made.add(d);
    }

    File put(String dir, String name) throws Exception {
        mkdirs(new File(dir));
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The width encodes the name: "a.jpg" gives 50 px and "bbb.jpg" 70 px, which lets the
            // picture tests tell which file is shown.
            if (name.toLowerCase().endsWith(".jpg")) { // a real picture, width set by the name's length
                Bitmap.createBitmap(10 * name.length(), 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                // Any other name gets one byte plus a registered 60000 ms media entry, so the
                // shadow player can open and prepare it.
                out.write(1);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
            }
        }
        made.add(f);
        return f;
    }

    void remove(String under) {
        // Newest first, by path prefix; entries stay in the list and the result of delete is
        // ignored, so a later call on a removed path does nothing.
        for (int i = made.size() - 1; i >= 0; i--) if (made.get(i).getPath().startsWith(under)) made.get(i).delete();
    }

    @After
    public void removeMade() {
        // "/" matches every path, so everything made is deleted.
        remove("/");
    }

    static void idle(long seconds) {
        // Moves the main looper's clock forward by that many seconds, running every task that
        // falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Starts the app (the camera service left unbound: no device) and opens the local snapshots page. */
    void openSnapshots() {
        ComponentName service = new ComponentName(RuntimeEnvironment.getApplication(), XUFSCameraService.class);
        // No bindable service means no device, so the page works only from local files.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(service);
        // Start.launch(4) returns the activity, which is cast to MainActivity to reach its
        // snapshots field.
        main = (MainActivity) Start.launch(4);
        main.showFragmentByTag("Snapshots");
        idle(1);
        snaps = main.snapshotsFragment;
    }

    SwipeView row(int i) {
        // Idling first lets a pending list refresh land before the row is read.
        idle(1);
        return (SwipeView) snaps.fileList.getChildAt(i);
    }

    String rowText(int i, int id) {
        return ((TextView) row(i).contentView.findViewById(id)).getText().toString();
    }

    int rows() {
        idle(1);
        return snaps.fileList.getChildCount();
    }

    /** Taps a row and plays the system's part: the player's surface is created. */
    LocalPlayFragment tap(int i) {
        // The row's view, with its position used as both position and id.
        snaps.fileList.performItemClick(row(i), i, i);
        idle(1);
        LocalPlayFragment play = (LocalPlayFragment) Start.visibleFragment(main);
        SurfaceHolder holder = play.surfaceView.getHolder();
        // The callback list is copied before iterating, so callbacks that change it cannot disturb
        // the loop.
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(play.surfaceView).getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceCreated(holder);
        }
        return play;
    }

    File listed(int i) {
        // The list holds File objects in the order the rows show them.
        return (File) snaps.files.get(i);
    }

    @Test
    public void job10_listsVideosSwipeDeletesTapOpensPlayback() throws Exception {
        put(VIDEOS, "a.mp4");
        put(VIDEOS, "B.MP4");
        put(VIDEOS, "note.txt");
        openSnapshots();
        // The .txt file is left out; "a.mp4" and "B.MP4" both count, whatever the case of the
        // extension.
        assertEquals(2, rows());
        // The row shows a generated name, not the file's own name.
        assertEquals("MOVI-0001.mp4", rowText(1, R.id.tv_name));
        // The time column is the file's last-modified time in this pattern.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(listed(1).lastModified()), rowText(1, R.id.tv_time));

        File first = listed(0), kept = listed(1);
        SwipeView r = row(0);
        // A leftward swipe along the middle of row 0, from 10 px inside the right edge to 10 px
        // from the left, through the middle of the list.
        float y = r.getTop() + r.getHeight() / 2f, w = snaps.fileList.getWidth();
        long t = SystemClock.uptimeMillis();
        snaps.fileList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, y, 0));
        snaps.fileList.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w / 2, y, 0));
        snaps.fileList.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y, 0));
        assertTrue(r.open);
        // The first button behind the opened row deletes its file and refreshes the list.
        r.menuView.getChildAt(0).performClick();
        assertFalse(first.exists());
        assertEquals(1, rows());

        LocalPlayFragment play = tap(0);
        // The player gets the tapped position and the remaining list, which now holds only the
        // kept file.
        assertEquals(0, play.getArguments().getInt("pos"));
        assertEquals(List.of(kept), play.getArguments().getSerializable("files"));
        assertEquals(kept.getName(), play.titleText.getText().toString());
        assertEquals("0 click", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imagesListOnlyJpgAnyCase_missingFolderEmptiesList() throws Exception {
        put(VIDEOS, "v.mp4");
        put(IMAGES, "p.JPG");
        put(IMAGES, "q.jpg");
        put(IMAGES, "r.png");
        openSnapshots();
        // The video list shows only v.mp4; the image button switches to "p.JPG" and "q.jpg", with
        // "r.png" left out.
        assertEquals(1, rows());
        snaps.imageButton.performClick();
        assertEquals(2, rows());
        assertEquals("PICT-0001.jpg", rowText(1, R.id.tv_name));

        // Deleting v.mp4 and then the Videos folder it was made in leaves no video folder to list.
        remove(VIDEOS);
        assertFalse("Videos held files of its own", new File(VIDEOS).exists());
        snaps.videoButton.performClick();
        assertEquals(0, rows());
        // The adapter is empty too, not just the rows on screen.
        assertEquals(0, snaps.fileList.getAdapter().getCount());

        snaps.onFilesReceived(new byte[0]); // a camera list, empty or not ending in a count
        snaps.onFilesReceived("MOVI0001xxxxxv.mp4,none".getBytes());
        // Neither input adds rows.
        assertEquals(0, rows());
    }

    @Test
    public void job11_videoPlaysNextPauseStopAndPlayAgain() throws Exception {
        put(VIDEOS, "v0.mp4");
        put(VIDEOS, "v1.mp4");
        put(VIDEOS, "v2.mp4");
        openSnapshots();
        // The middle file, so both next and previous have somewhere to go.
        LocalPlayFragment play = tap(1);
        ShadowMediaPlayer player = shadowOf(play.mediaPlayer);
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // wrong-state calls fail as on a device
        assertEquals(DataSource.toDataSource(listed(1).getAbsolutePath()), player.getDataSource());
        assertTrue(play.mediaPlayer.isPlaying());

        play.nextView.performClick();
        assertEquals(DataSource.toDataSource(listed(2).getAbsolutePath()), player.getDataSource());
        // Next loads the following file and retitles the page.
        assertEquals(listed(2).getName(), play.titleText.getText().toString());

        play.playPauseView.performClick();
        assertFalse(play.mediaPlayer.isPlaying());
        // Pausing swaps the button's icon to play.
        assertIcon(R.drawable.ic_av_play_light, play.playPauseView);
        play.previousView.performClick(); // paused: the previous file still loads and plays
        assertEquals(DataSource.toDataSource(listed(1).getAbsolutePath()), player.getDataSource());
        assertTrue(play.mediaPlayer.isPlaying());

        // Pause and then play again, which brings back the pause icon.
        play.playPauseView.performClick();
        play.playPauseView.performClick();
        assertIcon(R.drawable.ic_av_pause_light, play.playPauseView);
        // Stop stops playback and resets the icon, and the next press must play again without the
        // player failing.
        play.stopView.performClick();
        assertIcon(R.drawable.ic_av_play_light, play.playPauseView);
        assertFalse(play.mediaPlayer.isPlaying());
        play.playPauseView.performClick();
        assertTrue(play.mediaPlayer.isPlaying());
    }

    @Test
    public void videoPlaysOnAfterPauseAndResume() throws Exception {
        put(VIDEOS, "v0.mp4");
        openSnapshots();
        LocalPlayFragment play = tap(0);
        // The player from before the pause; after resume a different one is expected.
        MediaPlayer released = play.mediaPlayer;
        shadowOf(released).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // a dialog comes on top and goes: the activity pauses and resumes, its surface kept
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "dialog gone"));
        assertNotSame(released, play.mediaPlayer);
        // The new player opens the same file and plays, and pressing play/pause still pauses it.
        assertEquals(DataSource.toDataSource(listed(0).getAbsolutePath()), shadowOf(play.mediaPlayer).getDataSource());
        assertTrue(play.mediaPlayer.isPlaying());
        play.playPauseView.performClick();
        assertFalse(play.mediaPlayer.isPlaying());
    }

    static void assertIcon(int res, ImageView view) {
        // Compared by pixels with sameAs, since the drawable on the view and the one loaded here
        // are different objects.
        Bitmap want = ((BitmapDrawable) view.getContext().getDrawable(res)).getBitmap();
        assertTrue(want.sameAs(((BitmapDrawable) view.getDrawable()).getBitmap()));
    }

    static int shownWidth(LocalPlayFragment play) {
        return ((BitmapDrawable) play.thumbnailView.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void job11_picturesDecodedWithToastsAtListEnds() throws Exception {
        put(IMAGES, "a.jpg");
        put(IMAGES, "bbb.jpg");
        openSnapshots();
        snaps.imageButton.performClick();
        LocalPlayFragment play = tap(0);
        assertEquals(View.VISIBLE, play.thumbnailLayout.getVisibility());
        // Pictures show in the thumbnail layout; row 0's width is 10 times its name's length.
        assertEquals(10 * listed(0).getName().length(), shownWidth(play));

        // At the first item, previous only toasts.
        play.previousView.performClick();
        assertEquals("No previous item", ShadowToast.getTextOfLatestToast());
        play.nextView.performClick();
        assertEquals(10 * listed(1).getName().length(), shownWidth(play));
        // At the last item, next only toasts and the title stays on that item.
        play.nextView.performClick();
        assertEquals("No next item", ShadowToast.getTextOfLatestToast());
        assertEquals(listed(1).getName(), play.titleText.getText().toString());
    }

    @Test
    public void stepTextsCycle_barHidesFiveSecondsAfterLastTouch() throws Exception {
        put(VIDEOS, "v.mp4");
        openSnapshots();
        LocalPlayFragment play = tap(0);
        String back = main.getString(R.string.backward_text), fwd = main.getString(R.string.forword_text);
        // Backward steps cycle through 1, 2 and 0 on each press, and forward shows 1 on its first
        // press.
        for (String n : new String[] { "1", "2", "0", "1" }) {
            play.backView.performClick();
            assertEquals(back + n, play.statusText.getText().toString());
        }
        play.forwardView.performClick();
        assertEquals(fwd + "1", play.statusText.getText().toString());

        // A press at 4 s restarts the 5 s timer, so the bar is still up at 8 s and hidden at 9 s.
        idle(4);
        play.forwardView.performClick();
        idle(4);
        assertEquals(View.VISIBLE, play.controlBar.getVisibility());
        idle(1);
        assertEquals(View.INVISIBLE, play.controlBar.getVisibility());

        View root = play.getView();
        long t = SystemClock.uptimeMillis();
        // A touch on the page toggles the bar: the first shows it, the same touch again hides it.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, root.getWidth() / 2f, root.getHeight() / 4f, 0));
        assertEquals(View.VISIBLE, play.controlBar.getVisibility());
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, root.getWidth() / 2f, root.getHeight() / 4f, 0));
        assertEquals(View.INVISIBLE, play.controlBar.getVisibility());
    }
}
