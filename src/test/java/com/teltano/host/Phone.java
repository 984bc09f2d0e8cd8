/*
 * Stands in for one host app around one load of the plug-in. Construction loads the plug-in
 * through its own PluginLoader, registers the phone as caller interface, handler and listener, and
 * adds it to NETWORK. deliver records each outgoing packet and, when the peer is on NETWORK, hands
 * it as JSON to the peer's single-thread link, which calls processMessage there. Every AudioRecord
 * reads a Tone, and SPEAKER counts loud samples per phone by looking up the writing thread's class
 * loader in BY_LOADER.
 */
package com.teltano.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.teltano.loochadroid.loader.Push2TalkManagerCallerInterface;
import com.teltano.loochadroid.loader.Push2TalkManagerInterface;
import com.teltano.loochadroid.loader.Push2TalkMessage;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * One phone: one load of the plug-in, driven the way its host app drives it. The host's part is
 * its messaging link (packets as JSON, handed to the peer's processMessage on another thread), its
 * Opus codec (Concentus), a Handler and a PushManagerListener that record what the screens get, a
 * microphone that gives a tone at real-time pace and an AudioTrack listener that counts what plays.
 */
public class Phone implements Push2TalkManagerCallerInterface {
    public static final String SERVICE = "talk.test";
    public static final int ROLE_CALLER = 1;
    /**
     * Phones by user name; deliver finds the recipient from the part of a jid before '@'.
     */
    static final Map<String, Phone> NETWORK = new ConcurrentHashMap<>();
    /**
     * Maps each load's class loader to its phone, so SPEAKER can tell whose receiver wrote the
     * audio.
     */
    private static final Map<ClassLoader, Phone> BY_LOADER = new ConcurrentHashMap<>();

    public final String user;
    public final Push2TalkManagerInterface manager;
    /** What the handler for the screens' messages got, and what the talk screen's listener got. */
    public final List<Integer> handled = new CopyOnWriteArrayList<>();
    public final List<Integer> heard = new CopyOnWriteArrayList<>();
    /** Each packet sent, as "jid command content connectivity". */
    public final List<String> sent = new CopyOnWriteArrayList<>();
    /** Non-silent samples written to this phone's AudioTrack. */
    public final AtomicLong played = new AtomicLong();
    /**
     * Counted by onInit; volatile so a test thread sees increments made on other threads.
     */
    public volatile int inits;
    /**
     * A single thread, so packets to this phone are processed one at a time in send order; settle
     * relies on that order.
     */
    private final ExecutorService link = Executors.newSingleThreadExecutor();
    private OpusEncoder encoder;
    private OpusDecoder decoder;
    /**
     * Remembered so that a bitrate set before opusEncodeInit still reaches the encoder; 0 means
     * none was set.
     */
    private int bitrate;

    public static class TalkScreen extends Activity {
    }

    /** Counts what the receiver thread of a phone's own load writes to its AudioTrack. */
    private static final ShadowAudioTrack.OnAudioDataWrittenListener SPEAKER = (track, data, format) -> {
        // Finds the phone by the class loader of the writing thread's own class. Only writes from
        // a thread class defined by a PluginLoader count; other writes find no phone and the loop
        // does nothing.
        Phone phone = BY_LOADER.get(Thread.currentThread().getClass().getClassLoader());
        for (int i = 0; phone != null && i + 1 < data.length; i += 2) {
            // Rebuilds each little-endian 16-bit sample: bytes 0x10 then 0x27 give 0x2710, which
            // is 10000 and passes the 1000 threshold, well under the tone's 8000 peak.
            if (Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))) > 1000)
                phone.played.incrementAndGet();
        }
    };

    /** One load of the plug-in, by name, through a class loader of its own. */
    public static Push2TalkManagerInterface load(Phone phone) throws Exception {
        // A fresh loader per call gives each phone its own copy of the plug-in classes and their
        // statics. The loader package comes only from the parent, which is what lets the cast
        // below work.
        ClassLoader loader = new PluginLoader(Phone.class.getClassLoader());
        if (phone != null)
            BY_LOADER.put(loader, phone);
        return ((Push2TalkManagerInterface) loader.loadClass("com.teltano.loochadroid.loader.impl.Push2TalkImpl")
                .getDeclaredConstructor().newInstance()).getSingletonInstance();
    }

    /** Loads and sets up the plug-in as the host does; connected says whether messaging is logged in. */
    public Phone(String user, boolean connected) throws Exception {
        this.user = user;
        // A process-wide setting read by ice4j, shared by all phones.
        System.setProperty("org.ice4j.ipv6.DISABLED", "true");
        // Static in the shadow: every AudioRecord, whichever phone opens it, reads a Tone at its
        // own sample rate.
        ShadowAudioRecord.setSourceProvider(record -> new Tone(record.getSampleRate()));
        // Removing before adding keeps a single SPEAKER registration however many phones are made.
        ShadowAudioTrack.removeAudioDataListener(SPEAKER);
        ShadowAudioTrack.addAudioDataListener(SPEAKER);
        manager = load(this);
        manager.setPush2TalkManagerCallerInterface(this);
        manager.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handled.add(msg.what);
            }
        });
        manager.setStunServer("127.0.0.1", "3478");
        manager.setXmppServiceName(SERVICE);
        manager.setActPushToTalkClass(TalkScreen.class);
        manager.setContext(RuntimeEnvironment.getApplication());
        // Left unconnected, the manager is set up but not logged in, as job1 needs.
        if (connected)
            manager.connect();
        manager.getRTPConnection().registerPushManagerListener(heard::add);
        // Joining NETWORK last means no packet reaches this phone before it is fully set up.
        NETWORK.put(user, this);
    }

    /** Ends this phone's part: released and reset, off the network. */
    public void close() {
        // Leaving NETWORK first stops new packets both to and from this phone; shutdownNow then
        // drops queued ones.
        NETWORK.remove(user);
        manager.getRTPConnection().releaseAll();
        manager.resetAllState();
        link.shutdownNow();
    }

    /** The talk button pressed, as the talk screen does it. */
    public void pressTalk() {
        manager.getRTPConnection().setTalkPressed(true);
        manager.getRTPConnection().setTalkState(com.teltano.loochadroid.loader.VoiceState.TALKER);
        manager.getRTPConnection().sendControlMessage(com.teltano.loochadroid.loader.CMessageType.WTT);
        manager.getRTPConnection().startRecord();
        manager.getRTPConnection().startSendThread();
    }

    public void releaseTalk() {
        manager.getRTPConnection().delaySendStopSpeak();
    }

    /** Polls cond, idling the main looper in step with real time, until it holds or ms pass. */
    public static void waitFor(String what, long ms, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // idleFor advances the main looper's clock by 20 ms and runs what falls due, so handler
        // messages reach handled. The sleep keeps that clock close to real time for the plug-in's
        // own threads.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Returns once every packet handed to this phone so far has been processed. */
    public void settle() throws Exception {
        // The no-op runs after every task queued before it on the single link thread, so its
        // completion means they are done; it waits at most 10 seconds.
        link.submit(() -> {}).get(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Sends a packet from this user as its messaging link does. */
    public void deliver(String jid, String command, String connectivity, int content, int sampleRate) {
        // Recorded even when the packet is then dropped, so sent shows everything the plug-in
        // tried to send.
        sent.add(jid + " " + command + " " + content + " " + connectivity);
        Phone to = NETWORK.get(jid.substring(0, jid.indexOf('@')));
        // Dropped when the recipient is not on NETWORK, or when this phone has left it or been
        // replaced there by a newer phone of the same user.
        if (to == null || NETWORK.get(user) != this)
            return;
        try {
            String json = new JSONObject().put("request", command).put("connectivity", connectivity)
                    .put("content", content).put("samplerate", sampleRate).put("streamtype", 1).toString();
            String from = user + "@" + SERVICE;
            // Runs on the recipient's link thread, not on the sender's thread.
            to.link.execute(() -> to.manager.processMessage(from, json));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onInit() {
        inits++;
    }

    @Override
    public void onAllStateReset() {
    }

    @Override
    public void onStartPushToTalk() {
    }

    @Override
    public void sendRemoteUserPacket(String friendId, String command, Integer opt, Integer sampleRate) {
        deliver(friendId + "@" + SERVICE, command, "", opt, sampleRate);
    }

    @Override
    public void sendRemoteUserPacketByJid(String jid, String command, String connectivity, int content, int sampleRate) {
        deliver(jid, command, connectivity, content, sampleRate);
    }

    @Override
    public Push2TalkMessage jsonToPush2TalkMessage(String json) {
        try {
            JSONObject o = new JSONObject(json);
            Push2TalkMessage message = new Push2TalkMessage();
            // optString and optInt give "" and 0 for missing keys, so content and streamtype are
            // never null in messages built here.
            message.setRequest(o.optString("request"));
            message.setConnectivity(o.optString("connectivity"));
            message.setContent(o.optInt("content"));
            message.setSamplerate(o.optInt("samplerate"));
            message.setStreamtype(o.optInt("streamtype"));
            return message;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int opusDecodeInit(int sampleRate, int channels) {
        try {
            decoder = new OpusDecoder(sampleRate, channels);
            return 0;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int opusEncodeInit(int sampleRate, int channels) {
        try {
            encoder = new OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP);
            // Applies a bitrate set earlier through opusSetEncodeBitrate.
            if (bitrate > 0)
                encoder.setBitrate(bitrate);
            return 0;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void opusSetEncodeBitrate(int bitrate) {
        this.bitrate = bitrate;
        if (encoder != null)
            encoder.setBitrate(bitrate);
    }

    @Override
    public int opusDecode(byte[] data, short[] out, int length, int frameSize, int offset) {
        try {
            // offset is where output starts in out, and frameSize is the most samples per channel
            // to decode; input always starts at data[0].
            return decoder.decode(data, 0, length, out, offset, frameSize, false);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int opusEncode(short[] pcm, byte[] out, int frameSize, int offset) {
        try {
            // The encoder may fill all of out from index 0; the return is the encoded length in
            // bytes.
            return encoder.encode(pcm, offset, frameSize, out, 0, out.length);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Robolectric's AudioTrack shadow hears only byte writes; this hands it the 16-bit writes the
     * receiver makes, so its data-written listeners see them.
     */
    @Implements(AudioTrack.class)
    public static class ShortWritingAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Little-endian, the order SPEAKER reads back: 960 shorts become 1920 bytes, and a
            // full write returns 960.
            ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
            bytes.asShortBuffer().put(data, offset, size);
            return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2;
        }
    }

    /** The microphone: a 440 Hz tone, given no faster than real time. */
    static final class Tone implements ShadowAudioRecord.AudioRecordSource {
        private final int rate;
        private final long start = System.currentTimeMillis();
        private long given;

        Tone(int rate) {
            this.rate = rate;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            // given runs across calls, so the sine phase carries on from one read to the next.
            for (int i = 0; i < size; i++, given++)
                data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * given / rate));
            // Sleeps until the wall-clock time of the last sample given: at 48000 Hz, 960 samples
            // are due 20 ms after start.
            long due = start + given * 1000 / rate - System.currentTimeMillis();
            try {
                if (due > 0)
                    Thread.sleep(due);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the reading thread can still see it.
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    /**
     * The host's class loader for one load of the plug-in: it defines the plug-in's own classes
     * itself, all of com.teltano.loochadroid but the shared loader package, and leaves the rest
     * to its parent.
     */
    static final class PluginLoader extends ClassLoader {
        PluginLoader(ClassLoader parent) {
            super(parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // && binds before ||, so the parent loads anything outside com.teltano.loochadroid
            // plus the loader package except loader.impl; everything else is defined here.
            if (!name.startsWith("com.teltano.loochadroid.") || name.startsWith("com.teltano.loochadroid.loader.")
                    && !name.startsWith("com.teltano.loochadroid.loader.impl."))
                return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                // Returns a class this loader already defined, since defining the same name twice
                // fails.
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null)
                    return loaded;
                // The bytes come from the parent's class path, so the classes match the parent's
                // but are defined afresh by this loader.
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null)
                        throw new ClassNotFoundException(name);
                    byte[] bytes = in.readAllBytes();
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
    }
}
