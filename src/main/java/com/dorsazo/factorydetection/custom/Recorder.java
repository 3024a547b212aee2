/*
 * Records the microphone into one sample file in the temporary folder and plays that file back,
 * keeping at most one MediaRecorder or MediaPlayer alive at a time. Every start method calls
 * stop() first, so a new session always releases the previous one. State changes and errors go to
 * the one registered listener through setState and setError. The recorded length is measured with
 * the elapsed-realtime clock between a successful start and stopRecording.
 */
package com.dorsazo.factorydetection.custom;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into one sample file and plays it back. States: 0 idle, 1 recording,
 * 2 playing. Call it from one thread (the UI thread).
 */
public class Recorder implements MediaRecorder.OnErrorListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private static final int IDLE_STATE = 0;
    private static final int RECORDING_STATE = 1;
    private static final int PLAYING_STATE = 2;
    private static final int INTERNAL_ERROR = 1;
    private static final String SAMPLE_NAME = "recordtest";

    /**
     * Changed only through setState, which notifies the listener only when the value really
     * changes.
     */
    private int mState = IDLE_STATE;
    /**
     * Only one listener is held; a second call to setOnStateChangedListener replaces the first.
     */
    private OnStateChangedListener mOnStateChangedListener;
    /**
     * Null before the first recording and after delete(); startPlayback does nothing while it is
     * null.
     */
    private File mSampleFile;
    /**
     * Taken from the elapsed-realtime clock, so changing the wall clock during a recording does
     * not change the length.
     */
    private long mSampleStart;
    /**
     * Seconds recorded; 0 when nothing was captured.
     */
    private int mSampleLength;
    /**
     * Non-null only while recording; the stop methods release it and set it to null, so the null
     * check means "active".
     */
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;

    void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    public int state() {
        return mState;
    }

    public int sampleLength() {
        return mSampleLength;
    }

    /**
     * The current input level, 0..32767; 0 when not recording.
     */
    int getMaxAmplitude() {
        // MediaRecorder reports the peak since its previous call, so each draw that reads this
        // also resets the peak.
        return mState == RECORDING_STATE && mRecorder != null ? mRecorder.getMaxAmplitude() : 0;
    }

    /**
     * The sample goes to the temporary folder (the app's cache on Android), replacing the last one.
     */
    public void startRecording(int outputFormat, String extension) {
        // Releases any running recording or playback before the sample file is reused.
        stop();
        // The extension is appended as given, so it must include the dot: ".amr" gives
        // "recordtest.amr".
        mSampleFile = new File(System.getProperty("java.io.tmpdir"), SAMPLE_NAME + extension);
        // Removes the previous sample, so an empty capture is seen as a zero-length file in
        // stopRecording rather than as old data.
        mSampleFile.delete();
        mSampleLength = 0;
        mRecorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, then format, then encoder and output file,
            // then prepare, then start.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(outputFormat);
            // the callers record AMR (narrow band)
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
            mRecorder.setOnErrorListener(this);
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            // A failed start releases the recorder and reports an error, but the state stays idle
            // as stop() left it.
            mRecorder.release();
            mRecorder = null;
            setError(INTERNAL_ERROR);
            return;
        }
        // Read only after start() succeeded, so a failed start never leaves a start time behind.
        mSampleStart = SystemClock.elapsedRealtime();
        setState(RECORDING_STATE);
    }

    public void stopRecording() {
        // No-op when not recording, which lets stop() call it without checking.
        if (mRecorder == null) {
            return;
        }
        boolean captured = true;
        try {
            // throws when no data was captured
            mRecorder.stop();
        } catch (RuntimeException e) {
            captured = false;
        }
        // Released in both cases, including when stop() threw.
        mRecorder.release();
        mRecorder = null;
        if (captured && mSampleFile.length() > 0) {
            // Whole seconds, truncated: a 2.9 s recording gives 2, and anything under one second
            // gives 0.
            mSampleLength = (int) ((SystemClock.elapsedRealtime() - mSampleStart) / 1000);
        } else {
            mSampleLength = 0;
        }
        setState(IDLE_STATE);
    }

    public void startPlayback() {
        // Stops a running recording first, so playback reads a finished file.
        stop();
        if (mSampleFile == null) {
            return;
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mSampleFile.getAbsolutePath());
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            // prepare() is synchronous here, so start() follows directly without waiting for a
            // prepared callback.
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException | RuntimeException e) {
            // On failure the player is released and the state stays idle; only the error is
            // reported.
            mPlayer.release();
            mPlayer = null;
            setError(INTERNAL_ERROR);
            return;
        }
        setState(PLAYING_STATE);
    }

    private void stopPlayback() {
        if (mPlayer == null) {
            return;
        }
        // Releasing without calling stop() is enough to end playback and free the player.
        mPlayer.release();
        mPlayer = null;
        setState(IDLE_STATE);
    }

    /**
     * Both calls are no-ops when idle; at most one of them is active, because each start calls
     * stop() first.
     */
    public void stop() {
        stopRecording();
        stopPlayback();
    }

    /**
     * Forgets the sample; the file is replaced by the next recording.
     */
    public void clear() {
        stop();
        // Only the length is reset; mSampleFile stays set and the file stays on disk.
        mSampleLength = 0;
    }

    public void delete() {
        stop();
        if (mSampleFile != null) {
            // Removes the file from disk; later playback returns early because mSampleFile becomes
            // null.
            mSampleFile.delete();
        }
        mSampleFile = null;
        mSampleLength = 0;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // End of playback releases the player and reports the idle state.
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        setError(INTERNAL_ERROR);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        stop();
        setError(INTERNAL_ERROR);
    }

    private void setState(int state) {
        // Repeated stops therefore produce at most one idle notification.
        if (state == mState) {
            return;
        }
        mState = state;
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onStateChanged(state);
        }
    }

    private void setError(int error) {
        // Errors leave mState as it is; every caller has already stopped, so the state is idle.
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onError(error);
        }
    }
}
