/*
 * Stand-in for the RTP library that the app bundled, which no registry serves: the application
 * side of an RtpSession, which the session hands what it receives.
 */
package rtp;

public interface RtpApp {
    /** A change among the participants. */
    void userEvent(int type, Participant[] participants);

    /** How many frames make one packet of the given payload type. */
    int frameSize(int payloadType);

    /** One packet received from participant, its header stripped. */
    void receiveData(DataFrame frame, Participant participant);
}
