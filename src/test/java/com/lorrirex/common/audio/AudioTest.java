/*
 * Tests the AMR and MP3 players and recorders under Robolectric with shadowed audio. Every media
 * source lasts one second, and the microphone source yields a steady tone. The players are driven
 * through start, pause, resume, completion, stop and source changes, with the private MediaPlayer
 * checked directly. The recorders are checked for frames written while recording, a file that ends
 * on a whole MP3 frame, their duration caps and start/stop rules, and for stopping when the device
 * recorder's stop throws.
 */
package com.lorrirex.common.audio;

import static com.lorrirex.common.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;

import com.lorrirex.common.AppHarness.RecordingHandler;
import com.lorrirex.common.audio.amr.AmrPlayer;
import com.lorrirex.common.audio.amr.AmrRecorder;
import com.lorrirex.common.audio.mp3.Mp3Player;
import com.lorrirex.common.audio.mp3.Mp3Recorder;
import com.lorrirex.common.enums.MediaPlayerStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /**
     * Gives each test its own folder, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // What the device would find in any audio file: one second of sound.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The microphone hears a loud 440 Hz tone at 8 kHz.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across reads, so the next buffer continues the same wave instead of
            // restarting at phase zero.
            private int position;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // For example, position 2 gives 20000 * sin(2π * 440 * 2 / 8000) ≈ 20000 * 0.637 ≈
                // 12748. The amplitude 20000 stays inside the short range, so the cast never
                // wraps.
                for (int i = 0; i < sizeInShorts; i++, position++) {
                    audioData[offsetInShorts + i] = (short) (20000 * Math.sin(2 * Math.PI * 440 * position / 8000.0));
                }
                // Reports the whole requested count, so every read looks complete to the recorder.
                return sizeInShorts;
            }
        });
    }

    @After
    public void tearDown() {
        // Removes the tone source, so it does not carry into later tests.
        ShadowAudioRecord.clearSource();
    }

    private static MediaPlayer mediaPlayerOf(AudioPlayer player) throws Exception {
        // getDeclaredField on the concrete class finds only fields declared by that exact class,
        // so each player class must declare mMediaPlayer itself.
        Field field = player.getClass().getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(player);
    }

    private void playsPausesResumesAndCompletes(AudioPlayer player) throws Exception {
        File file = tmp.newFile();
        // The three bytes only make the file non-empty. The media info provider gives every source
        // the same one-second duration whatever it holds.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        RecordingHandler handler = new RecordingHandler();
        // Set before start, so the completion message reaches this handler.
        player.setHandler(handler);
        player.setAudioId("voice-1");
        player.setDataSource(file.getPath());

        assertTrue(player.start());
        assertTrue(mediaPlayerOf(player).isPlaying());
        player.pause();
        assertEquals(MediaPlayerStatus.Paused, player.getStatus());
        assertFalse(mediaPlayerOf(player).isPlaying());
        assertTrue(player.resume());
        assertTrue(mediaPlayerOf(player).isPlaying());
        // A second pause and resume checks that resume works more than once.
        player.pause();
        assertEquals(MediaPlayerStatus.Paused, player.getStatus());
        assertFalse(mediaPlayerOf(player).isPlaying());
        assertTrue(player.resume());

        // Two seconds of looper time passes the 1000 ms duration, so the shadow player completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(MediaPlayerStatus.Stoped, player.getStatus());
        // Takes the first message whose code is AUDIO_PLAYER_COMPLETION and expects the audio id
        // as its object.
        assertEquals("voice-1", handler.messages.get(handler.whats.indexOf(AudioPlayer.AUDIO_PLAYER_COMPLETION)).obj);

        // A completed player can be started again, and stop returns it to Stoped.
        assertTrue(player.start());
        player.stop();
        assertEquals(MediaPlayerStatus.Stoped, player.getStatus());
    }

    @Test
    public void amrPlayerPlaysToCompletion() throws Exception {
        playsPausesResumesAndCompletes(new AmrPlayer());
    }

    @Test
    public void mp3PlayerPlaysToCompletion() throws Exception {
        playsPausesResumesAndCompletes(new Mp3Player());
    }

    @Test
    public void playerStartFailsAndANewSourceStops() throws Exception {
        Mp3Player player = new Mp3Player();
        player.setDataSource(new File(tmp.getRoot(), "missing.mp3").getPath());
        assertFalse(player.start());
        // An integer source, here 42, also fails to start.
        player.setDataSource(42);
        assertFalse(player.start());

        File file = tmp.newFile("a.amr");
        AmrPlayer amr = new AmrPlayer();
        amr.setDataSource(file.getPath());
        assertTrue(amr.start());
        // Setting the same path while playing leaves it Started; only a different path stops it.
        amr.setDataSource(file.getPath());
        assertEquals(MediaPlayerStatus.Started, amr.getStatus());
        amr.setDataSource(tmp.newFile("b.amr").getPath());
        assertEquals(MediaPlayerStatus.Stoped, amr.getStatus());
    }

    @Test
    public void mp3RecorderWritesGrowingMp3Frames() throws Exception {
        File file = new File(tmp.getRoot(), "voice.mp3");
        // With 0 as the second argument, stop is expected to report at least the 100 ms waited
        // below.
        Mp3Recorder recorder = new Mp3Recorder(8000, 0);
        recorder.setFilePath(file.getPath());

        assertTrue(recorder.start());
        waitFor(() -> file.length() > 0);
        long first = file.length();
        // Waiting for the file to grow again shows that frames are written during recording, not
        // only at stop.
        waitFor(() -> file.length() > first);
        // Positive because the source tone is loud.
        assertTrue(recorder.getVolumeLevel() > 0);
        Thread.sleep(100);
        int elapsed = recorder.stop();

        assertTrue(elapsed >= 100);
        byte[] mp3 = Files.readAllBytes(file.toPath());
        // The last bytes written must complete a frame, not cut one short.
        assertEndsOnAWholeFrame(mp3);
    }

    // Walks the MPEG audio layer III frames by their headers: each frame's length follows from
    // its bitrate, sample rate and padding, and the last one must reach exactly the end.
    private static void assertEndsOnAWholeFrame(byte[] mp3) {
        int[] mpeg1Kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] mpeg2Kbps = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int position = 0;
        while (position < mp3.length) {
            // Each frame must start with the eleven sync bits: 0xFF, then the top three bits of
            // the next byte.
            assertTrue("frame header at " + position, position + 4 <= mp3.length
                    && (mp3[position] & 0xFF) == 0xFF && (mp3[position + 1] & 0xE0) == 0xE0);
            int version = (mp3[position + 1] >> 3) & 3; // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
            int header = mp3[position + 2] & 0xFF;
            // The rate index picks 11025, 12000 or 8000. This is scaled by 4 for MPEG 1 (44100,
            // 48000, 32000) and by 2 for MPEG 2 (22050, 24000, 16000). An 8 kHz MPEG 2.5 frame has
            // index 2 and is scaled by 1.
            int rate = new int[] {11025, 12000, 8000}[(header >> 2) & 3] * (version == 3 ? 4 : version == 2 ? 2 : 1);
            int bitrate = 1000 * (version == 3 ? mpeg1Kbps : mpeg2Kbps)[header >> 4];
            // For example, MPEG 2.5 at 8000 Hz and 32 kbps without padding spans 72 * 32000 / 8000
            // = 288 bytes.
            position += (version == 3 ? 144 : 72) * bitrate / rate + ((header >> 1) & 1);
        }
        // A truncated last frame leaves position past the end, so this fails.
        assertEquals("end of the last frame", mp3.length, position);
    }

    @Test
    public void mp3RecorderStopsAtItsMaxDuration() throws Exception {
        RecordingHandler handler = new RecordingHandler();
        // A 200 ms cap with a handler. The recorder announces reaching it with
        // AUDIO_RECORDER_MAX_DURATION_REACHED.
        Mp3Recorder recorder = new Mp3Recorder(8000, 200, handler);
        recorder.setFilePath(new File(tmp.getRoot(), "short.mp3").getPath());

        assertTrue(recorder.start());
        waitFor(() -> handler.whats.contains(AudioRecorder.AUDIO_RECORDER_MAX_DURATION_REACHED));

        // stop reports the cap itself, not the time actually elapsed.
        assertEquals(200, recorder.stop());
    }

    @Test
    public void amrRecorderRecordsAndCapsItsTime() throws Exception {
        AmrRecorder recorder = new AmrRecorder(8000, 0);
        recorder.setFilePath(new File(tmp.getRoot(), "voice.amr").getPath());
        assertTrue(recorder.start());
        assertEquals(MediaPlayerStatus.Started, recorder.getStatus());
        // A second start while recording must throw IllegalStateException.
        try {
            recorder.start();
            fail("second start");
        } catch (IllegalStateException expected) {
        }
        Thread.sleep(150);
        assertTrue(recorder.stop() >= 150);
        // A second stop with nothing recording reports 0.
        assertEquals(0, recorder.stop());

        AmrRecorder capped = new AmrRecorder(8000, 100);
        capped.setFilePath(new File(tmp.getRoot(), "capped.amr").getPath());
        assertTrue(capped.start());
        Thread.sleep(150);
        // It slept 150 ms, but stop reports only the 100 ms cap.
        assertEquals(100, capped.stop());

        try {
            // A sampling rate of 0 is rejected in the constructor.
            new AmrRecorder(0, 100);
            fail("sampling rate 0");
        } catch (InvalidParameterException expected) {
        }
    }

    /** A device's MediaRecorder, whose stop throws when no audio has been captured yet. */
    @Implements(MediaRecorder.class)
    public static class ShadowNothingCapturedMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Throws on every call, standing in for a device that has captured no audio yet.
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    @Config(shadows = ShadowNothingCapturedMediaRecorder.class)
    public void amrRecorderStoppedBeforeAnyAudioStillStops() throws Exception {
        AmrRecorder recorder = new AmrRecorder(8000, 0);
        recorder.setFilePath(new File(tmp.getRoot(), "empty.amr").getPath());
        assertTrue(recorder.start());

        // Any exception escaping stop would fail the test; the recorder must still end up Stoped.
        recorder.stop();

        assertEquals(MediaPlayerStatus.Stoped, recorder.getStatus());
    }
}
