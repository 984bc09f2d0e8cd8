/*
 * Runs a reliable control channel over an RTP session. Outgoing control messages wait in a queue,
 * and a polling thread sends only the head, resending it on a timer until a matching ACK removes
 * it or its retry limit ends the session. Incoming packets arrive through receiveData. Those that
 * start with the control magic are decoded: an ACK clears the queue head, and any other type is
 * acknowledged and passed once to the receive listeners. All other packets go to the data
 * listeners as speech. The queue is shared between the sending thread and the receive callback and
 * is always locked on itself.
 */
package com.teltano.loochadroid.message;

import rtp.DataFrame;
import rtp.Participant;
import rtp.RtpApp;
import rtp.RtpSession;

import android.util.Log;

import com.teltano.loochadroid.loader.CMessageType;
import com.teltano.loochadroid.loader.impl.Push2TalkImpl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class ControlChannel extends Thread implements RtpApp {
    private static final String TAG = ControlChannel.class.getSimpleName();

    /**
     * Stop-and-wait queue: only the head is ever on the wire, so a later message is not sent until
     * the one before it is acknowledged or dropped.
     */
    Queue<PendingMessage> sendQueue = new LinkedBlockingQueue<>();
    /**
     * Sequence numbers of control messages already delivered to receive listeners; a repeat is
     * acknowledged again but not delivered again.
     */
    Set<Long> receivedSequences = new HashSet<>();
    List<ReceiveListener> receiveListeners = new ArrayList<>();
    List<AnswerListener> answerListeners = new ArrayList<>();
    List<DataListener> dataListeners = new ArrayList<>();
    private long sequence;
    int packetCount = 0;
    int audioCount = 0;

    /**
     * Registers this object as the session's app so its receiveData is called for incoming frames;
     * start() must still be called to run the send loop.
     */
    public ControlChannel(RtpSession session) {
        this.sequence = 0;
        this.rtpSession = session;
        session.registerApp(this, null, null);


        // Built and signed once here and takes the first sequence number, so the first message
        // sent through sendControl carries sequence 2.
        heartbeat = new ControlMessage();
        heartbeat.setType(CMessageType.HB2);
        heartbeat.setSequence(nextSequence());
        heartbeat.setPayload(ControlMessage.sign(heartbeat));
    }

    /**
     * Volatile because shutdown is called from another thread; the loop checks it once per pass,
     * so it stops within about one 30 ms sleep.
     */
    private volatile boolean running = true;

    public void shutdown() {
        this.running = false;
    }

    /**
     * A first attempt always goes out. Later attempts wait more than 500 ms for a heartbeat and
     * more than 60 ms for any other type, measured from the send time that run stamps on the
     * message.
     */
    private boolean shouldResend(PendingMessage pendingMessage) {
        boolean shouldResend = true;
        long currentTimestamp = System.currentTimeMillis();
        long previousTimestamp;
        long threshold;
        CMessageType type = pendingMessage.getMessage().getType();
        if (pendingMessage.getRetries() == 0) {
            return true;
        } else {
            if (type == CMessageType.HB2) { // heartbeat
                threshold = 500L;
            } else {
                threshold = 60L;
            }
        }
        previousTimestamp = pendingMessage.getTimestamp();
        if (currentTimestamp - previousTimestamp > threshold) {
            return true;
        } else {
            shouldResend = false;
        }
        return shouldResend;
    }

    /**
     * A heartbeat gives up after 20 sends and any other type after 170. With the loop polling
     * about every 30 ms, a non-heartbeat resends roughly every 90 ms, so 170 tries take around 15
     * s.
     */
    private boolean isExpired(PendingMessage pendingMessage) {
        boolean isExpired = true;
        int maxRetries;
        if (pendingMessage.getMessage().getType() == CMessageType.HB2) {
            maxRetries = 20;
        } else {
            maxRetries = 170;
        }
        if (pendingMessage.getRetries() < maxRetries) {
            isExpired = false;
        }
        return isExpired;
    }

    @Override
    public void run() {
        PendingMessage message = null;
        byte[] data = null;
        boolean ok = false;
        boolean controlFailure = false;

        heartbeatPending = false;

        long tsLastControl = System.currentTimeMillis();
        do {
            if (!running) {
                break;
            }
            long currentTimestamp = System.currentTimeMillis();

            data = null;
            // The lock is held while inspecting and updating the head, so handleMessage cannot
            // poll it between the peek and the retry bookkeeping.
            synchronized (sendQueue) {
                message = sendQueue.peek();
                if (message != null) {
                    // Expiry stops the loop instead of moving on to the next message; the flag
                    // makes the end of run report the failure.
                    if (isExpired(message)) {
                        sendQueue.poll();
                        controlFailure = true;
                        running = false;
                        Log.i(TAG, "control retransmit failure");
                        break;
                    }

                    CMessageType type = message.getMessage().getType();
                    // A heartbeat at the head is discarded unsent when other messages are queued
                    // behind it, so real messages are not held back by it.
                    if (type == CMessageType.HB2 && sendQueue.size() > 1) {
                        sendQueue.poll();
                        heartbeatPending = false;
                        continue;
                    }

                    if (shouldResend(message)) {

                        ok = true;

                        // shouldResend measures the retry gap from the send time stamped here.
                        message.setTimestamp(currentTimestamp);
                        int retries = message.getRetries();
                        message.setRetries(retries + 1);

                        if (type == CMessageType.ACK) {
                            Log.v(TAG, "ACK resend");
                        } else if (type == CMessageType.DNT) {
                            Log.v(TAG, "DNT resend");
                        } else if (type == CMessageType.RDY) {
                            Log.v(TAG, "RDY resend");
                        } else if (type == CMessageType.WTT) {
                            Log.v(TAG, "WTT resend");
                        } else if (type == CMessageType.HB2) {
                            Log.v(TAG, "HB2 resend");
                        }
                    } else {
                        ok = false;
                    }
                } else {
                    ok = false;
                }
            }

            // Encoding and sending happen outside the lock, so a slow send does not block ACK
            // handling in receiveData.
            if (ok) {
                data = message.getMessage().encode();
                rtpSession.sendData(data);

            } else {
                // When nothing was sent, the idle clock keeps the time of the last send. For
                // example, a send at 1000 ms followed by nothing until 6030 ms gives 6030 - 1000 >
                // 5000, so a heartbeat is queued.
                currentTimestamp = tsLastControl;

            }
            if (System.currentTimeMillis() - currentTimestamp > 5000L) {
                sendControl(CMessageType.HB2);
            }

            try {
                sleep(30L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Carries the effective last-send time into the next pass; it only advances on passes
            // that actually sent something.
            tsLastControl = currentTimestamp;
        } while (true);

        // Reached with this flag set only after a retry limit was hit, not after shutdown.
        if (controlFailure) {
            Push2TalkImpl.getInstance().finishPushToTalk(13);
        }
    }

    /**
     * ACKs are never queued, because handleMessage sends them directly and they need no
     * acknowledgement of their own. An ACK type passed to sendControl is therefore silently
     * dropped.
     */
    private void enqueue(ControlMessage message) {
        if (message.getType() != CMessageType.ACK) {
            PendingMessage pendingMessage = new PendingMessage(message);
            synchronized (sendQueue) {
                sendQueue.add(pendingMessage);
            }
        }
    }

    /**
     * Called from receiveData with a message whose signature decode has already checked.
     */
    private void handleMessage(ControlMessage message) {
        boolean ok;
        if (message.getType() == CMessageType.ACK) {
            Log.v(TAG, "ACK Received");
        } else if (message.getType() == CMessageType.DNT) {
            Log.v(TAG, "DNT Received");
        } else if (message.getType() == CMessageType.RDY) {
            Log.v(TAG, "RDY Received");
        } else if (message.getType() == CMessageType.WTT) {
            Log.v(TAG, "WTT Received");
        } else if (message.getType() == CMessageType.HB2) {
            Log.v(TAG, "HB2 Received");
        }

        switch (message.getType()) {
            case ACK: // ACK
                ok = false;
                PendingMessage pending;
                synchronized (sendQueue) {
                    pending = sendQueue.peek();
                    if (pending != null) {
                        // Only an ACK matching the head's sequence counts; ACKs for any other
                        // sequence, including late duplicates, are ignored.
                        if (pending.getMessage().getSequence() == message.getSequence()) {
                            sendQueue.poll();
                            if (pending.getMessage().getType() == CMessageType.HB2) {
                                Log.v(TAG, "HB2-ACK Received");
                                heartbeatPending = false;
                            }
                            ok = true;
                        }
                    }
                }
                // Listeners are called after the lock is released, with the message that was just
                // acknowledged.
                if (ok) {
                    for (AnswerListener answerListener : answerListeners) {
                        answerListener.onAnswered(pending.getMessage());
                    }
                }
                break;
            default:
                // Every non-ACK message is acknowledged, even a repeat, since a repeat shows the
                // sender is still resending and has not seen an ACK.
                ControlMessage ack = buildAck(message);

                // resend the ACK if already received
                long sequence = message.getSequence();

                if (receivedSequences.contains(sequence)) {
                    rtpSession.sendData(ack.encode());
                    Log.v(TAG, "Send ACK");
                } else {
                    receivedSequences.add(message.getSequence());
                    rtpSession.sendData(ack.encode());
                    Log.v(TAG, "Send ACK for new message");

                    for (ReceiveListener mReceive : receiveListeners) {
                        mReceive.onReceive(message);
                    }
                }
                break;
        }
    }

    private RtpSession rtpSession;

    /**
     * Builds a signed message with a fresh sequence and queues it; the send loop transmits it when
     * it reaches the head.
     */
    public void sendControl(CMessageType type) {
        if (type == CMessageType.ACK) {
            Log.v(TAG, "send ACK");
        } else if (type == CMessageType.DNT) {
            Log.v(TAG, "send DNT");
        } else if (type == CMessageType.RDY) {
            Log.v(TAG, "send RDY");
        } else if (type == CMessageType.WTT) {
            Log.v(TAG, "send WTT");
        } else if (type == CMessageType.HB2) {
            Log.v(TAG, "send HB2");
        }


        ControlMessage out = new ControlMessage();
        out.setType(type);
        out.setSequence(nextSequence());
        out.setPayload(ControlMessage.sign(out));
        enqueue(out);
    }

    /**
     * The ACK reuses the received sequence so the sender can match it against its queue head.
     */
    private ControlMessage buildAck(ControlMessage message) {
        ControlMessage out = new ControlMessage();
        out.setSequence(message.getSequence());
        out.setType(CMessageType.ACK);
        out.setPayload(ControlMessage.sign(out));
        return out;
    }

    public void addReceiveListener(ReceiveListener listener) {
        this.receiveListeners.add(listener);
    }

    public void addAnswerListener(AnswerListener listener) {
        this.answerListeners.add(listener);
    }

    public void addDataListener(DataListener listener) {
        this.dataListeners.add(listener);
    }

    /**
     * Synchronized because sendControl may be called from several threads; the pre-increment makes
     * sequences start at 1.
     */
    private synchronized long nextSequence() {
        return ++sequence;
    }

    private ControlMessage heartbeat;
    private boolean heartbeatPending;
    private long lastReceiveTime = 0L;

    @Override
    public void userEvent(int i, Participant[] endpoints) {

    }

    @Override
    public int frameSize(int i) {
        return 1;
    }

    @Override
    public void receiveData(DataFrame pkt, Participant fromEndpoint) {
        packetCount++;
        try {
            byte[] data = pkt.getData();
            if (data.length > 0) {
                lastReceiveTime = System.currentTimeMillis();
                ByteBuffer buffer = ByteBuffer.allocate(data.length);
                buffer.put(data);
                buffer.rewind();
                // Reads the first 8 bytes big-endian; a packet shorter than 8 bytes throws here,
                // and the catch below swallows it.
                long mark = buffer.getLong();
                // Packets that start with the control magic are control messages; everything else
                // is passed on as speech.
                if (mark == 269527722L) {
                    Log.i("CMessageOperator", "Receive 1 ControlMsg");
                    // decode throws on a signature mismatch, and the catch below absorbs it, so
                    // such a message is neither acknowledged nor delivered.
                    ControlMessage message = ControlMessage.decode(data);
                    handleMessage(message);
                } else {
                    //speech data
                    for (DataListener dataListener : dataListeners) {
                        dataListener.receive(data);
                    }

                    System.out.println("pkgAudio received:" + (++audioCount));
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }
}
