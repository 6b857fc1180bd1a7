/*
 * Shows a dialog that plays one audio file, given by a path in the fragment arguments, with a seek
 * bar, elapsed and total time labels, and back, forward and play/pause buttons. onCreateView reads
 * the duration and title from the file's metadata and wires the views. It then prepares and starts
 * a MediaPlayer and launches a background thread that executes this fragment's run loop. That loop
 * moves the seek bar to the player's position every 500 ms, and the seek bar callback then updates
 * the elapsed-time label through updatePosition. The progress thread is interrupted on pause,
 * completion, destroy or a pause tap, and a new one is started each time playback resumes;
 * onDestroy releases the player.
 */
package com.elberio.cutter.fragment;

import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elberio.cutter.R;
import com.elberio.utils.MediaUtils;

import java.io.IOException;

public class AudioPlayerFragment extends DialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, Runnable {
    private TextView startTimeView, durationView, nameView;
    private SeekBar seekBar;
    private ImageView backButton, forwardButton, playPauseButton;
    /**
     * Both values are in milliseconds: duration comes from the file metadata and is also the seek
     * bar maximum, and position follows the seek bar progress.
     */
    private Integer position = 0, duration = 0;
    private MediaPlayer player;
    /**
     * Each start of playback creates a new Thread here, because a Java thread cannot be started a
     * second time after it ends.
     */
    private Thread progressThread;
    /**
     * Becomes null when the file has no title tag, because extractMetadata returns null for a
     * missing key; onCreateView then falls back to the file name.
     */
    private String title = "";
    private static final String ARG_AUDIO_PATH = "ARG_AUDIO_PATH";
    private String path = null;

    private void updatePosition(Integer msec) {
        position = msec;
        startTimeView.setText(MediaUtils.formatDuration(position));
    }

    /**
     * Fills duration and title from the file's tags. Any failure, such as a missing duration tag
     * making parseInt throw, returns early and leaves the remaining fields at their previous
     * values; the finally block still releases the retriever.
     */
    private void readMetadata() {
        MediaMetadataRetriever meta = null;

        try {
            if (path != null) {
                meta = new MediaMetadataRetriever();
                meta.setDataSource(path);
                duration = Integer.parseInt(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                title = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            }
        } catch (Exception e) {
            return;
        } finally {
            if (meta != null) {
                // release() declares IOException from API 29 on.
                try {
                    meta.release();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Only requests the stop. run sees the flag in its loop check, and an interrupt that lands
     * during sleep throws InterruptedException, which ends the loop through its catch.
     */
    private void stopProgressThread() {
        if (progressThread != null) {
            progressThread.interrupt();
        }
    }

    public static AudioPlayerFragment newInstance(String path) {
        Bundle args = new Bundle();
        args.putString(ARG_AUDIO_PATH, path);
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container);

        Bundle args = getArguments();
        path = args.getString(ARG_AUDIO_PATH);
        // Must run before the views are filled, because the labels and the seek bar maximum read
        // duration and title.
        readMetadata();

        durationView = (TextView) view.findViewById(R.id.txtDuration);
        startTimeView = (TextView) view.findViewById(R.id.txtStartTime);
        nameView = (TextView) view.findViewById(R.id.txtAudioName);
        backButton = (ImageView) view.findViewById(R.id.imgBackward);
        forwardButton = (ImageView) view.findViewById(R.id.imgForward);
        playPauseButton = (ImageView) view.findViewById(R.id.imgPlayPause);
        seekBar = (SeekBar) view.findViewById(R.id.seekbarMp3);

        if (title != null) {
            nameView.setText(title);
        } else {
            nameView.setText(MediaUtils.getFileName(path));
        }
        nameView.setSelected(true);
        durationView.setText(MediaUtils.formatDuration(duration));
        startTimeView.setText(MediaUtils.formatDuration(position));
        // The seek bar range is 0 to the duration in milliseconds, so player positions map onto it
        // directly; a 3-minute file gives a maximum of 180000.
        seekBar.setMax(duration);

        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);


        player = new MediaPlayer();
        // At the natural end, progress polling stops and the button shows the play icon, so the
        // next tap takes the start branch of onClick.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopProgressThread();
                playPauseButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            }
        });
        // prepare blocks until ready. On IOException the player is not started, no progress
        // thread runs, and the dialog closes with an error toast.
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();

            progressThread = new Thread(this);
            progressThread.start();

        } catch (IOException e) {
            MediaUtils.showToast(getActivity(), getString(R.string.error_play_video));
            dismiss();
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware volume keys then change the music stream while this activity is in front.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onDestroy() {
        // The polling thread is asked to stop before the player it reads from is released.
        stopProgressThread();
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBackward:
                // Steps back 2000 ms from the current position; from 5000 the player seeks to
                // 3000. The seek bar moves too, which updates the label through onProgressChanged.
                Integer newPosition = player.getCurrentPosition() - 2000;
                player.seekTo(newPosition);
                seekBar.setProgress(newPosition);
                break;
            case R.id.imgPlayPause:
                // The icon shows what the next tap will do: the play icon while paused, the pause
                // icon while playing.
                if (player.isPlaying()) {
                    player.pause();
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    stopProgressThread();
                } else {
                    player.start();
                    playPauseButton.setImageResource(R.drawable.ic_pause_white_24dp);
                    progressThread = new Thread(this);
                    progressThread.start();
                }
                break;
            case R.id.imgForward:
                // Mirrors the backward step: it jumps 2000 ms ahead and moves the seek bar to
                // match.
                Integer newPosition2 = player.getCurrentPosition() + 2000;
                player.seekTo(newPosition2);
                seekBar.setProgress(newPosition2);
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires both for user drags and for programmatic updates from run and the skip buttons, so
        // the label always follows the bar.
        updatePosition(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The player seeks only at the start and end of a drag, not on every intermediate progress
        // change.
        player.seekTo(seekBar.getProgress());
        updatePosition(seekBar.getProgress());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        player.seekTo(seekBar.getProgress());
        updatePosition(seekBar.getProgress());
    }

    @Override
    public void run() {
        // Polls every 500 ms until the thread stored in progressThread is interrupted; an
        // interrupt during sleep is caught and returns.
        while (!progressThread.isInterrupted()) {
            try {
                Thread.sleep(500);
                if (player != null) {
                    seekBar.setProgress(player.getCurrentPosition());
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses when the fragment leaves the foreground but keeps the player, so the play button
        // can resume from the same position.
        if (player.isPlaying()) {
            player.pause();
            playPauseButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            stopProgressThread();
        }
    }
}
