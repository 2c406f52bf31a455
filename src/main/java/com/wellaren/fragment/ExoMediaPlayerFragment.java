/*
 * Plays one media link at a time and runs a sleep timer that stops playback. MediaManager sends
 * each playMedia call to onPlay, which releases any earlier player, prepares a new one in the
 * background and starts it once it is ready, while setting the shared playing flag and showing the
 * mini player. The timer keeps an end time on the elapsed-realtime clock together with a stored
 * setting. A posted runnable stops playback at that time, or in end-of-episode mode the completion
 * callback does.
 */
package com.wellaren.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.forza.sasol.R;
import com.google.android.material.button.MaterialButton;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.MediaManager;

import java.util.Locale;

import app.home.PlaybackTimerSheet;
import util.ErrorLogger;

/** The player: plays what mediaManager plays; its timer button opens the sleep timer sheet. */
public class ExoMediaPlayerFragment extends Fragment implements MediaManager.Listener {
    public ApplicationContext appContext;
    public MediaPlayer mediaPlayer;
    public boolean endOfEpisode;
    /** elapsedRealtime at which the sleep timer ends; 0 = off. */
    public long timerEnd;
    public Handler handler = new Handler();
    /**
     * Runs at timerEnd, but stops playback only if the timer is still running, and clears the
     * timer first.
     */
    public Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (isTimerRunning()) {
                cancelTimer();
                stop();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        // From here on, every playMedia call reaches this fragment until it is destroyed.
        appContext.mediaManager.listener = this;
    }

    @Override
    public void onDestroy() {
        stop();
        handler.removeCallbacks(timerRunnable);
        // The listener is cleared only if it still points here, so a player registered later keeps
        // getting links.
        if (appContext.mediaManager.listener == this) {
            appContext.mediaManager.listener = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MaterialButton timerButton = new MaterialButton(getContext(), null, R.attr.borderlessButtonStyle);
        timerButton.setIconResource(R.drawable.timer);
        timerButton.setText(R.string.sleep_timer);
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaybackTimerSheet.newInstance().show(getActivity().getSupportFragmentManager(), "playback_timer");
            }
        });
        return timerButton;
    }

    @Override
    public void onPlay(Uri uri) {
        // Releasing the earlier player first keeps at most one MediaPlayer alive.
        stop();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(appContext, uri);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // In end-of-episode mode the finished episode is the timer's end, so the timer
                    // is cleared before stopping.
                    if (isEndOfEpisode()) {
                        cancelTimer();
                    }
                    stop();
                }
            });
            // Playback starts in the prepared callback. The flag and mini player below are set
            // before the media is ready; if an earlier step throws, both are skipped and the flag
            // stays false from stop.
            mediaPlayer.prepareAsync();
            appContext.playerManager.setPlaying(true);
            appContext.miniPlayerController.show();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * With no player it only clears the playing flag.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        appContext.playerManager.setPlaying(false);
    }

    public boolean isTimerRunning() {
        // A running timer needs an end time and a stored value other than -1, the value
        // cancelTimer stores.
        return timerEnd > 0 && appContext.appSettings.getSleepTimer() != -1;
    }

    public boolean isEndOfEpisode() {
        return endOfEpisode && isTimerRunning();
    }

    public void startTimer(int minutes, boolean endOfEpisode) {
        this.endOfEpisode = endOfEpisode;
        // The long literal keeps the product in long range; 30 minutes ends 1,800,000 ms after
        // now.
        timerEnd = SystemClock.elapsedRealtime() + minutes * 60000L;
        appContext.appSettings.setSleepTimer(minutes);
        scheduleTimer();
    }

    public void increaseTimer() {
        // Moves the end by 300,000 ms and reposts the runnable for the new end.
        timerEnd += 5 * 60000L;
        scheduleTimer();
    }

    public void decreaseTimer() {
        // A decrease past now makes scheduleTimer's delay clamp to 0, so the timer fires at once.
        timerEnd -= 5 * 60000L;
        scheduleTimer();
    }

    public void cancelTimer() {
        timerEnd = 0;
        endOfEpisode = false;
        appContext.appSettings.setSleepTimer(-1L);
        handler.removeCallbacks(timerRunnable);
    }

    public void resetTimer() {
        cancelTimer();
    }

    /** "mm:ss" left on the timer, or of the episode in end-of-episode mode. */
    public String getRemainingTime() {
        long left = timerEnd - SystemClock.elapsedRealtime();
        // In end-of-episode mode the episode's duration minus its position replaces the timer's
        // remaining time.
        if (endOfEpisode && mediaPlayer != null) {
            left = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition();
        }
        // Rounds up to whole seconds: 90,500 ms gives 91 s, shown as "01:31"; a negative remainder
        // shows "00:00".
        long seconds = (Math.max(0, left) + 999) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private void scheduleTimer() {
        handler.removeCallbacks(timerRunnable);
        // In end-of-episode mode nothing is posted, so only playback completion ends the timer.
        if (!endOfEpisode) {
            handler.postDelayed(timerRunnable, Math.max(0, timerEnd - SystemClock.elapsedRealtime()));
        }
    }
}
