package net.lanvarel.nanoStream.streamer;

/**
 *
 * Class containing the settings that describe the video being streamed.
 * Pass a VideoSettings object to <pre>nanoStream.setVideoSettings(VideoSettings settings)</pre>
 *
 */
public class VideoSettings {
    /**
     * None of the constructors or setters check their values; nulls and nonpositive numbers are
     * stored as given.
     */
    private Resolution resolution;
    private int bitrate;
    private int frameRate;
    private int keyFrameInterval;
    private nanoStream.VideoSourceType videoSourceType;
    private boolean useAutoFocus;
    private boolean  useTourch;
    private AspectRatio aspectRatio;

    /**
     * Constructor with standard values:
     *   * res: 640x360
     *   * bitrate: 300000
     *   * frameRate: 15
     *   * keyFrameInterval: 5
     *   * videoSourceType: INTERNAL_BACK
     *   * useAutoFocus: true
     *   * useTourch: false
     *   * aspectRatio: RATIO_16_9
     */
    public VideoSettings() {
        // set standard Values
        this.resolution = new Resolution(640, 360);
        // Bitrate is in bits per second; 300000 is 300 kbit/s.
        this.bitrate = 300000;
        this.frameRate = 15;
        // Per the docs this is seconds; at the default 15 fps, 5 s spans 75 frames.
        this.keyFrameInterval = 5;
        this.videoSourceType = nanoStream.VideoSourceType.INTERNAL_BACK;
        this.useAutoFocus = true;
        this.useTourch = false;
        // 640x360 reduces to 16:9 (both divided by 40), matching RATIO_16_9. Nothing here keeps
        // resolution and aspect ratio consistent when either is set later.
        this.aspectRatio = AspectRatio.RATIO_16_9;
    }

    /**
     * Constructor that copies the given VideoSettings values to the constructed object.
     *
     * @param videoSettings The VideoSettings object to copy.
     */
    public VideoSettings (VideoSettings videoSettings){
        // The Resolution reference is shared, not copied. Its public w and h fields are mutable,
        // so a change through one settings object shows in the other.
        this.resolution = videoSettings.getResolution();
        this.bitrate = videoSettings.getBitrate();
        this.frameRate = videoSettings.getFrameRate();
        this.keyFrameInterval = videoSettings.getKeyFrameInterval();
        this.videoSourceType = videoSettings.getVideoSourceType();
        this.useAutoFocus = videoSettings.isUseAutoFocus();
        this.useTourch = videoSettings.isUseTourch();
        this.aspectRatio = videoSettings.getAspectRatio();
    }

    /**
     *
     * Constructor with settings that are needed for video streaming.
     *
     * @param res resolution of the camera
     * @param bitrate Target bitrate of the resulting h264 in bits (300000).
     * @param frameRate  Target framerate of the resulting h264 (15).
     * @param keyFrameInterval How many seconds between each keyframe (5).
     * @param videoSourceType Specify which camera should be used.
     * @param useAutoFocus  Automatic image optimizations in preview and video.
     * @param useTourch  Turn on the tourch flash.
     * @param aspectRatio Specify the aspectRatio of this VideoSetting
     */
    public VideoSettings(Resolution res, int bitrate, int frameRate, int keyFrameInterval, nanoStream.VideoSourceType videoSourceType, boolean useAutoFocus, boolean useTourch, AspectRatio aspectRatio) {
        this.resolution = res;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.keyFrameInterval = keyFrameInterval;
        this.videoSourceType = videoSourceType;
        this.useAutoFocus = useAutoFocus;
        this.useTourch = useTourch;
        this.aspectRatio = aspectRatio;
    }

    /**
     *
     * @return The resolution of this VideoSettings. Check <a href="../../../net/lanvarel/nanoStream/streamer/Resolution.html">Resolution</a>
     */
    public Resolution getResolution() {
        return resolution;
    }

    /**
     * Specify the resolution for this VideoSettings Check <a href="../../../net/lanvarel/nanoStream/streamer/Resolution.html">Resolution</a>
     * @param resolution The resolution to set.
     */
    public void setResolution(Resolution resolution) {
        // Stores the given object itself, so later changes to that Resolution also change these
        // settings.
        this.resolution = resolution;
    }

    /**
     *
     * @return The Target bitrate of the resulting h264 in bits.
     */
    public int getBitrate() {
        return bitrate;
    }

    /**
     * Specify the Target bitrate of the resulting h264 in bits for this VideoSettings.
     * @param bitrate The target bitrate of the resulting h264 in bits to set.
     */
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     *
     * @return The Target framerate of the resulting h264.
     */
    public int getFrameRate() {
        return frameRate;
    }

    /**
     * Specify The Target framerate of the resulting h264 for this VideoSettings.
     * @param frameRate The target framerate of the resulting h264 to set.
     */
    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /**
     *
     * @return The interval since the last keyframe in seconds.
     */
    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    /**
     * Specify the interval since the last keyframe in seconds for this VideoSettings.
     * @param keyFrameInterval The value to set to the keyFrameInterval (in seconds).
     */
    public void setKeyFrameInterval(int keyFrameInterval) {
        this.keyFrameInterval = keyFrameInterval;
    }

    /**
     *
     * @return The current enum used for the videoSourceType. Check: <a href="../../../net/lanvarel/nanoStream/streamer/nanoStream.VideoSourceType.html">nanoStream.VideoSourceType</a>
     */
    public nanoStream.VideoSourceType getVideoSourceType() {
        return videoSourceType;
    }

    /**
     * Specify the enum used for the videoSourceType for this VideoSettings.
     * @param videoSourceType Pass the videoSourceType you want to set. Check: <a href="../../../net/lanvarel/nanoStream/streamer/nanoStream.VideoSourceType.html">nanoStream.VideoSourceType</a>
     */
    public void setVideoSourceType(nanoStream.VideoSourceType videoSourceType) {
        this.videoSourceType = videoSourceType;
    }

    /**
     *
     * @return Wether AutoFocus is being used in this VideoSettings.
     */
    public boolean isUseAutoFocus() {
        return useAutoFocus;
    }

    /**
     * Specify whether the camera should use autofocus in this VideoSettings.
     * @param useAutoFocus True if autofocus should be used. False otherwise.
     */
    public void setUseAutoFocus(boolean useAutoFocus) {
        this.useAutoFocus = useAutoFocus;
    }

    /**
     *
     * @return Wether tourch is being used in this VideoSettings.
     */
    public boolean isUseTourch() {
        return useTourch;
    }

    /**
     * Specify whether the camera should use the tourch light in this VideoSettings.
     * @param useTourch True if tourch should be used. False otherwise.
     */
    public void setUseTourch(boolean useTourch) {
        this.useTourch = useTourch;
    }

    /**
     *
     * @return The aspectRatio of this VideoSettings
     */
    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Specify the aspectRatio to set in this VideoSettings
     * @param aspectRatio The AspectRatio to set
     */
    public void setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }
}
