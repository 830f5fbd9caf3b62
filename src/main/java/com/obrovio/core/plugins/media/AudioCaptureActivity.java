/*
 * Records audio from the microphone into one file, plays it back, and returns its path, duration
 * and size to the caller. onCreate picks the output path and settings, either from the launching
 * intent or from saved state, and onResume builds the AudioManager that the Record, Play and Stop
 * handlers drive. Each start enables only Stop, starts a one-second ChronometerTimerTask and keeps
 * the screen on; onClickStopButton and playback completion undo all three. The timer runs on its
 * own thread, so every view change is posted with runOnUiThread, and a tick past the recording
 * limit calls the same stop path.
 */
package com.obrovio.core.plugins.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovio.core.R;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.utils.LocaleHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class AudioCaptureActivity extends AppCompatActivity {

    private static final String AAC_FILE_EXTENSION = ".aac";
    private static final String AMR_FILE_EXTENSION = ".amr";
    private static final String MPEG4_FILE_EXTENSION = ".mp4";
    private static final String THREGPP_FILE_EXTENSION = ".3gp";

    /**
     * Intent extra naming the folder for new recordings. getFilePath appends the file name
     * directly, so the value must end with a path separator.
     */
    public static final String EXTRA_DIRECTORY = "directory";

    private static final int DEFAULT_AUDIO_FORMAT = MediaRecorder.OutputFormat.THREE_GPP;
    private static final int DEFAULT_AUDIO_ENCODER = MediaRecorder.AudioEncoder.AMR_NB;

    public static final String EXTRA_FILE_PATH = "filePath";
    /**
     * Recording limit in milliseconds. A value of 0, or no extra at all, means no limit, because
     * setRecordingLimitText and ChronometerTimerTask act only on values above 0.
     */
    public static final String EXTRA_MAX_TIME = "maxTime";
    public static final String EXTRA_AUDIO_DURATION = "audioDuration";
    public static final String EXTRA_FILE_SIZE = "fileSize";

    public static final String EXTRA_AUDIO_FORMAT = "audioFormat";
    public static final String EXTRA_AUDIO_ENCODER = "audioEncoder";

    /**
     * Set on the launching intent, with an ErrorCode value, when the directory extra cannot be
     * used.
     */
    public static final String EXTRA_ERROR_CODE = "errorCode";

    private static final String TIME_FORMAT = "HH:mm:ss";

    public enum ErrorCode {
        InvalidPathDirectory,
    }

    private AudioManager mAudioMgr;

    private ImageView mRecordButton;
    private ImageView mPlayButton;
    private ImageView mStopButton;
    private Button mOkButton;
    private Button mCancelButton;
    private TextView mChronometerText;
    private TextView mRecordingLimitText;
    private TextView mFileNameText;
    private TextView mDurationText;
    private TextView mSizeText;

    /**
     * Output file for this session. Every recording started here writes to this same path, and
     * Play and Done read from it.
     */
    private String mFilePath = "";
    private long mMaxTime = 0;
    private int mAudioFormat = DEFAULT_AUDIO_FORMAT;
    private int mAudioEncoder  = DEFAULT_AUDIO_ENCODER;
    private Timer mChronometerTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_recorder);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A recreated activity keeps its earlier path and settings, so a file already recorded
        // stays playable. Only a fresh launch makes a new file name.
        if(savedInstanceState != null) {
            mFilePath = savedInstanceState.getString(EXTRA_FILE_PATH);
            mAudioFormat = savedInstanceState.getInt(EXTRA_AUDIO_FORMAT, DEFAULT_AUDIO_FORMAT);
            mAudioEncoder = savedInstanceState.getInt(EXTRA_AUDIO_ENCODER, DEFAULT_AUDIO_ENCODER);
            mMaxTime = savedInstanceState.getLong(EXTRA_MAX_TIME, 0);
        }
        else {
            String directory = getIntent().getStringExtra(EXTRA_DIRECTORY);
            // By precedence this reads directory == null || (!exists && !create). A missing extra,
            // or a folder that neither exists nor can be created, ends the activity as canceled
            // with the error code on the launching intent.
            if(directory == null || !FilesUtil.exists(directory) && !FilesUtil.createDirectory(directory, false, true)) {
                getIntent().putExtra(EXTRA_ERROR_CODE, ErrorCode.InvalidPathDirectory);
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }

            // The format and encoder extras go to MediaRecorder as they are. The format also picks
            // the file extension through getExtensionByOutputFormat.
            mAudioFormat = getIntent().getIntExtra(EXTRA_AUDIO_FORMAT, DEFAULT_AUDIO_FORMAT);
            mFilePath = getFilePath(directory, mAudioFormat);
            mAudioEncoder = getIntent().getIntExtra(EXTRA_AUDIO_ENCODER, DEFAULT_AUDIO_ENCODER);
            mMaxTime = getIntent().getLongExtra(EXTRA_MAX_TIME, 0);
        }

        initializeControls();
    }

    @Override
    protected void attachBaseContext(Context newBase)   {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The player and recorder are released on every pause. A recording or playback in
        // progress is stopped as the Stop button does, so the timer, the screen flag and the
        // buttons end with it. onResume then builds a fresh AudioManager, so nothing prepared
        // carries over.
        onClickStopButton();
        mAudioMgr.releasePlayer();
        mAudioMgr.releaseRecorder();
    }

    @Override
    protected void onResume() {
        super.onResume();

        initializeAudioManager();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(EXTRA_FILE_PATH, mFilePath);
        savedInstanceState.putInt(EXTRA_AUDIO_FORMAT, mAudioFormat);
        savedInstanceState.putInt(EXTRA_AUDIO_ENCODER, mAudioEncoder);
        savedInstanceState.putLong(EXTRA_MAX_TIME, mMaxTime);
    }

    private void initializeControls(){
        mRecordButton = (ImageView) findViewById(R.id.recordButton);
        mPlayButton = (ImageView) findViewById(R.id.playButton);
        mStopButton = (ImageView) findViewById(R.id.stopButton);
        mOkButton = (Button) findViewById(R.id.okButton);
        mCancelButton = (Button) findViewById(R.id.cancelButton);
        mChronometerText = (TextView) findViewById(R.id.chronometerText);
        mRecordingLimitText = (TextView) findViewById(R.id.limitText);
        mFileNameText = (TextView) findViewById(R.id.fileNameText);
        mDurationText = (TextView) findViewById(R.id.durationText);
        mSizeText = (TextView) findViewById(R.id.sizeText);

        mRecordButton.setOnClickListener(mOnClick);
        mPlayButton.setOnClickListener(mOnClick);
        mStopButton.setOnClickListener(mOnClick);
        mOkButton.setOnClickListener(mOnClick);
        mCancelButton.setOnClickListener(mOnClick);

        mOkButton.setText(LanguageManager.getText("Done"));
        mCancelButton.setText(LanguageManager.getText("Discard"));

        // Play starts enabled only when the file already exists, as after a restore. Stop and Done
        // wait for a recording.
        if (! FilesUtil.exists(mFilePath))
            mPlayButton.setEnabled(false);
        mStopButton.setEnabled(false);
        mOkButton.setEnabled(false);

        setRecordingLimitText(mMaxTime);
        clearAudioInfo();
    }

    private void initializeAudioManager(){
        mAudioMgr = new AudioManager();
        // Playback that reaches the end of the file comes through this listener. It resets the
        // chronometer, the buttons and the screen flag as onClickStopButton does, but it leaves
        // Done and the file details alone.
        mAudioMgr.setOnStopPlayingListener(new AudioManager.OnStopPlayingListener() {
            @Override
            public void onStop() {
                stopChronometerTimer();
                setButtonsEnabledStateOff();
                resetChronometerText();
                disableKeepScreen();
            }
        });
    }

    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches by view id, because all five controls share this one listener.
            if(v.getId() == R.id.recordButton){
                onClickRecordButton();
            }
            else if(v.getId() == R.id.playButton){
                onClickPlayButton();
            }
            else if(v.getId() == R.id.stopButton){
                onClickStopButton();
            }
            else if(v.getId() == R.id.okButton){
                onClickOkButton();
            }
            else if(v.getId() == R.id.cancelButton){
                onClickCancelButton();
            }
        }
    };

    private void onClickRecordButton(){
        try{
            // If the recorder fails to prepare or start, the exception is only logged and none of
            // the steps below run, so the controls stay as they were.
            mAudioMgr.startRecording(MediaRecorder.AudioSource.MIC, mAudioFormat, mAudioEncoder, mFilePath);
            // Clears the manager's prepared flag, so the next Play prepares a new player for the
            // file just written. The path does not change between recordings, so without this Play
            // would restart the old player.
            mAudioMgr.resetPlayer();

            setButtonsEnabledStateOn();
            resetChronometerText();
            clearAudioInfo();
            // The limit goes to the timer task, which calls onClickStopButton on the first tick
            // past it.
            startChronometerTimer(mMaxTime);

            enableKeepScreen();
        }
        catch (IllegalStateException e){
            e.printStackTrace();
        }
        catch (IOException e){
            e.printStackTrace();
        }
    }

    private void onClickPlayButton(){
        try {
            mAudioMgr.startPlaying(mFilePath);

            setButtonsEnabledStateOn();
            resetChronometerText();
            // A limit of 0 means the timer never stops playback itself; the completion listener
            // ends it instead.
            startChronometerTimer(0);

            enableKeepScreen();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Synchronized because it runs from the UI thread and, once the limit is reached, from the
     * timer thread. It also runs from onPause when nothing is active; there stopPlaying does
     * nothing without a player, and the UI returns to idle.
     */
    private synchronized void onClickStopButton() {
        if(mAudioMgr.isRecording()){
            mAudioMgr.stopRecording();

            // Done is enabled only if the recorder actually left a file at the path.
            setViewEnabled(mOkButton, FilesUtil.exists(mFilePath));
            showAudioInfo();
        }
        else {
            mAudioMgr.stopPlaying();
        }

        stopChronometerTimer();
        setButtonsEnabledStateOff();
        resetChronometerText();

        disableKeepScreen();
    }

    private void onClickOkButton(){
        sendResultOk();
    }

    private void onClickCancelButton(){
        sendResultCancel();
    }

    /**
     * Returns RESULT_OK with the path, the duration in whole seconds and the size in
     * FilesUtil.SIZE_KB units. With an empty path or no file, it returns RESULT_CANCELED and no
     * data.
     */
    private void sendResultOk(){

        if(mFilePath.length() > 0 && FilesUtil.exists(mFilePath)) {
            int audioDuration = getAudioDuration();
            long audioSize = getAudioSize(FilesUtil.SIZE_KB);

            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_FILE_PATH, mFilePath);
            resultIntent.putExtra(EXTRA_AUDIO_DURATION, audioDuration);
            resultIntent.putExtra(EXTRA_FILE_SIZE, audioSize);
            setResult(RESULT_OK, resultIntent);
        }
        else{
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void sendResultCancel(){
        setResult(RESULT_CANCELED);
        finish();
    }

    private int getAudioDuration(){
        if(mFilePath.length() > 0 && FilesUtil.exists(mFilePath)) {
            String strDuration = MediaHelper.extractMetadata(mFilePath, MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The retriever gives the duration in milliseconds as text. toSeconds truncates, so
            // 4999 ms gives 4 seconds.
            return (int)TimeUnit.MILLISECONDS.toSeconds(Integer.parseInt(strDuration));
        }
        return 0;
    }

    private long getAudioSize(int unit){
        if(mFilePath.length() > 0 && FilesUtil.exists(mFilePath)) {
            return FilesUtil.getFileSize(mFilePath, unit);
        }
        return 0;
    }

    private String getFilePath(String directory, int audioFormat){
        // The name is the current time in milliseconds plus the extension. For example, directory
        // "/rec/" with MPEG_4 gives "/rec/" followed by the millis and ".mp4".
        String fileName = String.valueOf(System.currentTimeMillis()) + getExtensionByOutputFormat(audioFormat);
        return directory + fileName;
    }

    /**
     * Busy state: while recording or playing, Stop is the only button that can be pressed.
     */
    private void setButtonsEnabledStateOn(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPlayButton.setEnabled(false);
                mStopButton.setEnabled(true);
                mRecordButton.setEnabled(false);
            }
        });
    }

    private void setButtonsEnabledStateOff(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Play is offered again only when the recorded file exists.
                mPlayButton.setEnabled(FilesUtil.exists(mFilePath));
                mStopButton.setEnabled(false);
                mRecordButton.setEnabled(true);
            }
        });
    }
    private void setViewEnabled(final View view, final boolean enabled ){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(enabled);
            }
        });
    }

    /**
     * Posts to the UI thread because ChronometerTimerTask calls the text setters from the Timer's
     * own thread.
     */
    private void setTextViewText(final TextView textView, final String text){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setText(text);
            }
        });
    }

    private void setChronometerText(String text){
        setTextViewText(mChronometerText, text);
    }

    private void resetChronometerText(){
        setChronometerText("00" + ":" + "00" + ":" + "00");
    }

    private void setFileNameText(final String fileName){
        setTextViewText(mFileNameText, fileName.length() > 0 ? LanguageManager.getText("AudioName") + fileName : "");
    }

    private void setDurationText(int duration){
        if(duration > 0) {
            // Formats seconds as a clock time by adding them to today's midnight, so 125 gives
            // 00:02:05. A day or more wraps around, so 86405 shows 00:00:05.
            SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT);
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.SECOND, duration);
            String time = dateFormat.format(calendar.getTime());

            setTextViewText(mDurationText, LanguageManager.getText("AudioDuration") + time);
        }
        else{
            setTextViewText(mDurationText, "");
        }
    }

    private void setSizeText(final long size){
        setTextViewText(mSizeText, size > 0 ? LanguageManager.getText("AudioSize") + String.valueOf(size) + " KB" : "");
    }

    private void setRecordingLimitText(long limitTime){
        if(limitTime > 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT);
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Uses the same midnight-based clock, but the limit is in milliseconds, so 90000 gives
            // 00:01:30.
            calendar.add(Calendar.MILLISECOND, (int)limitTime);
            String time = dateFormat.format(calendar.getTime());

            setTextViewText(mRecordingLimitText, LanguageManager.getText("AudioRecordingLimit") + time);
        }
        else{
            setTextViewText(mRecordingLimitText, "");
        }
    }

    /**
     * Runs only after a recording stops, and uses the same duration and size that sendResultOk
     * returns.
     */
    private void showAudioInfo(){
        if(FilesUtil.exists(mFilePath)) {
            File audioFile =  new File(mFilePath);
            String name = audioFile.getName();
            int duration = getAudioDuration();
            long size = getAudioSize(FilesUtil.SIZE_KB);

            setFileNameText(name);
            setDurationText(duration);
            setSizeText(size);
        }
    }

    /**
     * An empty name and zero values make each setter write an empty string, which hides all three
     * labels.
     */
    private void clearAudioInfo(){
        setFileNameText("");
        setDurationText(0);
        setSizeText(0);
    }

    private void startChronometerTimer(long maxTime) {
        mChronometerTimer = new Timer();
        // The first tick comes one second after start, then one every second. The task's own count
        // is what the display shows, not the wall clock.
        long delay = TimeUnit.SECONDS.toMillis(1);
        long period = TimeUnit.SECONDS.toMillis(1);
        mChronometerTimer.schedule(new ChronometerTimerTask(period, maxTime), delay, period);
    }

    /**
     * A cancelled Timer cannot be scheduled again, so startChronometerTimer makes a new one each
     * time. With no timer, this does nothing.
     */
    private void stopChronometerTimer() {
        if(mChronometerTimer != null)
            mChronometerTimer.cancel();
        mChronometerTimer = null;
    }

    private String getExtensionByOutputFormat(int outputFormat){
        switch (outputFormat){
            // Both AMR formats share .amr, while THREE_GPP and any format not listed get .3gp.
            case MediaRecorder.OutputFormat.AAC_ADTS:
                return AAC_FILE_EXTENSION;
            case MediaRecorder.OutputFormat.AMR_NB:
            case MediaRecorder.OutputFormat.AMR_WB:
                return AMR_FILE_EXTENSION;
            case MediaRecorder.OutputFormat.MPEG_4:
                return MPEG4_FILE_EXTENSION;
            case MediaRecorder.OutputFormat.THREE_GPP:
            default:
                return THREGPP_FILE_EXTENSION;
        }
    }

    /**
     * Counts elapsed time by adding the period on each tick, and keeps a midnight-based Calendar
     * to produce the HH:mm:ss text.
     */
    class ChronometerTimerTask extends TimerTask {

        private long mPeriod = 0;
        private long mTime;
        private long mMaxTime = 0;
        private SimpleDateFormat mDateFormat;
        private Calendar mCalendar;

        public ChronometerTimerTask(long period, long maxTime) {
            mPeriod = period;
            mMaxTime = maxTime;
            mTime = 0;
            mDateFormat = new SimpleDateFormat(TIME_FORMAT);
            mCalendar = Calendar.getInstance();
            mCalendar.set(Calendar.HOUR_OF_DAY, 0);
            mCalendar.set(Calendar.MINUTE, 0);
            mCalendar.set(Calendar.SECOND, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);
        }

        public void run() {
            mTime += mPeriod;
            mCalendar.add(Calendar.MILLISECOND, (int) mPeriod);
            String time = mDateFormat.format(mCalendar.getTime());
            setChronometerText(time);

            // Stops on the first tick where the count exceeds the limit. With a 5000 ms limit and
            // a 1000 ms period, the ticks at 1 to 5 s pass, and the sixth, at 6000 ms, stops the
            // recording.
            if(mMaxTime > 0 && mTime > mMaxTime){
                onClickStopButton();
            }
        }
    }

    /**
     * The screen is kept on while recording or playing. disableKeepScreen runs from
     * onClickStopButton and when playback completes.
     */
    private void enableKeepScreen(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    private void disableKeepScreen(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }
}
