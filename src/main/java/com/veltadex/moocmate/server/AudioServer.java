/*
 * Provides one process-wide recorder and player, reporting progress through a single
 * PublishSubject that the observe methods filter by event type. A recording runs from
 * startRecording to stopRecording or discardRecording. While it runs, a 100 ms timer publishes
 * elapsed time and amplitude, and stopping publishes the file path and duration. playAudio
 * prepares the player asynchronously, and the player's callbacks publish start and complete
 * events. After a recording ends, or playback completes or fails to open, a 5-second timer
 * releases the native recorder or player unless a new start cancels it first.
 */
package com.veltadex.moocmate.server;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.support.annotation.Nullable;

import com.veltadex.moocmate.core.util.ClickableCheck;
import com.veltadex.moocmate.core.util.GKLog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class AudioServer {
    /**
     * The number of seconds an idle recorder or player is kept for reuse before it is released.
     */
    private static final int IDLE_RECYCLE_TIME = 5;
    MediaRecorder mMediaRecorder;
    MediaPlayer mMediaPlayer;
    //录音开始时间，用以计算录音时长
    long recordStartTime;
    private File recordFile;
    /**
     * This is the single bus for every event type and for errors. As a PublishSubject it delivers
     * only events emitted after a subscriber joins, so observers must subscribe before starting a
     * recording or playback.
     */
    Subject<Object, Object> eventObservable;
    /**
     * Set only after start() succeeds and cleared by stop or discard. It makes a second start
     * throw, and makes stop and discard do nothing when no recording is running.
     */
    private boolean isRecording = false;
    private Subscription recordTimer;
    private Subscription recorderIdleRecycler;

    private Subscription playerIdleRecycler;


    /**
     * The JVM initialises this holder class on the first getInstance call, so the singleton is
     * created lazily and exactly once.
     */
    private static class InstanceHolder {
        public static final AudioServer instance = new AudioServer();
    }

    public static AudioServer getInstance() {
        return InstanceHolder.instance;
    }

    private AudioServer() {
        eventObservable = PublishSubject.create();
    }

    public void startRecording(Context context) {
        startRecording(context, String.valueOf(System.currentTimeMillis()));
    }

    public void startRecording(Context context, String fileName) {
        // Uses the external cache directory when it is available and falls back to the internal
        // cache directory.
        String filePath = context.getExternalCacheDir() != null ?
                context.getExternalCacheDir().getAbsolutePath() + File.separator :
                context.getCacheDir().getAbsolutePath() + File.separator;
        startRecording(filePath + fileName);
    }

    public void startRecording(String fileName) {
        startRecording(MediaRecorder.AudioEncoder.AAC,//编码格式
                8000,//采样率
                MediaRecorder.OutputFormat.MPEG_4, fileName);
    }

    public void startRecording(int encoder, int samplingRate, int format, String path) {
        startRecording(MediaRecorder.AudioSource.MIC,//音频源(麦克风)
                encoder,
                samplingRate, format, path);
    }

    public void startRecording(int audioSource, int audioEncoder, int audioSamplingRate, int outputFormat, String outFilePath) {
        // When ClickableCheck rejects the call, nothing starts and no event is published.
        if (!ClickableCheck.checkClickable()) {
            return;
        }
        if (isRecording) {
            throw new IllegalStateException("AudioServer is recording now, call stopRecording() or discardRecording() first");
        }
        // Cancels a pending release so the recorder kept from the last session is reused rather
        // than freed during setup.
        if (recorderIdleRecycler != null) {
            recorderIdleRecycler.unsubscribe();
        }
        // AAC rates are clamped to 8000–96000 Hz, so 4000 becomes 8000 and 192000 becomes 96000.
        // AMR_NB and AMR_WB ignore the requested rate and use 8000 and 16000. Other encoders keep
        // the given rate.
        switch (audioEncoder) {
            case MediaRecorder.AudioEncoder.AAC:
                audioSamplingRate = audioSamplingRate < 8000 ? 8000 : audioSamplingRate;
                audioSamplingRate = audioSamplingRate > 96000 ? 96000 : audioSamplingRate;
                break;
            case MediaRecorder.AudioEncoder.AMR_NB:

                audioSamplingRate = 8000;
                break;
            case MediaRecorder.AudioEncoder.AMR_WB:
                audioSamplingRate = 16000;
                break;
        }
        if (mMediaRecorder == null)
            mMediaRecorder = new MediaRecorder();
        // MediaRecorder requires the source to be set before the output format, and the format
        // before the encoder and output file.
        mMediaRecorder.setAudioSource(audioSource);//音频源
        mMediaRecorder.setOutputFormat(outputFormat);//输出格式
        mMediaRecorder.setAudioEncoder(audioEncoder);//编码格式
        mMediaRecorder.setOutputFile(outFilePath);
        recordFile = new File(outFilePath);
        mMediaRecorder.setAudioSamplingRate(audioSamplingRate);
        mMediaRecorder.setAudioChannels(1);
        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                System.out.println("AudioServer.onInfo");
                System.out.println("mr = [" + mr + "], what = [" + what + "], extra = [" + extra + "]");
            }
        });
        mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                System.out.println("AudioServer.onError");
                System.out.println("mr = [" + mr + "], what = [" + what + "], extra = [" + extra + "]");
            }
        });

        // A failed prepare publishes the IOException to observeError, resets the recorder and
        // returns with isRecording still false.
        try {
            mMediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            eventObservable.onNext(e);
            mMediaRecorder.reset();
            return;
        }
        mMediaRecorder.start();
        isRecording = true;
        recordStartTime = System.currentTimeMillis();
        // Observable.interval without a scheduler runs on RxJava's computation scheduler, so tick
        // and amplitude events arrive off the caller's thread. For example, a tick 1.25 s into a
        // recording carries about 1250.
        recordTimer = Observable.interval(100, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        TimeTickEvent event = new TimeTickEvent();
                        event.elapsedRecordTime = System.currentTimeMillis() - recordStartTime;
                        eventObservable.onNext(event);
                        if (mMediaRecorder != null) {
                            AmplitudeEvent ae = new AmplitudeEvent();
                            try {
                                ae.amplitude = mMediaRecorder.getMaxAmplitude();
                            } catch (IllegalStateException e) {
                                // stopRecording or discardRecording reset the recorder meanwhile.
                                return;
                            }
                            eventObservable.onNext(ae);
                        }
                    }
                });
    }

    public void stopRecording() {
        if (!isRecording) {
            return;
        }

        if (mMediaRecorder != null ) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e){
                e.printStackTrace();
                //mMediaRecorder will be released later in {@link #startRecorderIdleRecycler()}
            }
            // reset returns the recorder to its idle state, so the next startRecording can
            // configure it again without a new instance.
            mMediaRecorder.reset();
        }
        isRecording = false;
        if (recordTimer != null) {
            recordTimer.unsubscribe();
        }
        RecordCompleteEvent event = new RecordCompleteEvent();
        // The division is on longs, so the seconds are truncated before rounding: 2999 ms gives 2,
        // not 3.
        event.duration = Math.round((System.currentTimeMillis() - recordStartTime) / 1000);
        event.recordFilePath = recordFile.getAbsolutePath();
        eventObservable.onNext(event);
        startRecorderIdleRecycler();
    }

    public void discardRecording() {
        if (!isRecording) {
            return;
        }
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // As in stopRecording: stop() throws when no audio was captured yet.
                e.printStackTrace();
            }
            mMediaRecorder.reset();
        }
        isRecording = false;
        if (recordTimer != null) {
            recordTimer.unsubscribe();
        }
        // Discarding deletes the output file and publishes no completion event.
        if (recordFile != null && recordFile.exists() && recordFile.isFile()) {
            recordFile.delete();
        }
        startRecorderIdleRecycler();
    }


    private void startRecorderIdleRecycler() {
        // After 5 seconds the recorder is reset, released and nulled, so the next startRecording
        // creates a fresh one. A startRecording that runs first cancels this.
        recorderIdleRecycler = Observable.just(1)
                .delay(IDLE_RECYCLE_TIME, TimeUnit.SECONDS)
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        GKLog.i(AudioServer.this, "Time to recycle recorder!");
                        if (mMediaRecorder != null) {
                            mMediaRecorder.reset();
                            mMediaRecorder.release();
                            mMediaRecorder = null;
                        }
                    }
                });
    }

    public void playAudio(String audioPath) {
        playAudio(audioPath, null);
    }

    /**
     * Replaces any current playback. It cancels a pending release, creates the player if needed,
     * and resets it, whether it is playing, still preparing or failed.
     */
    public void playAudio(final String path, @Nullable final Action1<MediaPlayer> callback) {
        // Stops a scheduled release from freeing the player while it is reused below.
        if (playerIdleRecycler != null){
            playerIdleRecycler.unsubscribe();
        }
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        resetMediaPlayer();
        try {
            // For an unreadable source, the error stream receives a new IllegalStateException
            // rather than the IOException, and the player is scheduled for release.
            mMediaPlayer.setDataSource(path);
        } catch (IOException e) {
            e.printStackTrace();
            eventObservable.onNext(new IllegalStateException());
            startPlayerIdleRecycler();
            return;
        }
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Preparation is asynchronous; playback begins only in onPrepared, which also publishes
        // the start event.
        mMediaPlayer.prepareAsync();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping stays off so that onCompletion fires at the end of the track.
                mMediaPlayer.setLooping(false);
                mMediaPlayer.start();
                AudioPlayingStartEvent event = new AudioPlayingStartEvent();
                event.audioPath = path;
                eventObservable.onNext(event);
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The complete event is published, and the player is reset and scheduled for
                // release, before the callback runs. The callback therefore receives a player that
                // is already reset.
                AudioPlayingCompleteEvent event = new AudioPlayingCompleteEvent();
                event.audioPath = path;
                eventObservable.onNext(event);
                resetMediaPlayer();
                startPlayerIdleRecycler();
                if (callback != null) {
                    callback.call(mp);
                }
            }
        });
    }

    public boolean isAudioPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void resetMediaPlayer() {
        if (mMediaPlayer != null) {
            // stop is called only while the player is playing; reset then returns it to its idle
            // state from whatever state it was in.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
        }
    }

    /**
     * Frees the player after 5 seconds. A later playAudio cancels this, or creates a new player if
     * it has already run.
     */
    final void startPlayerIdleRecycler() {
        playerIdleRecycler = Observable.just(1)
                .delay(IDLE_RECYCLE_TIME, TimeUnit.SECONDS)
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer i) {
                        GKLog.i(AudioServer.this, "Time to recycle player!");
                        if (mMediaPlayer != null) {
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                        }
                    }
                });
    }

    public Observable<TimeTickEvent> observeTimeTick() {
        return eventObservable.ofType(TimeTickEvent.class);
    }

    public Observable<AmplitudeEvent> observeAmplitude() {
        return eventObservable.ofType(AmplitudeEvent.class);
    }

    public Observable<RecordCompleteEvent> observeRecordComplete() {
        return eventObservable.ofType(RecordCompleteEvent.class);
    }

    /**
     * Start and complete events both extend AudioPlayingEvent, so this stream receives both.
     */
    public Observable<AudioPlayingEvent> observeAudioPlayingEvent() {
        return eventObservable.ofType(AudioPlayingEvent.class);
    }

    public Observable<AudioPlayingStartEvent> observeAudioPlayingStart() {
        return eventObservable.ofType(AudioPlayingStartEvent.class);
    }

    public Observable<AudioPlayingCompleteEvent> observeAudioPlayingComplete() {
        return eventObservable.ofType(AudioPlayingCompleteEvent.class);
    }

    /**
     * Carries the IOException from a failed recorder prepare and the IllegalStateException from an
     * unreadable playback source.
     */
    public Observable<Throwable> observeError() {
        return eventObservable.ofType(Throwable.class);
    }


    public class TimeTickEvent {
        public long elapsedRecordTime;
    }

    public class AmplitudeEvent {
        /**
         * Holds the MediaRecorder.getMaxAmplitude value, the largest absolute amplitude sampled
         * since the previous call.
         */
        public int amplitude;
    }

    public class RecordCompleteEvent {
        public String recordFilePath;
        /**
         * Whole seconds, truncated as computed in stopRecording.
         */
        public int duration;
    }

    public class AudioPlayingEvent {
        //正在播放的音频文件的路径
        public String audioPath;
    }

    public class AudioPlayingStartEvent extends AudioPlayingEvent {
    }

    public class AudioPlayingCompleteEvent extends AudioPlayingEvent {
    }
}
