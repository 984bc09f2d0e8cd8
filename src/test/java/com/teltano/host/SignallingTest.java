/*
 * Drives managers inside Phone objects through callFriend and processMessage, then checks what
 * each phone sent, what its handler got and the manager state. Phones come from the inherited
 * phone helper, so each is closed and the network cleared after every test. Packets a phone sent
 * are read from its sent list as strings that begin with the receiver's address, and the count
 * helper selects them by that prefix. The tests wait with Phone.waitFor for asynchronous effects
 * and use settle before asserting that nothing more was sent.
 */
package com.teltano.host;

import static com.teltano.host.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.teltano.loochadroid.loader.Push2TalkManagerInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The gates of processMessage and callFriend, through phones as a host loads them. */
@RunWith(RobolectricTestRunner.class)
public class SignallingTest extends Phones {
    /**
     * Counts the packets in phone.sent whose text starts with start; for example, "bob@" selects
     * every packet addressed to bob.
     */
    private static long count(Phone phone, String start) {
        return phone.sent.stream().filter(p -> p.startsWith(start)).count();
    }

    @Test
    public void aSecondOfferOrOneWhileCallingIsRefused() throws Exception {
        Phone alice = phone("alice", true);
        alice.manager.startPushToTalk(Phone.ROLE_CALLER, "bob");
        alice.manager.callFriend("bob");
        waitFor("the offer", 10000, () -> count(alice, "bob@") == 1);
        Phone bob = phone("bob", true);
        bob.manager.startPushToTalk(Phone.ROLE_CALLER, "alice");
        bob.manager.callFriend("alice");
        waitFor("Bob's offer", 10000, () -> count(bob, "alice@") == 1);
        // Alice is already calling when Bob's offer comes in, so after settling she must still
        // have sent only her own offer.
        alice.settle();
        assertEquals(1, alice.sent.size());

        // Splitting on at most four spaces keeps the whole offer body as field 3, even if the body
        // itself contains spaces.
        String offer = bob.sent.get(0).split(" ", 4)[3];
        Phone erin = phone("erin", true);
        Phone dave = phone("dave", true);
        // The same offer is delivered to Erin twice, so the assertion below shows that only the
        // first one gets an r_sdp answer.
        dave.deliver("erin@talk.test", "q_sdp:", offer, 0, 8000);
        dave.deliver("erin@talk.test", "q_sdp:", offer, 0, 8000);
        erin.settle();
        assertEquals(1, count(erin, "dave@talk.test r_sdp:"));
    }

    @Test
    public void anotherStreamTypeIsIgnored() throws Exception {
        Phone bob = phone("bob", true);
        // A q_sdp request with streamtype 2 instead of 1 must produce no packet and must leave the
        // friend id empty.
        bob.manager.processMessage("alice@talk.test",
                "{\"request\":\"q_sdp:\",\"connectivity\":\"v=0\",\"content\":0,\"samplerate\":8000,\"streamtype\":2}");
        assertTrue(bob.sent.isEmpty());
        assertEquals("", bob.manager.getFriendId());
    }

    @Test
    public void eachHangUpReasonGivesItsCode() throws Exception {
        Phone dave = phone("dave", true);
        // Each row pairs a hang-up reason sent as the d_con content with the handler code it must
        // produce: interrupt 12, busy 5, reject 9, shut down 4.
        int[][] codes = { { Push2TalkManagerInterface.PHONE_CALL_INTERRUPT, 12 }, { Push2TalkManagerInterface.PEER_BUSY, 5 },
                { Push2TalkManagerInterface.PEER_REJECT, 9 }, { Push2TalkManagerInterface.PEER_SHUT_DOWN, 4 } };
        for (int[] code : codes) {
            // Resetting before each reason means the next d_con meets a freshly started talk
            // rather than one already ended.
            dave.manager.resetAllState();
            dave.manager.startPushToTalk(Phone.ROLE_CALLER, "erin");
            dave.manager.processMessage("erin@talk.test", "{\"request\":\"d_con:\",\"content\":" + code[0] + ",\"streamtype\":1}");
            waitFor("code " + code[1], 5000, () -> dave.handled.size() == 1);
            assertEquals(code[1], (int) dave.handled.remove(0));
        }
        dave.manager.resetAllState();
        dave.manager.startPushToTalk(Phone.ROLE_CALLER, "erin");
        // Content 99 matches no known reason, so the talk stays started and no handler code is
        // awaited.
        dave.manager.processMessage("erin@talk.test", "{\"request\":\"d_con:\",\"content\":99,\"streamtype\":1}");
        assertTrue(dave.manager.ismIsStartTalk());
        dave.manager.resetAllState();
        // Without startPushToTalk after the reset, a d_con with shut-down content yields code 3
        // instead of the 4 seen in the loop.
        dave.manager.processMessage("erin@talk.test", "{\"request\":\"d_con:\",\"content\":4,\"streamtype\":1}");
        waitFor("an unstarted talk's reset", 5000, () -> dave.handled.contains(3));
    }

    @Test
    public void callFriendNeedsAContextAndNoCallUnderWay() throws Exception {
        List<Integer> got = new CopyOnWriteArrayList<>();
        // A manager loaded with a null context cannot place a call, so callFriend ends it and the
        // handler gets 3.
        Push2TalkManagerInterface unset = Phone.load(null);
        unset.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.what);
            }
        });
        unset.callFriend("bob");
        waitFor("the call to end", 5000, () -> got.contains(3));

        Phone alice = phone("alice", true);
        alice.manager.startPushToTalk(Phone.ROLE_CALLER, "bob");
        alice.manager.callFriend("bob");
        waitFor("the offer", 10000, () -> count(alice, "bob@") == 1);
        // A second callFriend while the first call is under way is refused: the screen hears 7 and
        // no second packet goes out.
        alice.manager.callFriend("bob");
        assertTrue(alice.heard.contains(7));
        assertEquals(1, alice.sent.size());
    }
}
