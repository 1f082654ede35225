/*
 * Records one clip with AudioServer's singleton and plays it back under Robolectric, then checks
 * that the player follows the newest of several quick play requests. Two subscriptions are made
 * before any call, so the record-complete and playing-start events land in the two lists. The
 * recording's path comes from the first record event and is registered with ShadowMediaPlayer
 * before it is played. The main looper is idled after each play call so that preparation and start
 * callbacks have run before the lists are read.
 */
package com.veltadex.moocmate.audio;

import android.content.Context;
import android.media.MediaPlayer;

import com.veltadex.moocmate.server.AudioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** AudioServer has no caller in the app; this drives it the way a voice-message screen would. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    @Test
    public void aRecordingEndsWithItsFileAndPlaysBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The player refuses calls in a wrong state, as a device's does.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            }
        });
        // Filled on the calling thread by the subscriptions below, and read by index after each
        // action; both lists start empty, so their sizes count only this test's events.
        final List<AudioServer.RecordCompleteEvent> recorded = new ArrayList<AudioServer.RecordCompleteEvent>();
        final List<AudioServer.AudioPlayingStartEvent> played = new ArrayList<AudioServer.AudioPlayingStartEvent>();
        AudioServer.getInstance().observeRecordComplete().subscribe(new Action1<AudioServer.RecordCompleteEvent>() {
            @Override
            public void call(AudioServer.RecordCompleteEvent event) {
                recorded.add(event);
            }
        });
        AudioServer.getInstance().observeAudioPlayingStart().subscribe(new Action1<AudioServer.AudioPlayingStartEvent>() {
            @Override
            public void call(AudioServer.AudioPlayingStartEvent event) {
                played.add(event);
            }
        });

        AudioServer.getInstance().startRecording(context, "voice-note");
        AudioServer.getInstance().stopRecording();
        // One event is expected from the single start/stop pair, since nothing else in this test
        // records.
        assertEquals(1, recorded.size());
        String path = recorded.get(0).recordFilePath;
        // The file path returned in the event ends with the name passed to startRecording.
        assertTrue(path.endsWith("voice-note"));

        // ShadowMediaPlayer only prepares data sources it has media info for; here the duration is
        // 2000 ms and the preparation delay is 0, so the path must be registered before playAudio
        // sets it as a source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioServer.getInstance().playAudio(path);
        // Preparation finishes through the main looper, and the prepared and start callbacks only
        // fire once it is idled.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(path, played.get(0).audioPath);
        assertTrue(AudioServer.getInstance().isAudioPlaying());

        // A second voice note is tapped, then a third while the second is still preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("second"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("third"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioServer.getInstance().playAudio("second");
        // The third request arrives before the looper has run, so the second source is still
        // preparing when it is replaced.
        AudioServer.getInstance().playAudio("third");
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Only the newest start event is checked, because the number of events the interrupted
        // second request produced is not pinned down here.
        assertEquals("third", played.get(played.size() - 1).audioPath);
        assertTrue(AudioServer.getInstance().isAudioPlaying());
    }
}
