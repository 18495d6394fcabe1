package net.lanvarel.nanoStream.streamer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.lanvarel.nanoStream.streamer.nanoStream.EncoderState;
import net.stream.rtmp.jni.RTMPStream;

/**
 * Encodes the NV21 frames of the video source as H.264 with MediaCodec and passes the packets to
 * RTMPStream.PutVideo, for the RTMP stream (enableRtmp) or the mp4 backup (enableMp4). Each frame
 * is cropped to 16:9 if asked, rotated and converted to the encoder's YUV layout, then the
 * encoder's output is drained. State goes CREATED, then INITIALIZED via init, then RUNNING via
 * start, then STOPPED via stop or release.
 */
class VideoEncoder implements NanostreamVideoSource.VideoFrameCallback {
    private static final String TAG = "VideoEncoder";
    private static final String MIME_TYPE = "video/avc";
    private static final long TIMEOUT_US = 10000;

    /** Current bitrate (bit/s) and frame rate, reported in the statistics events. */
    int BIT_RATE;
    int FRAME_RATE;

    /** Size of the input frames. */
    private int width;
    private int height;
    /** Size of the encoded frames. */
    private int outWidth;
    private int outHeight;
    private int keyFrameInterval;
    private AspectRatio aspectRatio;
    private Rotation rotation = Rotation.ROTATION_0;
    private nanoStream.VideoSourceType videoSourceType = nanoStream.VideoSourceType.INTERNAL_BACK;
    private DeviceProperties deviceProperties;
    private boolean rtmp = false;
    private boolean mp4 = false;
    private boolean planar = false;
    private boolean dropFrames = false;
    private long nextFrameUs;

    private EncoderState state;
    private RTMPStream nativeStream;
    private MediaCodec codec;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private long startedAt;
    private byte[] frame;
    private byte[] yuv;

    /**
     * @param keyFrameInterval seconds between key frames
     */
    VideoEncoder(int width, int height, int bitrate, int fps, int keyFrameInterval, AspectRatio ratio) {
        this.width = width;
        this.height = height;
        this.BIT_RATE = bitrate;
        this.FRAME_RATE = fps;
        this.keyFrameInterval = keyFrameInterval;
        this.aspectRatio = ratio;
        state = EncoderState.CREATED;
    }

    /**
     * The height of the 16:9 picture cut from the middle of a width x height frame (even, and not
     * more than height).
     */
    static int getCroppedHeight(int width, int height) {
        return Math.min(height, width * 9 / 16) & ~1;
    }

    void enableRtmp(boolean enable) {
        rtmp = enable;
    }

    void enableMp4(boolean enable) {
        mp4 = enable;
    }

    void setVideoSourceType(nanoStream.VideoSourceType type) {
        videoSourceType = type;
    }

    /**
     * @param properties the encoder probe's result; null uses semi-planar input
     */
    void setDeviceProperties(DeviceProperties properties) {
        deviceProperties = properties;
    }

    synchronized void setRotation(Rotation rotation) {
        this.rotation = rotation;
    }

    void setAspectRatio(AspectRatio ratio) {
        aspectRatio = ratio;
    }

    /**
     * Size of the encoded picture for input frames of inWidth x inHeight: cropped to 16:9 if that
     * is the aspect ratio, width and height swapped for a rotation of 90 or 270 degrees.
     */
    Resolution calculateOutputResolution(int inWidth, int inHeight) {
        int croppedHeight = aspectRatio == AspectRatio.RATIO_16_9 ? getCroppedHeight(inWidth, inHeight) : inHeight;
        if (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270)
            return new Resolution(croppedHeight, inWidth);
        return new Resolution(inWidth, croppedHeight);
    }

    /**
     * Allowed from CREATED, STOPPED or VOID.
     */
    synchronized void init(RTMPStream theStream) {
        if (state.equals(EncoderState.INITIALIZED)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder is already initialized."));
        } else if (state.equals(EncoderState.RUNNING)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder is already started."));
        }
        nativeStream = theStream;
        state = EncoderState.INITIALIZED;
    }

    /**
     * Takes the size of the source's frames.
     */
    synchronized void setup(NanostreamVideoSource.VideoFormat format) {
        width = format.getWidth();
        height = format.getHeight();
    }

    /**
     * Only valid from INITIALIZED. startedTimestamp is in milliseconds on the
     * System.currentTimeMillis clock; frames without a timestamp are stamped against it.
     */
    synchronized void start(long startedTimestamp) {
        if (!state.equals(EncoderState.INITIALIZED)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder should be initialized to get started."));
        }
        Logging.log(Logging.LogLevel.DEBUG, TAG, "Start " + videoSourceType + " " + width + "x" + height);
        startedAt = startedTimestamp;
        nextFrameUs = 0;
        startCodec();
        state = EncoderState.RUNNING;
    }

    private void startCodec() {
        Resolution out = calculateOutputResolution(width, height);
        outWidth = out.getWidth();
        outHeight = out.getHeight();
        planar = deviceProperties != null
                && (deviceProperties.getFlags() & DeviceProperties.FLAG_SEMI_PLANAR) == 0
                && (deviceProperties.getFlags() & DeviceProperties.FLAG_PLANAR) != 0;
        try {
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, outWidth, outHeight);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, planar
                ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        yuv = new byte[outWidth * outHeight * 3 / 2];
    }

    private void stopCodec() {
        codec.stop();
        codec.release();
        codec = null;
    }

