package com.obrovio.core.plugins.media;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Wraps one MediaRecorder and one MediaPlayer for a single file path at a time.
 */
public class AudioManager {

    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;

    private String mFilePath = "";
    private boolean mIsPrepared = false;
    private boolean mIsRecording = false;

    private OnStopPlayingListener mOnStopPlayingListener;

    public boolean isRecording(){
        return mIsRecording;
    }

    public boolean isPlaying(){
        return (mPlayer != null && mPlayer.isPlaying());
    }

    public String getFilePath(){
        return mFilePath;
    }

    public void setOnStopPlayingListener(OnStopPlayingListener listener){
        mOnStopPlayingListener = listener;
    }

    public interface OnStopPlayingListener{
        void onStop();
    }

    // RECORDING METHODS

    public synchronized void startRecording(int audioSource, int outputFormat, int audioEncoder, String filePath) throws IllegalStateException, IOException{
        // MediaRecorder requires this order: source, then format, then encoder and output file,
        // then prepare before start. A recorder left from an earlier start is released first, and
        // one that fails to prepare or start is released before the error goes on.
        releaseRecorder();
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(audioSource);
        mRecorder.setOutputFormat(outputFormat);
        mRecorder.setAudioEncoder(audioEncoder);
        mRecorder.setOutputFile(filePath);
        try {
            mRecorder.prepare();
            mRecorder.start();
        }
        catch (IOException | RuntimeException e){
            releaseRecorder();
            throw e;
        }

        // The flags change only after start succeeds, so a failed start leaves isRecording false.
        mFilePath = filePath;
        mIsRecording = true;
    }

    public synchronized void stopRecording(){
        if(mRecorder != null ) {
            try {
                mRecorder.stop();
            }
            catch (RuntimeException e){
                // A failed stop, such as one right after the start with nothing captured yet, is
                // only logged; the recorder is still released.
                e.printStackTrace();
            }
            releaseRecorder();
        }
    }

    public synchronized void releaseRecorder(){
        if(mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        // This is cleared even when there was no recorder.
        mIsRecording = false;
    }

    // PLAYING METHODS

    public void initPlayer(String filePath) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException{
        mPlayer = new MediaPlayer();
        mPlayer.setDataSource(filePath);
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                if(!mIsPrepared){
                    mIsPrepared = true;
                    try {
                        // Preparation is asynchronous. startPlaying has already stored mFilePath,
                        // so this call matches it and takes the start branch. The flag makes this
                        // happen once per prepare.
                        startPlaying(mFilePath);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The player is released before the listener is told about the stop.
                stopPlaying();
                if(mOnStopPlayingListener != null){
                    mOnStopPlayingListener.onStop();
                }
            }
        });
        mPlayer.prepareAsync();
    }

    public void releasePlayer(){
        if(mPlayer != null){
            mPlayer.release();
            mPlayer = null;
        }
        // A released player has to be prepared again before it can play
        mIsPrepared = false;
    }

    public synchronized void startPlaying(String filePath) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException{
        // A prepared player is reused only for the same path. Any other path builds a new player,
        // which starts itself once prepared.
        if(mIsPrepared && filePath.equals(mFilePath)){
            if(mPlayer != null) {
                mPlayer.start();
            }
        }
        else {
            // A player of another path is released first, which also clears the prepared flag
            // so that the new player starts once prepared.
            releasePlayer();
            initPlayer(filePath);
        }
        mFilePath = filePath;
    }

    public synchronized void stopPlaying() throws IllegalStateException{
        if(mPlayer != null) {
            try {
                mPlayer.seekTo(0);
                mPlayer.stop();
            }
            catch (IllegalStateException e){
                e.printStackTrace();
            }
            releasePlayer();
        }
    }

    /**
     * This only clears the flag; the current player is not released.
     */
    public void resetPlayer(){
        mIsPrepared = false;
    }
}
