/*
 * Robolectric tests drive AudioVisualizerHelper against a shadow Visualizer whose output mix is a
 * square wave of a chosen amplitude around the unsigned centre 128. They check the frames the
 * helper hands to its callback and the ambient-audio flag in MediaStateStore. Each test resets
 * TestApp, installs a fresh waveform source in setUp, and creates MainActivity so the helper has
 * an activity to report energy and silence to. pollUntil then alternates between the capture
 * thread and the main looper until the expected state appears.
 */
package com.renvevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioVisualizerHelperTest.OutputMix.class)
public class AudioVisualizerHelperTest {

    /**
     * Robolectric's ShadowVisualizer, with the capture size range that a device reports and the
     * waveform of the output mix taken from SOURCE.
     */
    @Implements(Visualizer.class)
    public static class OutputMix extends ShadowVisualizer {
        /**
         * Static and volatile because the shadow reads it on the capture thread, while setUp
         * writes it on the test thread before the helper starts.
         */
        static volatile ShadowVisualizer.VisualizerSource source;

        @Implementation
        protected static int[] getCaptureSizeRange() {
            // The tests expect 1024-byte frames, the upper end of this range.
            return new int[]{128, 1024};
        }

        @Implementation
        @Override
        protected int native_getSamplingRate() {
            // Re-reading the static source before each native call makes every Visualizer instance
            // use the current test's source.
            setSource(source);
            return super.native_getSamplingRate();
        }

        @Implementation
        @Override
        protected int native_getWaveForm(byte[] waveform) {
            setSource(source);
            return super.native_getWaveForm(waveform);
        }
    }

    private final List<String> frames = new CopyOnWriteArrayList<>();
    private volatile int amplitude;
    private AudioVisualizerHelper helper;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        OutputMix.source = new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getSamplingRate() {
                // Visualizer reports its rate in milliHertz, so this is 44100 Hz, the value the
                // first test expects from getLastSamplingRateHz.
                return 44100000;
            }

            @Override
            public int getWaveForm(byte[] waveform) {
                for (int i = 0; i < waveform.length; i++) {
                    // With amplitude 40 the even bytes are 168 and the odd bytes are 88, the pair
                    // the first test asserts. Amplitude 0 gives every byte 128, which is a silent
                    // waveform.
                    waveform[i] = (byte) (128 + (i % 2 == 0 ? amplitude : -amplitude));
                }
                return Visualizer.SUCCESS;
            }
        };
        // The activity that hears about energy and silence: created, not resumed.
        Robolectric.buildActivity(MainActivity.class).create();
        helper = new AudioVisualizerHelper((encoded, rate) -> frames.add(encoded));
    }

    @After
    public void tearDown() {
        helper.close();
    }

    /** Lets the capture thread poll, and the main thread deliver, until the condition holds. */
    private static void pollUntil(BooleanSupplier condition) throws InterruptedException {
        // The 5-second cap stops a broken helper from hanging the test; the assertions that follow
        // then fail instead.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Advancing the paused main looper runs callbacks the helper posted there, and the
            // sleep gives the capture thread time to produce more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // A final idle delivers anything posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean ambient() {
        return MediaStateStore.getInstance().getSnapshot().isAmbientAudio;
    }

    @Test
    public void audioGivesBase64FramesAndTheEnergyNotification() throws Exception {
        amplitude = 40;
        helper.start();
        pollUntil(() -> !frames.isEmpty() && ambient());
        // Only the newest frame is decoded, because earlier frames may come from before the
        // waveform settled.
        byte[] samples = Base64.decode(frames.get(frames.size() - 1), Base64.NO_WRAP);
        assertEquals(1024, samples.length);
        // Signed bytes 168 and 88 are the first two samples of the amplitude-40 square wave, so
        // the frame carries the raw unsigned samples.
        assertArrayEquals(new byte[]{(byte) 168, (byte) 88}, Arrays.copyOf(samples, 2));
        assertEquals(44100, AudioVisualizerHelper.getLastSamplingRateHz());
        assertTrue(ambient());
    }

    @Test
    public void silenceGivesOneEmptyFrame() throws Exception {
        amplitude = 0;
        helper.start();
        pollUntil(() -> !frames.isEmpty());
        // Waiting a further 300 ms shows that silence yields only one empty frame and not one per
        // poll.
        long later = System.currentTimeMillis() + 300;
        pollUntil(() -> System.currentTimeMillis() > later);
        assertEquals(List.of(""), frames);
        assertFalse(ambient());
    }

    @Test
    public void hiddenSpectrumGetsNoFrames() throws Exception {
        amplitude = 40;
        helper.setSpectrumVisible(false);
        helper.start();
        // The ambient flag still turns on, so energy detection runs even while no frames are sent.
        pollUntil(AudioVisualizerHelperTest::ambient);
        assertTrue(ambient());
        assertTrue(frames.isEmpty());
    }
}
