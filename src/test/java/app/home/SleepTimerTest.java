/*
 * Tests the sleep-timer sheet opened from the bottom-sheet player: starting, adjusting and
 * stopping the timer, the player stopping when the time runs out, and what the player fragment
 * gives up when destroyed. setUp keeps the ActivityController so a test can destroy the activity
 * later. openSheet clicks the player's view, idles the main looper and fetches the sheet by its
 * tag. play registers a one-hour audio with ShadowMediaPlayer and starts it through mediaManager.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.forza.sasol.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.ExoMediaPlayerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import app.dialog.MaxWidthBottomSheetDialog;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    /**
     * Kept so aDestroyedPlayerReleasesWhatItHolds can destroy the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ExoMediaPlayerFragment player;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        player = (ExoMediaPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("bottom_sheet_frame");
    }

    private PlaybackTimerSheet openSheet() {
        player.getView().performClick();
        // DialogFragment.show commits its transaction later, so the looper is idled before the
        // sheet is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (PlaybackTimerSheet) activity.getSupportFragmentManager().findFragmentByTag("playback_timer");
    }

    @Test
    public void startChangeAndStopTheTimer() {
        PlaybackTimerSheet sheet = openSheet();
        assertTrue(sheet.getDialog() instanceof MaxWidthBottomSheetDialog);
        assertEquals("30 min", sheet.speedText.getText().toString());
        sheet.startButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isTimerRunning());

        sheet = openSheet();
        // While the timer runs, a reopened sheet has its ticker posted. Cancelling the dialog must
        // remove it, whatever way the dialog is dismissed.
        assertTrue(sheet.handler.hasCallbacks(sheet.ticker));
        sheet.getDialog().cancel(); // back, a tap outside or a swipe
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.handler.hasCallbacks(sheet.ticker));

        sheet = openSheet();
        assertEquals("30:00", sheet.remainingText.getText().toString());
        // Each plus or minus press moves the time by 5 minutes: 30:00 becomes 35:00, and two minus
        // presses make 25:00.
        sheet.plusButton.performClick();
        assertEquals("35:00", sheet.remainingText.getText().toString());
        sheet.minusButton.performClick();
        sheet.minusButton.performClick();
        assertEquals("25:00", sheet.remainingText.getText().toString());
        sheet.stopButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isTimerRunning());

        openSheet().closeButton.performClick();
        // After stop and close, the stored sleep timer reads -1.
        assertEquals(-1L, activity.appContext.appSettings.getSleepTimer());
    }

    private void play() {
        Uri audio = Uri.parse("http://127.0.0.1/talk.mp3");
        // 3600000 ms is 60 minutes, so the audio outlasts the 30-minute timer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, audio), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        activity.appContext.mediaManager.playMedia(audio);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.mediaPlayer.isPlaying());
    }

    @Test
    public void thePlayerStopsWhenTheTimerRunsOut() {
        play();

        openSheet().startButton.performClick();
        // At 29 minutes, playback still runs. The one more minute below reaches 30, which releases
        // the player, ends the timer and clears playerManager.playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertTrue(player.mediaPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(player.mediaPlayer);
        assertFalse(player.isTimerRunning());
        assertFalse(activity.appContext.playerManager.playing);
    }

    @Test
    public void aDestroyedPlayerReleasesWhatItHolds() {
        play();
        player.startTimer(30, false);
        // destroy() runs the whole activity teardown while audio plays and the timer is set.
        controller.destroy();
        assertNull(player.mediaPlayer);
        assertFalse(player.handler.hasCallbacks(player.timerRunnable));
        assertNull(activity.appContext.mediaManager.listener);
    }
}
