/*
 * Records microphone audio as 16-bit mono PCM, encodes it into Opus frames through Push2TalkImpl,
 * and queues the frames for a pacing thread that sends them over the RtpSession. run() raises the
 * thread priority and calls sendSound, which sets up the AudioRecord, starts a Pacer, and then
 * reads and encodes while toggle is true; stopSpeak clears toggle. The Pacer waits until
 * isConnected is set, sends queued frames, and once flushed drains the queue and then sends a DNT
 * control message. isStopThread is static, so it is shared by every instance, and setting it ends
 * the Pacer at its next state check.
 */
package com.teltano.loochadroid.push2talk;

import rtp.RtpSession;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.teltano.loochadroid.loader.CMessageType;
import com.teltano.loochadroid.loader.Push2TalkManagerInterface;
import com.teltano.loochadroid.loader.impl.Push2TalkImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Sender implements Runnable {

    private static final String LOG_TAG               = Sender.class.getSimpleName();
    static int               pktCount                = 0;
    static int               dataCount               = 0;
    protected boolean        m_bRunning;
    /**
     * Read by the Pacer in each state; init, startRecord, releaseResource and setExitThread write
     * it.
     */
    static volatile boolean  isStopThread            = false;

    /**
     * Zero means no rate has been chosen yet; getSampleRate fills it at most once per process.
     */
    private static int       sampleRate              = 0;

    private final static int SAMSUNG_GALAXY_S_CANDIDATE[] = { 16000, 8000 };
    public int               m_iBufSize;
    public AudioRecord       m_audioRecord;

    protected byte[]         m_btSendBuf;
    public RtpSession        rtpSession              = null;
    String                   m_strIPAddress          = "127.0.0.1";
    UiListener               uiListener              = null;
    int                      frequency               = 0;
    AudioFormat              audioFormat;
    final int                channelConfiguration    = AudioFormat.CHANNEL_IN_MONO;
    final int                audioEncoding           = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Bounds pacerBuffer; if the queue is full when sendSound adds a frame, add throws
     * IllegalStateException and the recording loop ends through its catch block.
     */
    final int                QUEUE_CAPACITY          = 1000;

    /**
     * Derived from m_iBufSize and frequency; for example 8000 at 16000 Hz gives 8000 * 1000 /
     * 16000 = 500.
     */
    int                      iDelayMilliSecond       = 0;
    private volatile boolean isConnected             = false;
    long                     lastSend                = 0;
    long                     curTime                 = 0;

    public Sender() {
        pacerBuffer = new LinkedBlockingQueue<byte[]>(
                QUEUE_CAPACITY);
    }

    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public void SetRTPSession(RtpSession session) {
        this.rtpSession = session;
    }

    /**
     * Chooses the sample rate, sizes the read buffer, and sets up the Opus encoder for that rate
     * with one channel. It also resets both flags, so a stop left from a previous session does not
     * end the next Pacer.
     */
    public int init() {
        Log.d(LOG_TAG, "Manu:" + Build.MANUFACTURER);
        Log.d(LOG_TAG, "Brand:" + Build.BRAND);
        Log.d(LOG_TAG, "ID:" + Build.ID);
        Log.d(LOG_TAG, "MODEL:" + Build.MODEL);

        try {
            frequency = getSampleRate();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            m_iBufSize = AudioRecord.getMinBufferSize(frequency,
                    channelConfiguration, audioEncoding);
            Log.v("MinibufferSize", "MinibufferSize: " + m_iBufSize);
            Log.v("Sender", "MinibufferSize: " + m_iBufSize);
            
            Log.v("Sender", "MinibufferSize: " + m_iBufSize);
           
           Push2TalkImpl.getInstance().opusEncodeInit(getSampleRate(),1);

            isConnected = false;
            isStopThread = false;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // getMinBufferSize returns a negative error code when the rate or format is unsupported,
        // so a fixed size is used instead.
        if (m_iBufSize <= 0) {
            m_iBufSize = 8000;
        }

        iDelayMilliSecond = m_iBufSize * 1000
                / frequency;
        return iDelayMilliSecond;
    }

    /**
     * Without this, toggle stays false and sendSound skips its loop, which ends the turn at once.
     */
    public void startRecord() {
        isStopThread = false;
        toggle = true;
    }

    /**
     * Frees any earlier recorder first, so only one AudioRecord is held at a time.
     */
    public void initRecordResource() {
        try {
            frequency = getSampleRate();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        try {
            if (m_audioRecord != null) {
                if (m_audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                    m_audioRecord.stop();
                m_audioRecord.release();
                m_audioRecord = null;
            }

            m_iBufSize = AudioRecord.getMinBufferSize(frequency,
                    channelConfiguration, audioEncoding);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (m_iBufSize <= 0) {
            m_iBufSize = 8000;
        }

        try {
            // The recorder's internal buffer is a fixed 96000 bytes; m_iBufSize is used only for
            // the size of each read.
            m_audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    frequency, channelConfiguration, audioEncoding,
                    96000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseSenderResource() {

        try {
            if (m_audioRecord != null) {
                if (m_audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    m_audioRecord.stop();
                }
                m_audioRecord.release();
                m_audioRecord = null;
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    enum Position {
        LEFT, RIGHT, NORMAL
    }

    /**
     * Synchronized, so a second run on the same instance waits until the first turn has finished.
     */
    private synchronized void sendSound()
    {
        // A new Pacer is made for each turn and lives only until it has sent its DNT message.
        Pacer pacer = new Pacer();

        Log.v("Sender", "Before Start Send....");
        try {
            initRecordResource();
            m_audioRecord.startRecording();
        } catch (Throwable x) {
            Log.e("Sender", "AudioRecord.StartRecording Error.");

            try {
                Log.d(LOG_TAG, "run SampleRate Test failed.");
            } catch (Exception e) {

                e.printStackTrace();
            }

            // No microphone: the turn ends as after a stop, so the pacer still hands the floor back.
            releaseSenderResource();
            pacer.start();
            pacer.flush();
            return;
        }

        Log.v("Sender", "End Start Send....");

        final int msPerFrame = 60; // 60 msec per frame
        int sampleRate = m_audioRecord.getSampleRate();
        int channels=m_audioRecord.getChannelCount();
        // At 16000 Hz this is 16000 * 60 / 1000 = 960 samples per frame, and with one channel
        // opusframesize is also 960.
        int samplesPerFrame = sampleRate * msPerFrame / 1000;
        
        int opusframesize = samplesPerFrame * channels;
         // Counted in shorts; with 960-sample frames each read asks for at least 1920 samples.
         int bufferReadSize = Math.max(m_iBufSize,opusframesize * 2);                   
        // Leaves room for unencoded leftovers plus a full new read; for example, with m_iBufSize
        // 1280 and frames of 960 it holds 7680 + 4800 = 12480 samples.
        short[] buffer = new short[m_iBufSize * 6 + opusframesize * 5];
        byte[] encodebuffer = new byte[opusframesize];

        int bufferReadResult = 0;
        // beginoffset marks the first sample not yet encoded, and endoffset marks the end of the
        // valid samples.
        int beginoffset = 0;
        int endoffset = 0;
        int encodelen = 0;

        try {
            pacer.start();

            while (toggle == true) {
                curTime = System.currentTimeMillis();            
                // New samples are appended after those still waiting, at endoffset.
                bufferReadResult = m_audioRecord.read(buffer, endoffset,
                        bufferReadSize);
                
                Log.v(LOG_TAG, "Record.read time: "+(System.currentTimeMillis()-curTime));
                // A negative result is the recorder's error code: the turn ends as after a stop.
                if (bufferReadResult < 0)
                    break;
                endoffset += bufferReadResult;
                                
                 
                     Log.v("OPUS", " BEGIN bufferReadResult = "+ bufferReadResult + " beginoffset = " +beginoffset+ " endoffset = " +endoffset);
                // The test is strict, so exactly one waiting frame is kept until the next read.
                // For example, with beginoffset 0 and endoffset 1920, one frame is encoded,
                // beginoffset becomes 960, and 960 > 960 fails.
                while(endoffset-beginoffset>opusframesize){
                	long encodeStart = System.currentTimeMillis();
                	encodelen = Push2TalkImpl.getInstance().opusEncode(buffer, encodebuffer, samplesPerFrame, beginoffset);                	       
                	Log.v(LOG_TAG, "EnCodeTime"+(System.currentTimeMillis()-encodeStart));
                	beginoffset += opusframesize;	
                	curTime = System.currentTimeMillis();
                	// encodebuffer is reused for every frame, so each queued frame gets its own
                	// copy of encodelen bytes.
                	byte[] buffertemp= new byte[encodelen];
                	System.arraycopy (encodebuffer, 0, buffertemp, 0, encodelen);
                	Log.v(LOG_TAG, "arrayCopy time "+(System.currentTimeMillis()-curTime));
                	
                	curTime = System.currentTimeMillis();
                	pacerBuffer.add(buffertemp);
                	Log.v(LOG_TAG, "SendTime"+(System.currentTimeMillis()-curTime));
                	lastSend = curTime;
                	                    
                	Log.v(LOG_TAG, " END encodelen = " +encodelen+ " beginoffset = " +beginoffset+ " endoffset = " +endoffset);                 
                }
                // Moves the leftovers to the start. Continuing the example, endoffset 1920 becomes
                // 960, samples 960 to 1919 move to index 0, and beginoffset returns to 0.
                if(endoffset>=opusframesize*2){
                    	       endoffset -= beginoffset;
                    	   System.arraycopy(buffer,beginoffset,buffer,0,endoffset);
                      	   beginoffset =0;
                    	   }    
            
            }
          
            // Normal end: the recorder is freed first, then flush lets the Pacer send the frames
            // still queued before its DNT message.
            releaseSenderResource();
            pacer.flush();            
        } catch (Exception e) {
            e.printStackTrace();
            releaseSenderResource();

            // Interrupting makes the Pacer's sleep or poll throw. Its finally block then clears
            // the queue and still sends DNT.
            pacer.interrupt();
        } 
    }

    boolean local;

    /**
     * The loop checks toggle only at the top of each pass, so the current read and its encoding
     * finish before the turn ends.
     */
    public void stopSpeak() {
        try {
            toggle = false;

            if ((m_audioRecord != null)
                    && (m_audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)) {
                m_audioRecord.stop();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Volatile because stopSpeak and setExitThread write it from another thread while sendSound's
     * loop reads it.
     */
    private volatile boolean toggle;

    public boolean isToggle() {
        return toggle;
    }

    /**
     * Ends the Pacer at its next state check. toggle is left unchanged, so the recording loop is
     * not stopped here.
     */
    public void releaseResource() {
        isStopThread = true;
        if (m_audioRecord != null) {
            if (m_audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                m_audioRecord.stop();
            }

            m_audioRecord.release();
            m_audioRecord = null;
        }
    }

    /**
     * Passing true also clears toggle, so both the Pacer and the recording loop stop.
     */
    public void setExitThread(boolean exit) {
        isStopThread = exit;
        if (isStopThread)
            toggle = false;
    }

    @Override
    public void run() {
        android.os.Process
                .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        sendSound();

    }

    public boolean isConnected() {
        return isConnected;
    }

    private enum Status {
        BUFFER, SEND, FLUSH
    };

    private BlockingQueue<byte[]> pacerBuffer;

    /**
     * A state machine. It waits in BUFFER until connected, sends frames in SEND, and in FLUSH
     * sends until the queue is empty. Any return or exception reaches the finally block, which
     * sends DNT.
     */
    private class Pacer extends Thread {

        private Status           status;
        private volatile boolean flush     = false;
        DelayHist            histogram = new DelayHist();

        public Pacer() {
            super("Pacer");
        }

        public void flush() {
            flush = true;
        }

        @Override
        public void run() {
            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            status = Status.BUFFER;

            try {
                while (true) {

                    switch (status) {
                    case BUFFER:
                        if (isStopThread == true)
                            return;// stop thread

                        if (isConnected) {
                            Log.d(LOG_TAG, "Start send.  Queue: "
                                    + pacerBuffer.size());
                            status = Status.SEND;
                        } else {
                            sleep(20);
                            while (pacerBuffer.size() > QUEUE_CAPACITY) {
                                pacerBuffer.poll();
                            }
                        }

                        break;
                    case FLUSH:
                        if (pacerBuffer.isEmpty() == true )
                            return;
                        if (isStopThread == true)
                            return;// stop thread

                        send();

                        break;
                    case SEND:
                        if (isStopThread == true)
                            return;// stop thread

                        // flush is only checked in SEND. A flush requested while still in BUFFER
                        // takes effect once the connection is set.
                        if (flush) {
                            status = Status.FLUSH;
                            Log.d(LOG_TAG, "Flusihing queue: "
                                    + pacerBuffer.size());

                        } else
                            send();

                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit: queued frames are dropped, then it polls every 30 ms until
                // the connection is complete or a stop is requested, before sending DNT.
                Log.d(LOG_TAG, histogram.toString());
                histogram = null;
                pacerBuffer.clear();
                try {
                    while (!(RTPConnection.getInstance()
                            .isConnectedCompletely()) && !isStopThread) {
                        Thread.sleep(30);
                    }
                    RTPConnection.getInstance().sendControlMessage(
                            CMessageType.DNT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            }
        }

        /**
         * Waits up to 50 ms for a frame and does nothing if none arrives. After each send it
         * sleeps 50 ms, so the queue drains faster than 60 ms frames arrive.
         */
        private void send() throws InterruptedException {
            byte[] curBuffer = pacerBuffer.poll(50,
                    TimeUnit.MILLISECONDS);
            if (curBuffer != null) {
                histogram.now();
                rtpSession.sendData(curBuffer);
                sleep(50);            }
        }

    }

    /**
     * Models whose MODEL string starts with "SG" use the two-rate list; all others use the shared
     * SAMPLE_RATE list.
     */
    private static int[] getSampleRateCandidate() {
        String model = Build.MODEL;
        if (model.startsWith("SG")) {
            return SAMSUNG_GALAXY_S_CANDIDATE;
        } else {
            return Push2TalkManagerInterface.SAMPLE_RATE;
        }
    }

    /**
     * The first candidate with a positive minimum buffer size is cached. If none qualifies, 0 is
     * returned and the search runs again on the next call.
     */
    public static int getSampleRate() {
        if (sampleRate == 0) {
            final int candidate[] = getSampleRateCandidate();
            for (final int rate : candidate) {
                int bufSize = AudioRecord.getMinBufferSize(rate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (bufSize > 0) {
                    sampleRate = rate;
                    break;
                }
            }
        }
        Log.v(LOG_TAG, "RecordSampleRate = " + sampleRate);
        return sampleRate;
    }

    public void clearQueue() {
        try {
            if (pacerBuffer != null) {
                pacerBuffer.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
