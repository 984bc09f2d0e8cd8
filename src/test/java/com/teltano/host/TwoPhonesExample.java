/*
 * Walks two Phones through a whole call and prints each stage with the [example] prefix. Alice
 * starts as caller and calls Bob; Bob's handler reports 0 and he accepts; once Alice's connection
 * reaches CAN_TALK, each phone talks in turn. Alice then sends a d_con with PEER_SHUT_DOWN and
 * finishes her side, and Bob's handler reports 4. The class does not extend Phones, so both phones
 * are closed in the finally block.
 */
package com.teltano.host;

import static com.teltano.host.Phone.waitFor;

import com.teltano.loochadroid.loader.Push2TalkManagerInterface;
import com.teltano.loochadroid.loader.VoiceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part for two phones and a whole call: Alice calls Bob, each talks in turn and the
 * other hears it, then Alice hangs up.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoPhonesExample {
    private static void step(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void wholeCall() throws Exception {
        Phone alice = new Phone("alice", true);
        Phone bob = new Phone("bob", true);
        try {
            alice.manager.startPushToTalk(Phone.ROLE_CALLER, "bob");
            alice.manager.callFriend("bob");
            waitFor("Alice's offer", 10000, () -> !alice.sent.isEmpty());
            // Only the first 28 characters of the offer packet are printed.
            step("Alice calls Bob: sent " + alice.sent.get(0).substring(0, 28) + "...");
            waitFor("Bob's incoming call", 20000, () -> bob.handled.contains(0));
            step("Bob's handler got " + bob.handled + "; Bob accepts");
            bob.manager.onClickOK();
            // Accepting with onClickOK alone is not enough here: Bob's connection also gets
            // startAnimation before Alice can reach CAN_TALK.
            bob.manager.getRTPConnection().startAnimation();
            waitFor("Alice's TALK_STARTED", 30000,
                    () -> alice.manager.getRTPConnection().getState() == VoiceState.CAN_TALK);
            step("Alice can talk, her screen got " + alice.heard + "; connected to "
                    + alice.manager.getRTPConnection().getRemoteIpAddress());

            talk(alice, bob);
            talk(bob, alice);

            // Bob learns of the hang-up from this packet; finishPushToTalk then ends Alice's own
            // side.
            alice.sendRemoteUserPacket("bob", "d_con:", Push2TalkManagerInterface.PEER_SHUT_DOWN, 0);
            alice.manager.finishPushToTalk(-1);
            waitFor("Bob's hang-up message", 10000, () -> bob.handled.contains(4));
            step("Alice hung up; Bob's handler got " + bob.handled);
        } finally {
            alice.close();
            bob.close();
        }
    }

    /** One talk turn: talker holds the button about two seconds, listener hears it and may talk next. */
    static void talk(Phone talker, Phone listener) throws Exception {
        talker.pressTalk();
        step(talker.user + " presses the talk button; " + listener.user + "'s screen got " + listener.heard);
        // The deadline is fixed before waiting, so the talk lasts just over two seconds and the
        // 3000 ms limit leaves a second of slack.
        long until = System.currentTimeMillis() + 2000;
        waitFor("two seconds of talk", 3000, () -> System.currentTimeMillis() > until);
        talker.releaseTalk();
        step(talker.user + " releases it");
        // played counts non-silent samples the listener has played, so any value above zero means
        // the talk was heard.
        waitFor(listener.user + " hearing " + talker.user, 10000, () -> listener.played.get() > 0);
        waitFor(listener.user + " able to talk", 10000,
                () -> listener.manager.getRTPConnection().getState() == VoiceState.CAN_TALK);
        step(listener.user + " heard " + listener.played.get() + " non-silent samples and can talk");
        // Zeroing played keeps the next turn from passing its wait on samples left over from this
        // one.
        listener.played.set(0);
    }
}
