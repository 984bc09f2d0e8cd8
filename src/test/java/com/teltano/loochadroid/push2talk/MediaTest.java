/*
 * Checks Sender's framing and its handling of microphone failures, Receiver's buffering and
 * playback, and DelayHist's text, all under Robolectric's shadow audio classes. Before each test,
 * a proxy is set as the caller interface to act as the codec: opusDecode fills the frame with the
 * packet's first byte, and opusEncode records the first sample of each frame. A listener on
 * ShadowAudioTrack records the first sample of each chunk written, so tests can tell which packets
 * or samples were played or encoded, and in what order.
 */
package com.teltano.loochadroid.push2talk;

import static com.teltano.host.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.teltano.loochadroid.loader.Push2TalkManagerCallerInterface;
import com.teltano.loochadroid.loader.impl.Push2TalkImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The sender's framing and microphone failures, the receiver's jitter buffer and the delay histograms. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /** First sample of each encoded frame, and of each chunk written to the AudioTrack. */
    private final List<Short> encoded = new CopyOnWriteArrayList<>();
    /**
     * Rebuilt from the chunk's first two bytes as a little-endian 16-bit sample.
     */
    private final List<Short> written = new CopyOnWriteArrayList<>();

    /** A codec of the host's: decoding fills a frame with the packet's first byte. */
    @Before
    public void codec() {
        Push2TalkImpl.getInstance().setPush2TalkManagerCallerInterface((Push2TalkManagerCallerInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { Push2TalkManagerCallerInterface.class }, (proxy, method, args) -> {
                    if (method.getName().equals("opusDecode")) {
                        // For opusDecode, args[0] is the packet, args[1] the output, args[3] the
                        // frame size and args[4] the offset; returning args[3] reports a whole
                        // frame decoded.
                        int offset = (int) args[4];
                        Arrays.fill((short[]) args[1], offset, offset + (int) args[3], ((byte[]) args[0])[0]);
                        return args[3];
                    }
                    if (method.getName().equals("opusEncode"))
                        encoded.add(((short[]) args[0])[(int) args[3]]);
                    return 10;
                }));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add((short) ((data[0] & 0xff) | (data[1] << 8))));
        RTPConnection.getInstance();
    }

    private static Receiver receiver() {
        // The play rate is set before the Receiver is built and initialised, so it is in force for
        // them.
        Push2TalkImpl.playSampleRate = 8000;
        Receiver receiver = new Receiver();
        receiver.init();
        receiver.startReceive();
        return receiver;
    }

    @Test
    public void histogramBuckets() {
        DelayHist hist = new DelayHist();
        hist.addDataPoint(45);
        hist.addDataPoint(500);
        hist.addDataPoint(-20);
        // The output shows three points in all: 45 in bucket 2, with both 500 and -20 counted in
        // bucket 24.
        assertEquals("3 - 2:1 24:2 ", hist.toString());
    }

    @Test
    public void receiverPlaysOnceTwoChunksAreBuffered() throws Exception {
        Receiver receiver = receiver();
        receiver.setPlay(true);
        receiver.startPlayBufferVoice();
        // Three one-byte packets leave nothing written after 200 ms, but two more bring exactly
        // two chunks to the track.
        for (int i = 1; i <= 3; i++)
            receiver.receive(new byte[] { (byte) i });
        Thread.sleep(200);
        assertTrue(written.isEmpty());
        for (int i = 4; i <= 5; i++)
            receiver.receive(new byte[] { (byte) i });
        waitFor("two chunks played", 5000, () -> written.size() == 2);
        receiver.stopReceive();
    }

    @Test
    public void aFullQueueDropsTheOldestAndAStopPlaysWhatIsQueued() throws Exception {
        Receiver receiver = receiver();
        receiver.startPlayBufferVoice();
        // 2136 packets overfill the queue, and stopReceive plays what is left: 1000 chunks, the
        // first starting at 2, so the earliest packets were dropped.
        for (int i = 0; i < 2136; i++)
            receiver.receive(new byte[] { (byte) i });
        receiver.stopReceive();
        waitFor("the queue played", 20000, () -> written.size() == 1000);
        assertEquals(2, (short) written.get(0));
    }

    @Test
    public void senderEncodesWholeFramesInOrderAcrossReads() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private short next;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Sample values run on across reads, so the first sample of each frame shows where
                // in the stream the frame began.
                for (int i = 0; i < size; i++)
                    data[offset + i] = next++;
                return size;
            }
        });
        Sender sender = new Sender();
        sender.init();
        sender.startRecord();
        new Thread(sender).start();
        waitFor("frames", 5000, () -> encoded.size() >= 40);
        sender.stopSpeak();
        sender.releaseResource();
        // A frame is 60 ms of samples; at 8000 Hz that is 480, so frame 3 must start at 1440,
        // compared as a short because the counter wraps.
        int frame = Sender.getSampleRate() * 60 / 1000;
        for (int i = 0; i < 40; i++)
            assertEquals((short) (i * frame), (short) encoded.get(i));
    }

    /** A microphone that cannot be made, as with parameters the device does not support. */
    @Implements(AudioRecord.class)
    public static class UnsupportedMicrophone {
        /**
         * Building an AudioRecord under this shadow always throws IllegalArgumentException.
         */
        @Implementation
        protected void __constructor__(int source, int rate, int channels, int encoding, int bufferSize) {
            throw new IllegalArgumentException("unsupported");
        }
    }

    @Test
    @Config(shadows = UnsupportedMicrophone.class)
    public void aMicrophoneThatCannotBeMadeEndsTheTurn() {
        // With no init and a recorder that cannot be made, run must return instead of hanging, and
        // releaseResource must still succeed.
        Sender sender = new Sender();
        sender.startRecord();
        sender.run();
        sender.releaseResource();
    }

    @Test
    public void aRecorderErrorEndsTheTurnAndReleasesTheMicrophone() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every read fails with ERROR_DEAD_OBJECT, so the recording thread must end within
                // 5 s and leave m_audioRecord null.
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        Sender sender = new Sender();
        sender.init();
        sender.startRecord();
        Thread recording = new Thread(sender);
        recording.start();
        recording.join(5000);
        assertFalse(recording.isAlive());
        assertNull(sender.m_audioRecord);
        sender.releaseResource();
    }
}
