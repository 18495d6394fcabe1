/*
 * Records microphone PCM with AudioRecord, encodes it to AAC-LC in a MediaCodec, and passes each
 * encoded chunk with a millisecond timestamp to an RTMPStream. The call order is init, then start,
 * then stop or release, tracked through EncoderState. init builds the recorder and codec, starts
 * the codec and caches its buffer arrays. start launches a capture thread that fills codec input
 * and a streaming thread that drains codec output. The codec, recorder and buffer arrays are
 * shared between the caller and both threads, and stop spins until both threads end before freeing
 * them.
 */
package net.lanvarel.nanoStream.streamer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import net.lanvarel.nanoStream.streamer.nanoStream.EncoderState;
import net.stream.rtmp.jni.RTMPStream;

class AudioEncoder {
    private static final String TAG = "AudioEncoder";
    private static final String MIME_TYPE = "audio/mp4a-latm";

    /**
     * These are static, so every instance shares them. The constructor, update and applySettings
     * write them, and each initEncoder reads them.
     */
    private static int BIT_RATE = 65536;
    private static int SAMPLE_RATE = 44100;

    /**
     * getInstance fills this field and release clears it, so the next getInstance builds a fresh
     * encoder with the static rates as they stand.
     */
    private static AudioEncoder singleton = null;
    public AudioRecord recorder;
    public MediaCodec audioEncoder;
    private int channels = 2;

    private AudioEncodingRunnable encoder;
    private StreamRunnable streamer;
    private Thread stream = null;
    private Thread record = null;
    private long startedAt = 0;
    private RTMPStream nativeStream;
    /**
     * This field is volatile because setMute writes it on the caller's thread while the capture
     * thread reads it on every chunk.
     */
    private volatile boolean muted = false;

    /**
     * These are refreshed after each codec start and on INFO_OUTPUT_BUFFERS_CHANGED, and indexed
     * by the values the codec dequeues.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    /**
     * Only applySettings takes these locks, so two applySettings calls run one after the other.
     */
    private final ReentrantLock lockInput = new ReentrantLock();
    private final ReentrantLock lockOutput = new ReentrantLock();

    public int[] SupportedAudioBitrates = {
            32 * 1024,  // 32 kbps
            64 * 1024,  // 64 kbps
            128 * 1024, // 128 kbps
    };

    public int[] SupportedAudioSamplerates = {
            44100, 48000
    };


    private EncoderState state;

    private AudioEncoder() {
        state = EncoderState.CREATED;
    }

    /**
     * The bitrate becomes the first supported entry whose value plus half exceeds BITRATE. For
     * example, 100000 passes 49152 and 98304 and gets 131072. At 196608 or above nothing matches
     * and BIT_RATE keeps its earlier static value. The sample rate is 44100 unless exactly 48000
     * is given.
     */
    protected AudioEncoder(int CHANNELS, int BITRATE, int SAMPLERATE) {
        channels = CHANNELS;
        state = EncoderState.CREATED;

        //check if the given bit rate is supported
        for (int audioBitrate : SupportedAudioBitrates) {
            if (BITRATE < (audioBitrate + (audioBitrate / 2))) {
                BIT_RATE = audioBitrate;
                break;
            }
        }

        SAMPLE_RATE = 44100; //default samplerate
        for (int samplerate : SupportedAudioSamplerates) {
            if (SAMPLERATE == samplerate) {
                SAMPLE_RATE = SAMPLERATE;
            }
        }
    }

    public static AudioEncoder getInstance() {
        if (singleton == null) {
            singleton = new AudioEncoder();
        }
        return singleton;
    }

