/*
 * Bottom sheet that sets up a sleep timer on the player fragment found by the tag
 * "bottom_sheet_frame". A wheel offers values 0 to 180 in steps of 5, and an end-of-episode toggle
 * disables the wheel. While the timer runs, the remaining time is shown and refreshed once a
 * second by a Handler runnable, with plus and minus buttons to adjust it; otherwise the start view
 * is shown. The start, stop and close buttons each act on the timer, dismiss the sheet and notify
 * dismissListener. The ticker must be removed whenever the sheet stops, so it does not keep
 * touching views.
 */
package app.home;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellaren.fragment.ExoMediaPlayerFragment;
import com.forza.sasol.R;
import com.google.android.material.button.MaterialButton;
import com.lantouzi.wheelview.WheelView;

import java.util.ArrayList;
import java.util.List;

import util.ErrorLogger;

public class PlaybackTimerSheet extends MenuBottomSheetFragment {
    public ExoMediaPlayerFragment playerFragment;

    public TextView remainingSubtitle;
    public TextView speedText;
    public TextView remainingText;
    public ImageButton plusButton;
    public ImageButton minusButton;
    public RelativeLayout timerOnLayout;
    public LinearLayout timerOffLayout;

    /**
     * Labels "0", "5", … "180": index n holds n * 5, and the start button parses the selected
     * label back to an int.
     */
    public List<String> speeds;
    public WheelView speedWheel;
    public MaterialButton closeButton;
    public MaterialButton endOfEpisodeButton;
    public View startButton;
    public View stopButton;

