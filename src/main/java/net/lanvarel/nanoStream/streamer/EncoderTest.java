package net.lanvarel.nanoStream.streamer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Encoder probe for devices before Android 4.3, whose H.264 encoders differ in the input layouts
 * they take: encodes a few grey frames in semi-planar and in planar YUV and records in
 * DeviceProperties flags which of them produced encoded frames.
 */
class EncoderTest {
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAMES = 30;
    private static final long TIMEOUT_US = 10000;

    private int flags = 0;

    EncoderTest() {
    }

    void start(int width, int height) {
        if (encodes(width, height, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar))
            flags |= DeviceProperties.FLAG_SEMI_PLANAR;
        if (encodes(width, height, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar))
            flags |= DeviceProperties.FLAG_PLANAR;
    }

    /**
     * @return true if the encoder took frames in the colour format and gave an encoded frame back
     */
    private static boolean encodes(int width, int height, int colorFormat) {
        MediaCodec codec = null;
        boolean started = false;
        try {
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            started = true;
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            byte[] grey = new byte[width * height * 3 / 2];
            Arrays.fill(grey, (byte) 128);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (int i = 0; i < FRAMES; i++) {
                int in = codec.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    inputBuffers[in].clear();
                    inputBuffers[in].put(grey);
                    codec.queueInputBuffer(in, 0, grey.length, i * 1000000L / 15, 0);
                }
                int out;
                while ((out = codec.dequeueOutputBuffer(info, TIMEOUT_US)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (out < 0)
                        continue;
                    codec.releaseOutputBuffer(out, false);
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
                        return true;
                }
            }
            return false;
        } catch (Exception e) {
            Logging.log(Logging.LogLevel.DEBUG, "EncoderTest", "Colour format " + colorFormat + " failed", e);
            return false;
        } finally {
            if (codec != null) {
                if (started)
                    codec.stop();
                codec.release();
            }
        }
    }

    /**
     * True if the encoder took at least one of the two layouts.
     */
    boolean getTestIsValid() {
        return flags != 0;
    }

    DeviceProperties getDeviceProperties() {
        return new DeviceProperties(flags);
    }
}