    /**
     * Only INITIALIZED and RUNNING are rejected. Argument and state failures in initEncoder leave
     * the encoder VOID and are rethrown, while an IOException passed through sneakyThrow escapes
     * both catches and leaves the state unchanged.
     */
    public void init(RTMPStream theStream) {
        if (state.equals(EncoderState.INITIALIZED)) {
            throw new RuntimeException(new IllegalStateException("AudioEncoder is already initialized."));
        } else if (state.equals(EncoderState.RUNNING)) {
            throw new RuntimeException(new IllegalStateException("AudioEncoder is already started."));
        }
        nativeStream = theStream;

        //run native preparation
        try {
            initEncoder();
        } catch (IllegalStateException e) {
            Logging.log(Logging.LogLevel.ERROR, TAG, "Init Failed: " + e.getMessage());
            state = EncoderState.VOID;
            throw e;
        } catch (IllegalArgumentException e) {
            Logging.log(Logging.LogLevel.ERROR, TAG, "Init Failed: " + e.getMessage());
            state = EncoderState.VOID;
            throw e;
        }

        audioEncoder.start();

        // The buffer arrays are read only after the codec is started, as the MediaCodec array API
        // requires.
        inputBuffers  = audioEncoder.getInputBuffers();
        outputBuffers = audioEncoder.getOutputBuffers();

        state = EncoderState.INITIALIZED;
    }