    synchronized void stop() {
        if (!state.equals(EncoderState.RUNNING)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder is not started yet."));
        }
        stopCodec();
        state = EncoderState.STOPPED;
    }

    synchronized void release() {
        if (state.equals(EncoderState.RUNNING)) {
            stop();
        }
        state = EncoderState.STOPPED;
    }

    /**
     * Brings the encoder down to STOPPED first; positive values are kept for the next start.
     */
    synchronized void update(int width, int height, int bitrate, int fps) {
        if (state == EncoderState.RUNNING) {
            stop();
        } else if (state == EncoderState.INITIALIZED) {
            release();
        }
        if (width > 0)
            this.width = width;
        if (height > 0)
            this.height = height;
        if (bitrate > 0)
            BIT_RATE = bitrate;
        if (fps > 0)
            FRAME_RATE = fps;
    }

    /**
     * Applies a new bitrate and/or frame rate (null keeps the value) and rebuilds a running codec
     * with them. A forced frame rate drops frames that come faster than it.
     */
    synchronized void applySettings(Integer bitrate, Integer framerate, boolean forceFramerate) {
        if (bitrate != null)
            BIT_RATE = bitrate;
        if (framerate != null)
            FRAME_RATE = framerate;
        dropFrames = forceFramerate;
        if (state.equals(EncoderState.RUNNING) && (bitrate != null || framerate != null)) {
            stopCodec();
            startCodec();
        }
    }

    @Override
    public synchronized void onVideoFrame(ByteBuffer buffer, int length, long timestampUs) {
        if (!state.equals(EncoderState.RUNNING))
            return;
        long ptsUs = timestampUs == NanostreamVideoSource.NO_TIME
                ? (System.currentTimeMillis() - startedAt) * 1000 : timestampUs;
        if (dropFrames) {
            if (ptsUs < nextFrameUs)
                return;
            nextFrameUs = Math.max(nextFrameUs + 1000000L / FRAME_RATE, ptsUs);
        }

        if (frame == null || frame.length < length)
            frame = new byte[length];
        buffer.duplicate().get(frame, 0, length);
        convert(frame, yuv);

        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer input = inputBuffers[index];
            input.clear();
            input.put(yuv);
            codec.queueInputBuffer(index, 0, yuv.length, ptsUs, 0);
        } else {
            Logging.log(Logging.LogLevel.DEBUG, TAG, "No input buffer available, frame dropped");
        }
        drain();
    }

    /**
     * Passes every packet the codec has ready to the stream, the timestamp in milliseconds and the
     * MediaCodec flags (key frame, codec config) with it.
     */
    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int index = codec.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.getOutputBuffers();
            } else if (index >= 0) {
                ByteBuffer output = outputBuffers[index];
                output.limit(info.offset + info.size);
                output.position(info.offset);
                byte[] chunk = new byte[info.size];
                output.get(chunk);
                nativeStream.PutVideo(chunk, chunk.length, info.presentationTimeUs / 1000, info.flags,
                        rtmp && nativeStream.isSendRtmp() ? 1 : 0, mp4 && nativeStream.isBackupMp4() ? 1 : 0);
                codec.releaseOutputBuffer(index, false);
            }
            // INFO_OUTPUT_FORMAT_CHANGED: the format reaches the stream as the codec config packet.
        }
    }

    /**
     * NV21 frame (width x height) to YUV 4:2:0, semi-planar (Y plane, then U V pairs) or planar
     * (Y, U, V planes): rows cut from the middle to the cropped height, then turned clockwise by
     * the rotation.
     */
    private void convert(byte[] nv21, byte[] out) {
        boolean swap = rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270;
        int cropHeight = swap ? outWidth : outHeight;
        int top = ((height - cropHeight) / 2) & ~1;
        int ySize = outWidth * outHeight;
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                out[y * outWidth + x] = nv21[(top + srcY(x, y, width, cropHeight)) * width
                        + srcX(x, y, width, cropHeight)];
            }
        }
        int chromaWidth = outWidth / 2;
        for (int y = 0; y < outHeight / 2; y++) {
            for (int x = 0; x < chromaWidth; x++) {
                int src = width * height + (top / 2 + srcY(x, y, width / 2, cropHeight / 2)) * width
                        + srcX(x, y, width / 2, cropHeight / 2) * 2;
                if (planar) {
                    out[ySize + y * chromaWidth + x] = nv21[src + 1];
                    out[ySize + ySize / 4 + y * chromaWidth + x] = nv21[src];
                } else {
                    out[ySize + y * outWidth + 2 * x] = nv21[src + 1];
                    out[ySize + y * outWidth + 2 * x + 1] = nv21[src];
                }
            }
        }
    }

    /** Column of the w x h source picture that lands at (x, y) of the rotated picture. */
    private int srcX(int x, int y, int w, int h) {
        if (rotation == Rotation.ROTATION_90)
            return y;
        if (rotation == Rotation.ROTATION_180)
            return w - 1 - x;
        if (rotation == Rotation.ROTATION_270)
            return w - 1 - y;
        return x;
    }

    /** Row of the w x h source picture that lands at (x, y) of the rotated picture. */
    private int srcY(int x, int y, int w, int h) {
        if (rotation == Rotation.ROTATION_90)
            return h - 1 - x;
        if (rotation == Rotation.ROTATION_180)
            return h - 1 - y;
        if (rotation == Rotation.ROTATION_270)
            return x;
        return y;
    }
}
