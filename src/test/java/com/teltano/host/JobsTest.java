/*
 * Drives two or three loaded plug-ins against each other inside one Robolectric process, with each
 * Phone standing in for a host and its messaging link. call and connect set up the Alice-to-Bob
 * session that most tests start from. The tests then assert on what each phone sent, what its
 * handler and listener received, which activity was started, and what the audio, telephony and
 * vibrator shadows show. Waits go through Phone.waitFor, which also runs the main looper so
 * handler messages arrive. Ports are checked by trying to bind them, since a port already bound
 * cannot be bound again.
 */
package com.teltano.host;

import static com.teltano.host.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.teltano.loochadroid.loader.Push2TalkManagerInterface;
import com.teltano.loochadroid.loader.VoiceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

/** One test a job of ../shared/JOBS.md, each through the plug-in as a host loads and drives it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends Phones {
    private final Context context = RuntimeEnvironment.getApplication();
    private Phone alice;
    private Phone bob;

    /**
     * True when any recorded packet of the phone starts with start; Phone.deliver records a packet
     * as "jid command content connectivity".
     */
    private static boolean sent(Phone phone, String start) {
        return phone.sent.stream().anyMatch(p -> p.startsWith(start));
    }

    /** Alice calls Bob, and returns once Bob's handler got the incoming call. */
    private void call() throws Exception {
        // Both phones log in, so packets flow between them.
        alice = phone("alice", true);
        bob = phone("bob", true);
        alice.manager.startPushToTalk(Phone.ROLE_CALLER, "bob");
        alice.manager.callFriend("bob");
        // The wait's label treats Bob's handler code 0 as the incoming call.
        waitFor("Bob's incoming call", 20000, () -> bob.handled.contains(0));
    }

    /** A call that Bob accepts, once Alice can talk. */
    private void connect() throws Exception {
        call();
        bob.manager.onClickOK();
        bob.manager.getRTPConnection().startAnimation();
        // Ends only once Alice's RTP connection reports CAN_TALK, allowing up to 30 seconds.
        waitFor("Alice's TALK_STARTED", 30000,
                () -> alice.manager.getRTPConnection().getState() == VoiceState.CAN_TALK);
    }

    /** This phone's RTP port: the local half of the pair it connected on. */
    private static int rtpPort(Phone phone) {
        // Splits on either "|port=:" or a lone "|". Text shaped like "A|port=:5000|B" gives ["A",
        // "5000", "B"], and element 1, 5000, is the port. Text without that shape makes the parse
        // throw.
        return Integer.parseInt(phone.manager.getRTPConnection().getRemoteIpAddress().split("\\|port=:|\\|")[1]);
    }

    private static boolean isFree(int port) {
        // Binding succeeds only when nothing holds the port. try-with-resources closes the probe
        // socket, so the check itself leaves the port free.
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return true;
        } catch (java.net.SocketException e) {
            return false;
        }
    }

    private Intent startedScreen() {
        // Takes the next activity start that Robolectric recorded, so each call consumes one, and
        // checks that it is the phone's talk screen.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Phone.TalkScreen.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void job1SetUpAndLoggedOut() throws Exception {
        // Dave is set up without logging in, and onInit has run exactly once during setup.
        Phone dave = phone("dave", false);
        assertEquals(1, dave.inits);
        dave.manager.startPushToTalk(Phone.ROLE_CALLER, "bob");
        dave.manager.callFriend("bob");
        // While logged out, a call ends with handler code 3 and sends nothing. After connect,
        // callFriend alone, with no new startPushToTalk, sends the offer.
        waitFor("the call to end", 5000, () -> dave.handled.contains(3));
        assertTrue(dave.sent.isEmpty());
        dave.manager.connect();
        dave.manager.callFriend("bob");
        waitFor("the offer", 10000, () -> sent(dave, "bob@talk.test q_sdp:"));
    }

    @Test
    public void job2PlaceCall() throws Exception {
        call();
        Intent intent = startedScreen();
        // Type 1 equals the ROLE_CALLER value passed to startPushToTalk.
        assertEquals(1, intent.getIntExtra("Type", 0));
        assertEquals("bob", intent.getStringExtra("FriendId"));
        String offer = alice.sent.get(0);
        // Given deliver's record format, the offer has content 0 and SDP text starting at its
        // version line.
        assertTrue(offer, offer.startsWith("bob@talk.test q_sdp: 0 v=0"));
        assertTrue(offer, offer.contains("a=ice-ufrag:") && offer.contains("a=candidate:") && offer.contains("typ host"));
        assertEquals(35, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    public void job3ReceiveCall() throws Exception {
        call();
        // Bob answers with his own SDP. q_con from Alice and r_con from Bob follow once ICE checks
        // finish on each side.
        waitFor("the answer", 5000, () -> sent(bob, "alice@talk.test r_sdp: 0 v=0"));
        assertTrue(bob.sent.get(0).contains("a=candidate:"));
        waitFor("ICE checks to end on both phones", 20000, () -> sent(alice, "bob@talk.test q_con:")
                && sent(bob, "alice@talk.test r_con:"));
    }

    @Test
    public void job4Accept() throws Exception {
        connect();
        Intent intent = startedScreen();
        // The callee's screen is started with Type 2 and the caller as FriendId.
        assertEquals(2, intent.getIntExtra("Type", 0));
        assertEquals("alice", intent.getStringExtra("FriendId"));
        assertTrue(sent(bob, "alice@talk.test r_ack:"));
        // Bob's listener gets 6 and he is left listening, while Alice, per connect, can talk.
        waitFor("Bob's playback", 5000, () -> bob.heard.contains(6));
        assertEquals(VoiceState.LISTENER, bob.manager.getRTPConnection().getState());
    }

    @Test
    public void job5Connect() throws Exception {
        connect();
        assertTrue(sent(alice, "bob@talk.test q_con:"));
        assertTrue(sent(bob, "alice@talk.test r_con:"));
        // Alice's listener got exactly 0 and then 6, and nothing else.
        assertEquals(List.of(0, 6), alice.heard);
        // Both RTP ports are still bound by their sessions.
        assertFalse(isFree(rtpPort(alice)) || isFree(rtpPort(bob)));
    }

    @Test
    public void job6TalkAndListen() throws Exception {
        connect();
        TwoPhonesExample.talk(alice, bob);
    }

    @Test
    public void job7UnansweredControlMessageEndsTalk() throws Exception {
        connect();
        // Bob leaves NETWORK, so deliver drops every packet Alice sends him. Her control message
        // then goes unanswered until handler code 13, allowing up to 60 seconds.
        bob.close();
        alice.pressTalk();
        waitFor("code 13", 60000, () -> alice.handled.contains(13));
    }

    @Test
    public void job8Decline() throws Exception {
        call();
        // Bob declines: Alice's handler gets 9, Bob sends PEER_REJECT and clears his friend ID to
        // the empty string.
        bob.manager.onClickCancel();
        waitFor("Alice's code 9", 5000, () -> alice.handled.contains(9));
        assertTrue(sent(bob, "alice@talk.test d_con: " + Push2TalkManagerInterface.PEER_REJECT));
        assertEquals("", bob.manager.getFriendId());
    }

    @Test
    public void job9Busy() throws Exception {
        connect();
        // Carol calls Bob mid-session. She gets code 5, Bob answers her with PEER_BUSY, and the
        // Alice session is left as it was.
        Phone carol = phone("carol", true);
        carol.manager.startPushToTalk(Phone.ROLE_CALLER, "bob");
        carol.manager.callFriend("bob");
        waitFor("Carol's code 5", 10000, () -> carol.handled.contains(5));
        assertTrue(sent(bob, "carol@talk.test d_con: " + Push2TalkManagerInterface.PEER_BUSY));
        assertEquals("alice", bob.manager.getFriendId());
        assertEquals(VoiceState.CAN_TALK, alice.manager.getRTPConnection().getState());
    }

    @Test
    public void job10PeerHangsUp() throws Exception {
        connect();
        // Alice's own link sends the hang-up packet, then her manager finishes with -1. Bob then
        // gets handler code 4 and listener code 5, and neither manager still reports a started
        // talk.
        alice.sendRemoteUserPacket("bob", "d_con:", Push2TalkManagerInterface.PEER_SHUT_DOWN, 0);
        alice.manager.finishPushToTalk(-1);
        waitFor("Bob's code 4", 5000, () -> bob.handled.contains(4));
        assertTrue(bob.heard.contains(5));
        assertFalse(alice.manager.ismIsStartTalk() || bob.manager.ismIsStartTalk());
    }

    @Test
    public void job11UnansweredCall() throws Exception {
        call();
        // Waiting for Bob's session first makes the port read below valid.
        waitFor("Bob's RTP session", 20000, () -> !bob.manager.getRTPConnection().getRemoteIpAddress().isEmpty());
        int port = rtpPort(bob);
        // Nobody accepts, so this waits up to 70 seconds for Alice's code 8, Bob's friend ID to
        // clear and his RTP port to be released.
        waitFor("the accept timer", 70000,
                () -> alice.handled.contains(8) && bob.manager.getFriendId().isEmpty() && isFree(port));
        assertTrue(alice.heard.contains(5));
        assertEquals("", alice.manager.getFriendId());
    }

    @Test
    public void job12PhoneCall() throws Exception {
        Phone dave = phone("dave", true);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // System volume 5 is set so that its drop to 0 while ringing, and its return afterwards,
        // can be seen.
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
        dave.manager.startPushToTalk(Phone.ROLE_CALLER, "erin");
        dave.manager.callFriend("erin");
        // Simulates the talk button held, as pressTalk does but without recording or sending.
        dave.manager.getRTPConnection().setTalkPressed(true);
        dave.manager.getRTPConnection().setTalkState(VoiceState.TALKER);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing forces listening, releases the button and silences the system stream. Idle
        // restores the volume and turns the speaker on. Off-hook ends the talk with a
        // PHONE_CALL_INTERRUPT d_con to Erin.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(VoiceState.LISTENER, dave.manager.getRTPConnection().getState());
        assertFalse(dave.manager.getRTPConnection().isTalkPressed());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        assertTrue(audio.isSpeakerphoneOn());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(sent(dave, "erin@talk.test d_con: " + Push2TalkManagerInterface.PHONE_CALL_INTERRUPT));
        assertFalse(dave.manager.ismIsStartTalk());
    }

    @Test
    public void job13Speaker() throws Exception {
        Phone dave = phone("dave", true);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The prior values differ from the maxima, so both openSpeaker's changes and
        // closeSpeaker's restoring can be seen.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 2, 0);
        dave.manager.openSpeaker();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        dave.manager.closeSpeaker();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void job14IncomingCallAlert() throws Exception {
        Phone dave = phone("dave", true);
        List<MediaPlayer> players = new ArrayList<>();
        // Gives every media source a 3000 ms duration so the shadow player can prepare and play,
        // and collects each player created.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        dave.manager.startPlayIncomingTalkSound();
        assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
        assertTrue(shadowOf(vibrator).isVibrating());
        // The vibration pattern repeats from index 2.
        assertEquals(2, shadowOf(vibrator).getRepeat());
        dave.manager.stopPlayIncomingTalkSound();
        assertFalse(players.get(0).isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void job15ConnectionFacts() throws Exception {
        connect();
        String local = alice.manager.getRTPConnection().getLocalIpAddress();
        // The local address must not be the loopback address.
        assertNotEquals("127.0.0.1", local);
        String pair = alice.manager.getRTPConnection().getRemoteIpAddress();
        // Alice's pair text names Bob's RTP port.
        assertTrue(pair, pair.contains("|port=:" + rtpPort(bob) + "|"));
        assertEquals("bob", alice.manager.getFriendId());
        assertEquals("bob", alice.manager.getStrFriend());
        assertEquals("alice", bob.manager.getFriendId());
        assertTrue(alice.manager.isXMPPAvailable() && alice.manager.ismIsStartTalk());
    }

    @Test
    public void job16ReleaseThenCallAgain() throws Exception {
        connect();
        int port = rtpPort(alice);
        // Both phones release and reset, after which Alice's RTP port must be free. The recorded
        // codes are then cleared so the waits below see only the second call.
        for (Phone phone : List.of(alice, bob)) {
            phone.manager.getRTPConnection().releaseAll();
            phone.manager.resetAllState();
        }
        assertTrue(isFree(port));
        bob.handled.clear();
        alice.heard.clear();
        alice.manager.startPushToTalk(Phone.ROLE_CALLER, "bob");
        alice.manager.callFriend("bob");
        waitFor("Bob's second incoming call", 20000, () -> bob.handled.contains(0));
        bob.manager.onClickOK();
        // The second call counts as connected when Alice's listener gets 6 again.
        waitFor("the second connection", 30000, () -> alice.heard.contains(6));
    }

    @Test
    public void job17DelayStatistics() throws Exception {
        connect();
        TwoPhonesExample.talk(alice, bob);
        // Each of the Sender and Receiver tags must have logged a line that starts with a positive
        // whole number followed by " - ".
        for (String tag : List.of("Sender", "Receiver"))
            assertTrue(tag, ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.matches("[1-9]\\d* - .*")));
    }
}