    /**
     * Any channel count other than 2 becomes 1, and the device check can force mono after that.
     * The recorder gets the platform's minimum buffer size for the chosen rate and layout.
     */
    private void initEncoder() throws IllegalStateException, IllegalArgumentException {
        Logging.log(Logging.LogLevel.DEBUG, TAG, "initEncoder");

        int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;

        if (channels == 2) {
            CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;
        } else {
            channels = 1;
        }

        //Force Mono for Nexus 6
        if (Build.DEVICE.equals("shamu")) {
            Logging.log(Logging.LogLevel.DEBUG, TAG, "Nexus 6 detected, force AudiEncoder to use CHANNEL_IN_MONO");
            channels = 1;
            CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
        }

        // initEncoder creates a new AudioRecord every time it runs, not only a new codec. The one it
        // replaces is released first, so it does not keep holding the microphone.
        if (recorder != null) {
            recorder.release();
        }
        recorder = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AudioFormat.ENCODING_PCM_16BIT,
                AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AudioFormat.ENCODING_PCM_16BIT));

        //prepare audio encoder
        try {
            audioEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException e) {
            // pass the checked exception on unchanged
            throw sneakyThrow(e);
        }

        // The channel count here is the one that picked the recorder's channel layout, so the
        // interleaved 16-bit PCM the recorder yields matches what the codec expects.
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, channels);
        format.setString(MediaFormat.KEY_MIME, MIME_TYPE);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /**
     * This tears down whatever is active. Both stop and release end in STOPPED, and release also
     * drops the singleton. The bitrate is stored only if it is positive and the state is CREATED
     * or STOPPED, so from VOID nothing changes. The value is taken as given and not rounded to a
     * supported entry.
     */
    protected void update(int bitrate) {
        if (state == EncoderState.RUNNING) {
            stop();
        } else if (state == EncoderState.INITIALIZED) {
            release();
        }

        if ((state == EncoderState.CREATED || state == EncoderState.STOPPED) && bitrate > 0) {
            BIT_RATE = bitrate;
        }
    }

    public void release() {
        if (is(EncoderState.RUNNING)) {
            stop();
        }

        // This busy-wait spins on the CPU until both worker threads have finished.
        while ((record != null && record.isAlive()) || (stream != null && stream.isAlive())) {}

        if (recorder != null) {
            try {
                // The recorder may never have started or may already be stopped, so
                // IllegalStateException is ignored. After a stop() both fields are already null
                // and these blocks are skipped.
                recorder.stop();
            } catch(IllegalStateException e) {}

            recorder.release();
            recorder = null;
        }

        if (audioEncoder != null) {
            audioEncoder.stop();
            audioEncoder.release();
            audioEncoder = null;
        }

        state = EncoderState.STOPPED;
        singleton = null;
    }

    public boolean is(EncoderState searchedState) {
        return state.equals(searchedState);
    }

    /**
     * start is allowed only from INITIALIZED. startedTimestamp is the wall-clock millisecond base:
     * with startedAt 1000 and a read at 1250, the capture thread stamps 250000 µs.
     */
    public void start(long startedTimestamp) {
        Logging.log(Logging.LogLevel.ERROR, TAG, "Start");
        if (state.equals(EncoderState.RUNNING)) {
            throw new RuntimeException(new IllegalStateException("AudioEncoder is already started."));
        } else if (state.equals(EncoderState.STOPPED) || state.equals(EncoderState.CREATED)) {
            throw new RuntimeException(new IllegalStateException("Initialize AudioEncoder before starting."));
        } else if (!state.equals(EncoderState.INITIALIZED)){
            throw new RuntimeException(new IllegalStateException("AudioEncoder should be intialized to get started."));
        }

        Logging.log(Logging.LogLevel.DEBUG, TAG, "Starting");

        encoder = new AudioEncodingRunnable();
        streamer = new StreamRunnable();
        record = new Thread(encoder);
        stream = new Thread(streamer);
        startedAt = startedTimestamp;

        if (record != null && !record.isAlive()) {
            record.start();
        }

        if (stream != null && !stream.isAlive()) {
            stream.start();
        }

        // The state changes only after both threads are running, and they read the shared fields
        // directly.
        state = EncoderState.RUNNING;
    }

    /**
     * The capture thread sees its flag only once its blocking dequeueInputBuffer returns. The
     * streaming thread checks its flag at least every 5 ms.
     */
    public void stop() {
        Logging.log(Logging.LogLevel.ERROR, TAG, "Stop");
        if (!state.equals(EncoderState.RUNNING)) {
            throw new RuntimeException(new IllegalStateException("AudioEncoder is not started yet."));
        }

        if (encoder != null) {
            encoder.stop();
        }
        if (streamer != null) {
            streamer.stop();
        }

        while ((record != null && record.isAlive()) || (stream != null && stream.isAlive())) {}
        // These are cleared so that the wait loop in release skips them.
        record = null;
        stream = null;

        if (recorder != null) {
            try {
                recorder.stop();
            } catch(IllegalStateException e) {}

            recorder.release();
            recorder = null;
        }

        if (audioEncoder != null) {
            audioEncoder.stop();
            audioEncoder.release();
            audioEncoder = null;
        }

        state = EncoderState.STOPPED;
    }

    /**
     * Each pass takes one codec input buffer and reads up to channels*2048 bytes. That is 1024
     * frames of 16-bit audio in mono or stereo, about 23.2 ms at 44100 Hz. The timestamp is taken
     * from the clock at queue time.
     */
    private class AudioEncodingRunnable implements Runnable {
        private volatile boolean stoped = false;

        @Override
        public void run() {

            try {
                // A failed start is only logged and the loop still runs. The reads that follow
                // then return error codes, handled below.
                recorder.startRecording();
            } catch (IllegalStateException e) {
                Logging.log(Logging.LogLevel.ERROR, TAG, "Failed to Start Recording", e);
            }

            while(!stoped) {
                // A timeout of -1 waits without limit. -1 is also INFO_TRY_AGAIN_LATER, which the
                // next check covers.
                int inputBufferIndex = audioEncoder.dequeueInputBuffer(-1);

                if (inputBufferIndex == -1) {
                    Logging.log(Logging.LogLevel.DEBUG, TAG, "No Input Buffer available. Try Again");
                    continue;
                }

                // fill inputBuffers[inputBufferIndex] with valid data
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();

                byte[] byteArray = new byte[channels * 2048];

                int length = recorder.read(byteArray, 0, byteArray.length);

                if (length > 0) {
                    // Muting zeroes the samples but keeps the length, so the timing and data rate
                    // stay the same.
                    if (muted == true) { Arrays.fill(byteArray, (byte)0); }
                    inputBuffer.put(byteArray, 0, length);
                } else {
                    // A value of zero or below is an AudioRecord error code; that chunk is skipped.
                    // The buffer goes back to the codec empty, or the codec runs out of input buffers.
                    Logging.log(Logging.LogLevel.DEBUG, TAG, "No Input Data available. Failed with error code :" + length);
                    audioEncoder.queueInputBuffer(inputBufferIndex, 0, 0, (System.currentTimeMillis() - startedAt) * 1000, 0);
                    continue;
                }

                // (now − startedAt) in ms times 1000 gives the presentation time in microseconds.
                audioEncoder.queueInputBuffer(inputBufferIndex, 0, length, (System.currentTimeMillis() - startedAt) * 1000, 0);
            }

            try {
                // This thread stops the recorder it started. The second stop in stop() or
                // release() is why those methods ignore IllegalStateException.
                recorder.stop();
            } catch (IllegalStateException e) {
                Logging.log(Logging.LogLevel.ERROR, TAG, "Failed to Stop Encoder", e);
            }
        }

        public void stop() {
            stoped = true;
        }

    }

    /**
     * The loop polls the codec output with a 5000 µs timeout. It copies each encoded buffer into a
     * new array and hands it to the native stream, with flags saying whether to send over RTMP and
     * whether to write the MP4 backup.
     */
    private class StreamRunnable implements Runnable {
        private volatile boolean stoped = false;

        @Override
        public void run() {

            while (!stoped) {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // A fresh BufferInfo each pass holds the size and presentation time of the
                // dequeued buffer.
                int outputBufferIndex = audioEncoder.dequeueOutputBuffer(bufferInfo, 5000);
                if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Later indices refer to the new array, so the cached one must be replaced.
                    outputBuffers = audioEncoder.getOutputBuffers();
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Logging.log(Logging.LogLevel.INFO, TAG, "Format changed for any reason.");
                } else if (outputBufferIndex < 0) {
                    Logging.log(Logging.LogLevel.INFO, TAG, "Unexpected value for output buffer index.");
                } else {
                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                    // outputBuffer is ready to be processed or rendered.
                    final byte[] chunk = new byte[bufferInfo.size];
                    outputBuffer.get(chunk); // Read the buffer all at once

                    // presentationTimeUs / 1000 turns microseconds into milliseconds, so 250000 µs
                    // is sent as 250.
                    nativeStream.PutAudio(chunk, chunk.length, (bufferInfo.presentationTimeUs / 1000),
                            nativeStream.isSendRtmp() ? 1 : 0, nativeStream.isBackupMp4() ? 1 : 0);

                    // Clear the buffer for reuse
                    outputBuffer.clear();

                    // Each buffer must be returned, or the codec runs out of output buffers and
                    // stops producing. No surface is involved, so render is false.
                    audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
                }
            }

        }

        public void stop() {
            stoped = true;
        }
    }

    /**
     * The new value takes effect on the next chunk the capture thread reads.
     */
    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * destroys and recreates a running MediaCodec with new bitrate value
     */
    public void applySettings(Integer audioBitrate) {
        if (audioBitrate != null) {
            BIT_RATE = audioBitrate;
        }
        lockInput.lock();
        try {
            lockOutput.lock();
            try {
                if (state.equals(EncoderState.RUNNING)) {
                    // The worker threads are stopped first, as in stop(), so neither uses the codec
                    // or the recorder while they are replaced.
                    encoder.stop();
                    streamer.stop();
                    while ((record != null && record.isAlive()) || (stream != null && stream.isAlive())) {}

                    try {
                        // Each step catches and logs its own exception. A failed initEncoder ends
                        // here as VOID, as in init; the other steps still run if one fails.
                        audioEncoder.stop();
                        audioEncoder.release();
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.ERROR, TAG, "applayBitrate MediaCodec::stop threw exception", e);
                    }

                    try {
                        initEncoder();
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.ERROR, TAG, "applyBitrate InitEncoder threw exception", e);
                        state = EncoderState.VOID;
                        return;
                    }

                    try {
                        audioEncoder.start();
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.ERROR, TAG, "applyBitrate MediaCodec::start threw exception", e);
                    }

                    // The arrays are fetched again because they belong to the new codec.
                    inputBuffers = audioEncoder.getInputBuffers();
                    outputBuffers = audioEncoder.getOutputBuffers();

                    // INITIALIZED is set here so that the guard in start lets the restart through.
                    state = EncoderState.INITIALIZED;
                    // New worker threads start the new recorder and keep the timestamps counted
                    // from the first start; this leaves the encoder RUNNING again.
                    start(startedAt);
                }
            } finally {
                lockOutput.unlock();
            }
        } finally {
            lockInput.unlock();
        }
    }

    /**
     * The cast to T is erased, so the original Throwable, checked or not, is thrown without
     * wrapping. The method never returns normally; its return type lets callers write throw
     * sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