    /**
     * Created with the sheet and bound to the looper of the thread that builds it; ticker posts go
     * through this one instance, so removeCallbacks can find them.
     */
    public Handler handler = new Handler();
    // Refreshes the remaining time once a second while the sheet is shown.
    public Runnable ticker = new Runnable() {
        @Override
        public void run() {
            try {
                updateTimerViews();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // Reposts even after an exception, so the loop keeps running until stopTicking removes
            // it.
            handler.postDelayed(this, 1000);
        }
    };

    public PlaybackTimerSheet() {
    }

    public static PlaybackTimerSheet newInstance() {
        PlaybackTimerSheet fragment = new PlaybackTimerSheet();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.media_player_timer_control, container, false);

        remainingSubtitle = view.findViewById(R.id.media_player_timer_remaining_subtitle);
        remainingText = view.findViewById(R.id.media_player_timer_remaining);
        plusButton = view.findViewById(R.id.media_player_timer_plus);
        minusButton = view.findViewById(R.id.media_player_timer_minus);
        timerOnLayout = view.findViewById(R.id.media_palyer_timer_on);
        timerOffLayout = view.findViewById(R.id.media_player_timer_off);
        speedText = view.findViewById(R.id.media_player_speed_wheel_text);
        speedWheel = view.findViewById(R.id.media_player_speed_wheel);
        endOfEpisodeButton = view.findViewById(R.id.media_player_endofepisode);
        closeButton = view.findViewById(R.id.media_player_close);
        startButton = view.findViewById(R.id.media_player_start);
        stopButton = view.findViewById(R.id.media_player_stop);

        // The sheet must only be shown while a fragment with this tag exists, because
        // playerFragment is used below without a check.
        playerFragment = (ExoMediaPlayerFragment) getActivity().getSupportFragmentManager().findFragmentByTag("bottom_sheet_frame");
        if (appContext.themeManager.isDarkTheme()) {
            view.findViewById(R.id.media_player_frame).setBackgroundResource(R.drawable.bottomsheet_top_rounded_shape_dark);
        } else {
            view.findViewById(R.id.media_player_frame).setBackgroundResource(R.drawable.bottomsheet_top_rounded_shape_light);
        }

        // For a running timer, the remaining time is filled in at once and then ticking starts, so
        // the first value does not wait a second; in end-of-episode mode plus and minus are
        // INVISIBLE, keeping their layout space.
        if (playerFragment.isTimerRunning()) {
            timerOnLayout.setVisibility(View.VISIBLE);
            timerOffLayout.setVisibility(View.GONE);
            updateTimerViews();
            startTicking();
            if (playerFragment.isEndOfEpisode()) {
                plusButton.setVisibility(View.INVISIBLE);
                minusButton.setVisibility(View.INVISIBLE);
            } else {
                plusButton.setVisibility(View.VISIBLE);
                minusButton.setVisibility(View.VISIBLE);
            }
        } else {
            timerOnLayout.setVisibility(View.GONE);
            timerOffLayout.setVisibility(View.VISIBLE);
        }

        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refreshes right after the change instead of waiting for the next tick.
                playerFragment.increaseTimer();
                updateTimerViews();
            }
        });

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playerFragment.decreaseTimer();
                updateTimerViews();
            }
        });

        speeds = new ArrayList<>();
        // 37 entries give 0 through 180 in steps of 5.
        for (int i = 0; i < 37; i++) {
            speeds.add(String.valueOf(i * 5));
        }

        if (appContext.themeManager.isDarkTheme()) {
            speedWheel.setMarkColor(getResources().getColor(R.color.speedwheel_mark_dark));
            speedWheel.setHighlightColor(getResources().getColor(R.color.speedwheel_hightlight_dark));
            speedText.setTextColor(getResources().getColor(R.color.speedwheel_hightlight_dark));
            remainingText.setTextColor(getResources().getColor(R.color.bottomsheet_text_dark));
            remainingSubtitle.setTextColor(getResources().getColor(R.color.bottomsheet_text_dark));
        } else {
            speedWheel.setMarkColor(getResources().getColor(R.color.speedwheel_mark_light));
            speedWheel.setHighlightColor(getResources().getColor(R.color.speedwheel_hightlight_light));
            speedText.setTextColor(getResources().getColor(R.color.speedwheel_hightlight_light));
            remainingText.setTextColor(getResources().getColor(R.color.bottomsheet_text_light));
            remainingSubtitle.setTextColor(getResources().getColor(R.color.bottomsheet_text_light));
        }

        // The subtitle is the lowercase end-of-episode string and appears only in that mode;
        // INVISIBLE keeps its space so the layout does not shift.
        remainingSubtitle.setText(getString(R.string.end_of_episode).toLowerCase());
        if (playerFragment.isEndOfEpisode()) {
            remainingSubtitle.setVisibility(View.VISIBLE);
        } else {
            remainingSubtitle.setVisibility(View.INVISIBLE);
        }

        // Marks index 1, the "5" entry, as the lowest selectable index, leaving "0" at index 0
        // below it.
        speedWheel.setMinSelectableIndex(1);
        speedWheel.setItems(speeds);
        speedWheel.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onWheelItemChanged(WheelView wheelView, int index) {
                // The label follows every change while the wheel scrolls; the final selection
                // callback does nothing extra.
                updateSpeedText(index);
            }
            @Override
            public void onWheelItemSelected(WheelView wheelView, int index) {

            }
        });

        endOfEpisodeButton.addOnCheckedChangeListener(new MaterialButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MaterialButton button, boolean isSelected) {
                // applyEndOfEpisodeState ends with setChecked on the same value, and
                // MaterialButton only notifies listeners when the checked state actually changes,
                // so this does not loop.
                applyEndOfEpisodeState(isSelected);
            }
        });

        // Runs after the items and listener are set, so the wheel and label show the default
        // value; it also resets the end-of-episode toggle to off each time the view is built.
        selectDefaultSpeed();

        if (appContext.themeManager.isDarkTheme()) {
            closeButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_dark));
        } else {
            closeButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_light));
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close stops the ticker, resets playback speed to 1 and skip-silence to off in
                // appSettings, restores the wheel default, resets the timer, and then dismisses;
                // the listener receives a null dialog.
                stopTicking();
                appContext.appSettings.setPlaybackSpeed(1f);
                appContext.appSettings.setSkipSilence(false);
                selectDefaultSpeed();
                playerFragment.resetTimer();
                dismiss();
                if (dismissListener != null) {
                    dismissListener.onDismiss(null);
                }
            }
        });

        if (appContext.themeManager.isDarkTheme()) {
            startButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_dark));
        } else {
            startButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_light));
        }
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Parses the label at the wheel's position, e.g. position 6 gives "30" and so 30,
                // and passes it along with the end-of-episode toggle state.
                playerFragment.startTimer(Integer.parseInt(speeds.get(speedWheel.getSelectedPosition())),
                        endOfEpisodeButton.isChecked());
                dismiss();
                if (dismissListener != null) {
                    dismissListener.onDismiss(null);
                }
            }
        });

        if (appContext.themeManager.isDarkTheme()) {
            stopButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_dark));
        } else {
            stopButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_light));
        }
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ticker is removed before the timer is cancelled and the sheet dismissed.
                stopTicking();
                playerFragment.cancelTimer();
                dismiss();
                if (dismissListener != null) {
                    dismissListener.onDismiss(null);
                }
            }
        });

        updateModeViews();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Removing the ticker here keeps it from updating views after they are destroyed.
        stopTicking();
        super.onDestroyView();
    }

    private void updateSpeedText(int index) {
        speedText.setText(speeds.get(index) + " " + getString(R.string.min));
    }

    public final void startTicking() {
        try {
            // Clearing any pending post first keeps at most one ticker queued, so repeated calls
            // do not speed up the refresh.
            stopTicking();
            handler.postDelayed(ticker, 1000);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void stopTicking() {
        try {
            if (handler != null) {
                handler.removeCallbacks(ticker);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * When true, the wheel is disabled, its label is greyed with the wheel's disabled colour and
     * the button gets the checked tint; when false, these are restored. The icon is the same in
     * both branches, text and icon tint follow only the theme, and setChecked at the end keeps the
     * button in step when this is called from code.
     */
    public void applyEndOfEpisodeState(boolean isQuittedAfterEpisode) {
        speedWheel.setEnabled(!isQuittedAfterEpisode);
        if (isQuittedAfterEpisode) {
            speedText.setTextColor(speedWheel.getDisabledColor());
            endOfEpisodeButton.setIconResource(R.drawable.ray_end);
            if (appContext.themeManager.isDarkTheme()) {
                endOfEpisodeButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_checked_dark));
            } else {
                endOfEpisodeButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_checked_light));
            }
        } else {
            speedText.setTextColor(speedWheel.getHighlightColor());
            endOfEpisodeButton.setIconResource(R.drawable.ray_end);
            if (appContext.themeManager.isDarkTheme()) {
                endOfEpisodeButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_unchecked_dark));
            } else {
                endOfEpisodeButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_unchecked_light));
            }
        }
        if (appContext.themeManager.isDarkTheme()) {
            endOfEpisodeButton.setTextColor(getResources().getColor(R.color.bottomsheet_button_switch_text_dark));
            endOfEpisodeButton.setIconTint(getResources().getColorStateList(R.color.bottomsheet_button_switch_text_dark));
        } else {
            endOfEpisodeButton.setTextColor(getResources().getColor(R.color.bottomsheet_button_switch_text_light));
            endOfEpisodeButton.setIconTint(getResources().getColorStateList(R.color.bottomsheet_button_switch_text_light));
        }
        endOfEpisodeButton.setChecked(isQuittedAfterEpisode);
    }


    private void selectDefaultSpeed() {
        // Scans the labels for one that parses to 30.0; with labels 0 to 180 in steps of 5, the
        // scan stops at i = 6, so the label reads "30" followed by the min string.
        final float DEFAULT_SPEED = 30.0F;
        int i = 0;
        for ( ; i < speeds.size(); i++) {
            float speed = Float.parseFloat(speeds.get(i));
            if (speed == DEFAULT_SPEED) {
                break;
            }
        }
        // Falls back to index 8 when the default value is not in the list.
        if (i >= speeds.size()) {
            // In the current list, index 8 holds "40".
            i = 8;
        }
        updateSpeedText(i);
        speedWheel.selectIndex(i);
        // Selecting the default also turns end-of-episode mode off.
        applyEndOfEpisodeState(false);
    }

    public final void updateModeViews() {
        // Start and stop swap visibility, and INVISIBLE keeps both positions reserved in the
        // layout.
        if (playerFragment.isTimerRunning()) {
            stopButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.INVISIBLE);
        } else {
            stopButton.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.VISIBLE);
        }
    }

    public final void updateTimerViews() {
        // Called on every tick, so the buttons also switch when the timer ends between ticks.
        updateModeViews();

        if (playerFragment.isTimerRunning()) {
            String time = playerFragment.getRemainingTime();
            // A null remaining time is shown as "00:00".
            remainingText.setText(time == null ? "00:00" : time);
            timerOnLayout.setVisibility(View.VISIBLE);
            timerOffLayout.setVisibility(View.GONE);
        } else {
            // If the timer has stopped since the last tick, the sheet flips to the off view
            // without being reopened.
            timerOnLayout.setVisibility(View.GONE);
            timerOffLayout.setVisibility(View.VISIBLE);
        }
    }
}
