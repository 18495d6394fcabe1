package net.lanvarel.nanoStream.streamer;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * NanostreamVideoSource is the abstract class of every Video Source.
 * This class specifies the methods which need to be implemented.
 *
 *<br><br>
 * The <code>stopVideoSource</code> and <code>startVideoSource</code> methods will be called by the <code>nanoStream.stopStream()</code> and <code>nanoStream.startStream()</code>
 * The <code>startVideoSource</code> can then start your Frame-provider. The <code>stopVideoSource</code> can then stop your Frame-provider
 * and release its used resources.
 *<br><br>
 * The <code>addVideoFrameCallback</code> and <code>removeVideoFrameCallback</code> needs to register the given <code>VideoFrameCallback</code> to to the available videoFrameCallbacks.
 * The videoFrameCallbacks are used to forward a frame in <code>onVideoFrame()</code>
 * Therefore the interface <code>VideoFrameCallback</code> is used and <code>onVideoFrame()</code> is called.
 *
 */
public abstract class NanostreamVideoSource {
    /**
     * Long.MIN_VALUE, a value no real timestamp takes, serves as the NO_TIME marker.
     */
    public static final long NO_TIME = Long.MIN_VALUE;

    public abstract void addVideoFrameCallback(VideoFrameCallback videoFrameCallback);

    public abstract void removeVideoFrameCallback(VideoFrameCallback videoFrameCallback);

    public abstract VideoFormat getVideoFormat();

    public abstract void startVideoSource();

    public abstract void stopVideoSource();

    public abstract Resolution[] getSupportedResolutions();

    public abstract List<Integer> getSupportedFramerates();

    public abstract void release();

    public interface VideoFrameCallback {
        void onVideoFrame(ByteBuffer buffer, int length, long timestampUs);
    }


    public enum VideoEncoding {
        /**
         * toString switches on these numbers, so changing a value or adding a constant means
         * updating that switch too.
         */
        VIDEO_ENCODING_RAW_NV21(0), VIDEO_ENCODING_RAW_YV12(1);
        private int value;

        private VideoEncoding(int val) {
            this.value = val;
        }

        public int toInt() {
            return value;
        }

        @Override
        public String toString() {
            String retStr;
            // This switches on the stored int rather than the constant, so a constant without a
            // matching case prints "unknown".
            switch (value) {
                case 0:
                    retStr = "NV21";
                    break;
                case 1:
                    retStr = "YV12";
                    break;
                default:
                    retStr = "unknown";
                    break;
            }

            return retStr;
        }
    }

    /**
     * This is an inner, non-static class. Each VideoFormat needs an enclosing
     * NanostreamVideoSource instance, created as source.new VideoFormat(...).
     */
    public class VideoFormat {

        private VideoEncoding encoding;
        private int width;
        private int height;
        private float framerate;

        public VideoFormat(VideoEncoding encoding, int width, int height, float framerate) {
            this.encoding = encoding;
            this.width = width;
            this.height = height;
            this.framerate = framerate;
        }

        public VideoEncoding getEncoding() {
            return encoding;
        }

        public void setEncoding(VideoEncoding encoding) {
            this.encoding = encoding;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public float getFramerate() {
            return framerate;
        }

        public void setFramerate(float framerate) {
            this.framerate = framerate;
        }

        @Override
        public String toString() {
            // Throws a NullPointerException if encoding is null.
            return "Resolution: " + width + "x" + height + " framerate: " + framerate + " encoding: " + encoding.toString();
        }
    }

}
