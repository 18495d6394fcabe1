package net.lanvarel.nanoStream.streamer;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import net.stream.rtmp.jni.RTMPStream;

/**
 * Main API of the SDK.
 * 
 * Start with: <br>
 * <i> nanoStream stream = new nanoStream(...) </i> <br>
 * 
 */

public class nanoStream implements NanostreamEventListener {

	/**
	 * apply adaptive bitrate control to the audio encoder
	 */
	private boolean ENABLE_ABC_AUDIO = false;
	
	/**
	 * enable native focus locking
	 */
	private boolean ENABLE_FOCUS_LOCK = true;

	/**
	 * enable rotation to 90 and 270 degree
	 */
	private boolean ENABLE_VIDEO_ROTATE_90_270 = true;

	private boolean haveVideo;
	private boolean haveAudio;

	private static final String TAG = "nanoStream";
	/**
	 * These fields are static and shared by every instance. The single-instance check in the
	 * constructor and release() both rely on that.
	 */
	private static VideoEncoder vEncoderMp4;
	private static VideoEncoder vEncoder;
	private static AudioEncoder aEncoder;

	protected static RTMPStream rtmpStream;
	private static NanostreamVideoSource vSource;

	private static Logging.LogSettings logSettings;

	private NanostreamEventListener listener;
	private EncoderState state;
	private AdaptiveBitrateControlSettings abcSettings;
	private AdaptiveBitrateControl abcControl;

	private VideoSourceType videoSource = VideoSourceType.INTERNAL_BACK;
	private int width = 640;
	private int height = 480;
	private int fps = 15;
	private SurfaceHolder previewHolder = null;
	private boolean useAutofocus = false;
	private boolean useTorch = false;

	private Rotation mStreamRotation = Rotation.ROTATION_0;
	private Rotation mPreviewRotation = Rotation.ROTATION_0;

	/**
	 * Capabilites of nanostream sdk.
	 */
	private Capabilities nanoStreamCapabilities;

	/**
	 * Flag to enable/disable mp4 backup recording. The constructor sets it to
	 * false when the native stream reports that mp4 backup is unavailable.
	 */
	private Boolean backupMp4 = false;

	/**
	 * Versioning information.
	 */
	public final static class Version {
		private Version() {
		}

		public final static String majorVersion = "2.8";
		public final static String fullVersion = "2.8.5";

		/**
		 * This overloads rather than overrides Object.equals. It is true for the major version,
		 * any prefix of the full version, or the full version itself, for example "2.8", "2.8.5"
		 * or "2". A null argument throws from startsWith.
		 */
		public boolean equals(String version) {
			if (majorVersion.equals(version))
				return true;
			if (fullVersion.startsWith(version))
				return true;

			return fullVersion.equals(version);
		}
	}

	/**
	 * Enum listing all available video sources.
	 */
	public enum VideoSourceType {
		INTERNAL_BACK(0), INTERNAL_FRONT(1), EXTERNAL(2);

		private int value = 0;

		private VideoSourceType(int videosource) {
			this.value = videosource;
		}

		public int getVideoSource() {
			return this.value;
		}

		@Override
		public String toString() {
			String name = "unknown";

			switch (this.value) {
			case 0:
				name = "Internal Back";
				break;

			case 1:
				name = "Internal Front";
				break;

			case 2:
				name = "External";
				break;
			}
			return name;

		}
	}

	/**
	 * Defines the encoder state.
	 */
	public static enum EncoderState {
		CREATED, INITIALIZED, RUNNING, STOPPED, VOID
	}

	/**
	 * After this call comes a new class instance, representing an configured
	 * nanostream video encoder. Later it is needed to call e.g. start, stop and
	 * release.
	 * 
	 * @throws NanostreamException
	 */
	public nanoStream(boolean HAVE_VIDEO,
			VideoSourceType videoSource, int VIDEO_WIDTH, int VIDEO_HEIGHT,
			int VIDEO_BITRATE, int VIDEO_FRAMERATE,
			int VIDEO_KEYFRAME_INTERVAL, boolean VIDEO_USE_AUTOFOCUS,
			boolean VIDEO_USE_TORCH, AspectRatio ASPEKT_RATIO,
			SurfaceHolder PREVIEW_HOLDER, boolean HAVE_AUDIO,
			int AUDIO_CHANNELS, int AUDIO_BITRATE, int AUDIO_SAMPLE_RATE,
			String LICENSE, String STREAM_URL, String STREAM_NAME,
			String AUTH_USER, String AUTH_PASSWORD,
			NanostreamEventListener EVENT_LISTENER,
			AdaptiveBitrateControlSettings ABC_SETTINGS,
			Logging.LogSettings LOG_SETTINGS, boolean SEND_RTMP, boolean BACKUP_MP4,
			String MP4_BACKUP_PATH) throws NanostreamException {

		// Any exception while gathering or logging system info is swallowed, so it never aborts
		// construction.
		try {
			//Set Logging log level 
			Logging.setApplicationLogLevel(LOG_SETTINGS.getLogLevel());
			//logging SystemInfos
			String LogInfo = "System Info: ";
				LogInfo += "\n Manufacturer: " + android.os.Build.MANUFACTURER;
				LogInfo += "\n Brand: " + android.os.Build.BRAND;
				LogInfo += "\n Android: " + android.os.Build.VERSION.RELEASE;
				LogInfo += "\n OS: " + System.getProperty("os.version") + "(" +  android.os.Build.VERSION.INCREMENTAL	+ ")";
				LogInfo += "\n API Level: " + android.os.Build.VERSION.SDK;
				LogInfo += "\n Model: " + android.os.Build.MODEL;
				LogInfo += "\n Device: " + Build.DEVICE;
				LogInfo += "\n Product: " + android.os.Build.PRODUCT;
				LogInfo += "\n CPU: " + android.os.Build.CPU_ABI + " / "+ android.os.Build.CPU_ABI2;
				LogInfo += "\n Board: " + android.os.Build.BOARD;
				LogInfo += "\n Id: " + android.os.Build.ID;
				LogInfo += "\n Hardware: " + android.os.Build.HARDWARE;
				LogInfo += "\n Serial: " + android.os.Build.SERIAL;
				LogInfo += "\n Fingerprint: " + android.os.Build.FINGERPRINT;
				LogInfo += "\n Display: " + android.os.Build.DISPLAY;
				LogInfo += "\n Stream SDK: " + Version.fullVersion;
			
			Logging.log(Logging.LogLevel.ERROR, this.getClass().getName(), LogInfo );
			
		} catch (Exception e) {
			// system info logging is optional
		}
		
		
		// The encoders, stream and video source are static, so only one instance may hold them at
		// a time. A second construction throws until release() has cleared them all.
		if (vEncoder != null || aEncoder != null || rtmpStream != null
				|| vSource != null)
			throw new RuntimeException(new IllegalAccessException(
					"Cannot create more than one instance!"));

		int result;
		this.videoSource = videoSource;
		this.useAutofocus = VIDEO_USE_AUTOFOCUS;
		this.useTorch = VIDEO_USE_TORCH;
		this.width = VIDEO_WIDTH;
		this.height = VIDEO_HEIGHT;
		this.fps = VIDEO_FRAMERATE;
		this.previewHolder = PREVIEW_HOLDER;
		// ABC_SETTINGS is dereferenced here, so it must be non-null.
		this.ENABLE_ABC_AUDIO = ABC_SETTINGS.isAudioABCEnabled();

		this.haveVideo = HAVE_VIDEO;
		this.haveAudio = HAVE_AUDIO;
		// Stored statically, so getLogSettings returns the settings of the most recently
		// constructed instance.
		logSettings = LOG_SETTINGS;

		// The backup mp4 bitrate scales with pixels per second: 640 x 480 at 15 fps gives 0.15 x
		// 4,608,000 = 691,200. The product is formed in double, so large sizes cannot overflow int
		// before the cast, and the cast saturates at Integer.MAX_VALUE.
		int MP4_VIDEO_BITRATE = (int) (0.15 * VIDEO_WIDTH * VIDEO_HEIGHT * VIDEO_FRAMERATE);

		if (this.haveVideo || this.haveAudio) {
			
			rtmpStream = new RTMPStream();
			result = 0;

			try {
				String logfile = LOG_SETTINGS.getLogPath() + "/"
						+ LOG_SETTINGS.getLogFileName();
				// If Create throws, result keeps its initial 0 and construction continues as on
				// success.
				result = rtmpStream.Create(LICENSE, logfile,
						LOG_SETTINGS.getNativeLogLevel(),
						LOG_SETTINGS.getLogEnabled(), SEND_RTMP == true ? 1 : 0,
						BACKUP_MP4 == true ? 1 : 0);
			} catch (Exception e) {
			}
			// Assertion: mp4 backup has success
			this.backupMp4 = BACKUP_MP4;
			// Code 102 means the native stream cannot record the mp4 backup. Streaming still goes
			// on, but this.backupMp4 turns false, so init, start, stop and the rotation paths skip
			// the mp4 encoder.
			if (result == 102)
				this.backupMp4 = false;
			// Assertion Successfully Initialized
			if (result == 0 || 102 == result || 101 == result) {

				
				// Only the stream preparation gets the cropped 16:9 height. PrepareMp4 and both
				// VideoEncoders receive the uncropped VIDEO_HEIGHT.
				int real_height = VIDEO_HEIGHT;
				if (ASPEKT_RATIO.compare(AspectRatio.RATIO_16_9)) {
					real_height = VideoEncoder.getCroppedHeight(
							VIDEO_WIDTH, VIDEO_HEIGHT);
				}
				rtmpStream.Prepare(STREAM_URL, STREAM_NAME, HAVE_VIDEO,
						VIDEO_WIDTH, real_height, VIDEO_FRAMERATE,
						VIDEO_BITRATE, HAVE_AUDIO, AUDIO_SAMPLE_RATE,
						AUDIO_BITRATE, AUDIO_CHANNELS, AUTH_USER,
						AUTH_PASSWORD, SEND_RTMP, this.backupMp4,
						MP4_BACKUP_PATH, this);

				if (this.backupMp4) {
					rtmpStream.PrepareMp4(MP4_BACKUP_PATH,
							VIDEO_WIDTH, VIDEO_HEIGHT,
							VIDEO_FRAMERATE, MP4_VIDEO_BITRATE);
				}
			} else {
				// Clearing rtmpStream before throwing keeps the single-instance check from
				// rejecting the next construction attempt.
				this.haveVideo = false;
				this.haveAudio = false;
				rtmpStream = null;
				throw new NanostreamException(result,
						nanoResults.GetDescription(result));
			}
		}
		if (this.haveAudio)
			aEncoder = new AudioEncoder(AUDIO_CHANNELS, AUDIO_BITRATE,
					AUDIO_SAMPLE_RATE);
		if (this.haveVideo) {
			vEncoder = new VideoEncoder(VIDEO_WIDTH, VIDEO_HEIGHT,
					VIDEO_BITRATE, VIDEO_FRAMERATE, VIDEO_KEYFRAME_INTERVAL,
					ASPEKT_RATIO);
			vEncoder.enableRtmp(true);

			// This encoder is created from the requested BACKUP_MP4 flag, not from this.backupMp4.
			// After code 102 it exists, but only release() touches it.
			if (BACKUP_MP4) {
				vEncoderMp4 = new VideoEncoder(VIDEO_WIDTH, VIDEO_HEIGHT,
						MP4_VIDEO_BITRATE, VIDEO_FRAMERATE,
						VIDEO_KEYFRAME_INTERVAL, ASPEKT_RATIO);
				vEncoderMp4.enableMp4(true);
			}

		}

		this.listener = EVENT_LISTENER;
		this.nanoStreamCapabilities = new Capabilities();

		this.state = nanoStream.EncoderState.CREATED;
		this.abcSettings = ABC_SETTINGS;
		// abcControl stays null without video. The audio bitrate it starts from is 0 when audio is
		// off.
		if (this.haveVideo && this.abcSettings != null) {
			this.abcControl = new AdaptiveBitrateControl(this.abcSettings,
					VIDEO_BITRATE, this.haveAudio == false ? 0 : AUDIO_BITRATE,
					VIDEO_FRAMERATE);
		}

		// An EXTERNAL source opens no camera; the caller must pass one through setVideoSource.
		if (videoSource == VideoSourceType.INTERNAL_BACK
				|| videoSource == VideoSourceType.INTERNAL_FRONT) {
			setDefaultVideoSource();
		}

	}

	/**
	 * Returns the version information of this SDK.
	 * 
	 * @return the version information
	 * 
	 */
	public static Version getVersion() {
		// Version holds only static constants; an instance is needed just to call equals(String).
		return new Version();
	}
	
	/**
	 * This call returns DeviceProperties based on the EncoderTest class
	 * 
	 * @return DeviceProperties of Device
	 * @throws RuntimeException
	 * 
	 */
	public static DeviceProperties getDeviceProperties() throws RuntimeException{
		DeviceProperties deviceProperties = null;
		try {
			// Runs a trial encode at 320x240. An invalid test or any exception ends in a
			// RuntimeException without a message.
			EncoderTest probe = new EncoderTest();
			probe.start(320,240);
			if(probe.getTestIsValid()){
				deviceProperties = probe.getDeviceProperties();
			}		
		} catch (Exception e) {
		
		}
		if(deviceProperties==null)
		{
			throw new RuntimeException();
		}
		return deviceProperties;
	}

	
	
	/**
	 * NanoStream SDK Constructor. See nanoStreamSettings class for more
	 * information about the parameters passed.
	 * 
	 * @param HAVE_VIDEO
	 * @param vSettings
	 *            VideoSettings
	 * @param PREVIEW_HOLDER
	 *            SurfaceHolder reference on the layout for preview definition
	 * @param HAVE_AUDIO
	 * @param aSettings
	 *            AudioSettings
	 * @param LICENSE
	 * @param STREAM_URL
	 * @param STREAM_NAME
	 * @param AUTH_USER
	 * @param AUTH_PASSWORD
	 * @param EVENT_LISTENER
	 *            NanostreamEventListener implemented in your class to display
	 *            events thrown by the SDK
	 * @param ABC_SETTINGS
	 *            AdaptiveBitrateControlSettings
	 * @param LOG_SETTINGS
	 *            LogSettings
	 * @param SEND_RTMP
	 *            Flag for sending RTMP data
	 * @param BACKUP_MP4
	 *            Flag for sending MP4 data
	 * @param MP4_BACKUP_PATH
	 *            path to save MP4 data as file
	 * @throws NanostreamException
	 */
	public nanoStream(boolean HAVE_VIDEO,
			VideoSettings vSettings, SurfaceHolder PREVIEW_HOLDER,
			boolean HAVE_AUDIO, AudioSettings aSettings, String LICENSE,
			String STREAM_URL, String STREAM_NAME, String AUTH_USER,
			String AUTH_PASSWORD, NanostreamEventListener EVENT_LISTENER,
			AdaptiveBitrateControlSettings ABC_SETTINGS, Logging.LogSettings LOG_SETTINGS,
			boolean SEND_RTMP, boolean BACKUP_MP4, String MP4_BACKUP_PATH)
			throws NanostreamException {

		// vSettings and aSettings are read unconditionally, so both must be non-null even when
		// HAVE_VIDEO or HAVE_AUDIO is false.
		this(HAVE_VIDEO, vSettings.getVideoSourceType(), vSettings
				.getResolution().w, vSettings.getResolution().h, vSettings
				.getBitrate(), vSettings.getFrameRate(),
				vSettings.getKeyFrameInterval(), vSettings.isUseAutoFocus(),
				vSettings.isUseTourch(), vSettings.getAspectRatio(),
				PREVIEW_HOLDER, HAVE_AUDIO, aSettings.getChannels(),
				aSettings.getBitrate(), aSettings.getSamplerate(), LICENSE,
				STREAM_URL, STREAM_NAME, AUTH_USER, AUTH_PASSWORD,
				EVENT_LISTENER, ABC_SETTINGS, LOG_SETTINGS, SEND_RTMP,
				BACKUP_MP4, MP4_BACKUP_PATH);

	}

	/**
	 * 
	 * @param settings
	 *            nanoStreamSettings
	 * 
	 * @throws NanostreamException
	 */
	public nanoStream(nanoStreamSettings settings)
			throws NanostreamException {
		this(settings.isHaveVideo(), settings.getVideoSettings(),
				settings.getPreviewHolder(), settings.isHaveAudio(),
				settings.getAudioSettings(), settings.getLisense(),
				settings.getStreamUrl(), settings.getStreamName(),
				settings.getAuthUser(), settings.getAuthPassword(),
				settings.getEventListener(), settings.getAbcSettings(),
				settings.getLogSettings(), settings.isSendRtmp(),
				settings.isRecordMp4(), settings.getMp4Path());
	}

	public nanoStream(boolean HAVE_VIDEO,
			VideoSourceType videoSource, int VIDEO_WIDTH, int VIDEO_HEIGHT,
			int VIDEO_BITRATE, int VIDEO_FRAMERATE,
			int VIDEO_KEYFRAME_INTERVAL, boolean VIDEO_USE_AUTOFOCUS,
			boolean VIDEO_USE_TORCH, AspectRatio ASPEKT_RATIO,
			SurfaceHolder PREVIEW_HOLDER, boolean HAVE_AUDIO,
			int AUDIO_CHANNELS, int AUDIO_BITRATE, int AUDIO_SAMPLE_RATE,
			String LICENSE, String STREAM_URL, String STREAM_NAME,
			String AUTH_USER, String AUTH_PASSWORD,
			NanostreamEventListener EVENT_LISTENER,
			AdaptiveBitrateControlSettings ABC_SETTINGS)
			throws NanostreamException {
		// Defaults: new LogSettings, RTMP sending on, no mp4 backup.
		this(HAVE_VIDEO, videoSource, VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_BITRATE,
				VIDEO_FRAMERATE, VIDEO_KEYFRAME_INTERVAL, VIDEO_USE_AUTOFOCUS,
				VIDEO_USE_TORCH, ASPEKT_RATIO, PREVIEW_HOLDER, HAVE_AUDIO,
				AUDIO_CHANNELS, AUDIO_BITRATE, AUDIO_SAMPLE_RATE, LICENSE,
				STREAM_URL, STREAM_NAME, AUTH_USER, AUTH_PASSWORD,
				EVENT_LISTENER, ABC_SETTINGS, new Logging.LogSettings(), true, false, "");
	}

	public nanoStream(boolean HAVE_VIDEO,
			VideoSourceType videoSource, int VIDEO_WIDTH, int VIDEO_HEIGHT,
			int VIDEO_BITRATE, int VIDEO_FRAMERATE,
			int VIDEO_KEYFRAME_INTERVAL, boolean VIDEO_USE_AUTOFOCUS,
			boolean VIDEO_USE_TORCH, AspectRatio ASPEKT_RATIO,
			SurfaceHolder PREVIEW_HOLDER, boolean HAVE_AUDIO,
			int AUDIO_CHANNELS, int AUDIO_BITRATE, int AUDIO_SAMPLE_RATE,
			String LICENSE, String STREAM_URL, String STREAM_NAME,
			String AUTH_USER, String AUTH_PASSWORD,
			NanostreamEventListener EVENT_LISTENER,
			AdaptiveBitrateControlSettings ABC_SETTINGS, Logging.LogSettings LOG_SETTINGS)
			throws NanostreamException {
		this(HAVE_VIDEO, videoSource, VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_BITRATE,
				VIDEO_FRAMERATE, VIDEO_KEYFRAME_INTERVAL, VIDEO_USE_AUTOFOCUS,
				VIDEO_USE_TORCH, ASPEKT_RATIO, PREVIEW_HOLDER, HAVE_AUDIO,
				AUDIO_CHANNELS, AUDIO_BITRATE, AUDIO_SAMPLE_RATE, LICENSE,
				STREAM_URL, STREAM_NAME, AUTH_USER, AUTH_PASSWORD,
				EVENT_LISTENER, ABC_SETTINGS, LOG_SETTINGS, true, false, "");
	}

	public nanoStream(VideoSourceType videoSource, int VIDEO_WIDTH,
			int VIDEO_HEIGHT, int VIDEO_BIT_RATE, int VIDEO_FRAME_RATE,
			SurfaceHolder PREVIEW_HOLDER, int AUDIO_CHANNELS, String LICENSE,
			String STREAM_URL, String STREAM_NAME, String AUTH_USER,
			String AUTH_PASSWORD, NanostreamEventListener EVENT_LISTENER,
			AdaptiveBitrateControlSettings ABC_SETTINGS, Logging.LogSettings LOG_SETTINGS)
			throws NanostreamException {

		// Fixed defaults: video and audio on, keyframe interval 5, autofocus on, torch off, no
		// aspect ratio, 65536 bps audio at 44100 Hz, RTMP on, no mp4 backup.
		this(true, videoSource, VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_BIT_RATE,
				VIDEO_FRAME_RATE, 5, true, false, AspectRatio.NOT_DEFINED,
				PREVIEW_HOLDER, true, AUDIO_CHANNELS, 65536,
				44100, LICENSE, STREAM_URL, STREAM_NAME,
				AUTH_USER, AUTH_PASSWORD, EVENT_LISTENER, ABC_SETTINGS,
				LOG_SETTINGS, true, false, "");

	}

	

	/**
	 * Sets the videosource to stream from in an class instance of the
	 * NanostreamCameraVideoSource. The source is only taken over when a video
	 * encoder exists and no source has been set before.
	 * 
	 * The only supported encoding is YUV plain nv21.
	 * 
	 * @param vSource
	 * @throws NanostreamException
	 */
	public void setVideoSource(NanostreamCameraVideoSource vSource)
			throws NanostreamException {

		Logging.log(Logging.LogLevel.DEBUG, "nanoStream",
				"setVideoSource NanostreamCameraVideoSource");

		if (vSource.getVideoFormat() == null)
			throw new NanostreamException(nanoResults.N_VIDEO_FORMAT_NULLPOINTER, nanoResults.GetDescription(nanoResults.N_VIDEO_FORMAT_NULLPOINTER));

		if (vSource.getVideoFormat().getEncoding() != NanostreamVideoSource.VideoEncoding.VIDEO_ENCODING_RAW_NV21) {
			throw new NanostreamException(nanoResults.N_WRONG_VIDEO_FORMAT, nanoResults.GetDescription(nanoResults.N_WRONG_VIDEO_FORMAT));
		}

		// A camera source is taken only when a video encoder exists and no source is set yet. An
		// existing source is never replaced, and the call still succeeds.
		if (nanoStream.vSource == null) {
			if (vEncoder != null)
				nanoStream.vSource = vSource;
		}

		// The encoders get the configured videoSource type, not anything read from the passed
		// source.
		if (vEncoder != null)
			vEncoder.setVideoSourceType(videoSource);
		if (vEncoderMp4 != null) {

			vEncoderMp4.setVideoSourceType(videoSource);
		}

		Logging.log(Logging.LogLevel.DEBUG, "nanoStream", "VideoSource Format: "
				+ vSource.getVideoFormat().toString());

	}

	/**
	 * Overloaded method setVideoSource to pass a generic NanostreamVideoSource
	 * video source <br>
	 * 
	 * The only supported encoding is YUV plain nv21.
	 * 
	 * @param vSource
	 * @throws NanostreamException
	 */
	public void setVideoSource(NanostreamVideoSource vSource)
			throws NanostreamException {

		Logging.log(Logging.LogLevel.DEBUG, "nanoStream",
				"setVideoSource NanostreamVideoSource");

		if (vSource.getVideoFormat() == null)
			throw new NanostreamException(nanoResults.N_VIDEO_FORMAT_NULLPOINTER, nanoResults.GetDescription(nanoResults.N_VIDEO_FORMAT_NULLPOINTER));

		if (vSource.getVideoFormat().getEncoding() != NanostreamVideoSource.VideoEncoding.VIDEO_ENCODING_RAW_NV21) {
			throw new NanostreamException(nanoResults.N_WRONG_VIDEO_FORMAT, nanoResults.GetDescription(nanoResults.N_WRONG_VIDEO_FORMAT));
		}

		// Unlike the camera overload, this one accepts a source even without a video encoder.
		if (nanoStream.vSource == null)
			nanoStream.vSource = vSource;

		if (vEncoder != null)
			vEncoder.setVideoSourceType(videoSource);
		if (vEncoderMp4 != null)
			vEncoderMp4.setVideoSourceType(videoSource);

		Logging.log(Logging.LogLevel.DEBUG, "nanoStream", "VideoSource Format: "
				+ vSource.getVideoFormat().toString());

	}

	/**
	 * Release the videosource from this SDK.
	 * 
	 */
	public void releaseVideoSource() {
		Logging.log(Logging.LogLevel.DEBUG, "nanoStream",
				"releaseVideoSource");
		// A source must be set. Callbacks are detached before release so no encoder stays
		// registered on a released source.
		vSource.removeVideoFrameCallback(vEncoder);
		vSource.removeVideoFrameCallback(vEncoderMp4);
		vSource.release();
		vSource = null;
	}

	/**
	 * Creates and starts the internal camera as video source if none is set
	 * and passes the video source type to the encoders.
	 * 
	 */
	public void setDefaultVideoSource() {

		Logging.log(Logging.LogLevel.DEBUG, "nanoStream",
				"setDefaultVideoSource");

		// The camera starts at once, so the preview runs before start(). start() calls
		// startVideoSource again after hooking up the encoders.
		if (vSource == null) {
			vSource = new nanoCamera(videoSource, this.width, this.height,
					this.fps, this.previewHolder, this.useAutofocus,
					this.useTorch);
			vSource.startVideoSource();
		}

		if (vEncoder != null)
			vEncoder.setVideoSourceType(videoSource);
		if (vEncoderMp4 != null)
			vEncoderMp4.setVideoSourceType(videoSource);
	}

	/**
	 * Verbinde die aEncoder und vEncoder mit der RTMP Engine.
	 * 
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * 
	 */
	public void init() throws NanostreamException, IllegalArgumentException,
			IllegalStateException {

		// This requires the encoders the constructor created for the enabled media. The mp4
		// encoder follows this.backupMp4.
		if (this.haveVideo) {
			vEncoder.init(rtmpStream);
		}
		if (this.haveVideo && backupMp4 == true) {
			vEncoderMp4.init(rtmpStream);
		}
		if (this.haveAudio) {
			aEncoder.init(rtmpStream);
		}

		this.state = EncoderState.INITIALIZED;
	}

	/**
	 * Open all configured encoders and the connection to the streaming server.
	 * 
	 * @throws NanostreamException
	 */
	public void start() throws NanostreamException {

		// Adaptive bitrate state is reset so a restart begins from the configured settings, not
		// from the previous session's recommendations.
		if (this.abcControl != null)
			this.abcControl.Reset(this.abcSettings);

		int result = nanoResults.N_NOT_INITIALIZED;

		// The encoder's output size goes to the stream before Init, so the stream is set up with
		// the size actually encoded.
		if (this.haveVideo && vSource != null && vEncoder != null
				&& rtmpStream != null) {
			Logging.log(Logging.LogLevel.DEBUG, "nanoStream",
					"Prepare VideoEncoder and RTMPStream");
			NanostreamVideoSource.VideoFormat videoFormat = vSource.getVideoFormat();
			if (videoFormat == null)
				throw new NanostreamException(nanoResults.N_VIDEO_FORMAT_NULLPOINTER,
						nanoResults.GetDescription(nanoResults.N_VIDEO_FORMAT_NULLPOINTER));
			Resolution outputResolution = vEncoder.calculateOutputResolution(
					videoFormat.getWidth(), videoFormat.getHeight());
			if (outputResolution != null) {
				rtmpStream.setWidth(outputResolution.getWidth());
				rtmpStream.setHeight(outputResolution.getHeight());
			}
		} else {
			/*
			 * If we don't have a video encoder, and for some reason the vEncoder
			 * is not null, we have to clean it up.
			 */
			if (vEncoder != null) {
				vEncoder.release();
				vEncoder = null;
			}

			if (vEncoderMp4 != null) {
				vEncoderMp4.release();
				vEncoderMp4 = null;
			}
		}

		if (rtmpStream != null) {
			result = rtmpStream.Init();
		}

		// result starts at 1, so start() throws NanostreamException(1) when no stream exists.
		if (result != 0) {
			// Throw an Exception if rtmp isn't set up properly.
			throw new NanostreamException(result,
					nanoResults.GetDescription(result));
		}

		// One time base shared by the video, mp4 and audio encoders keeps their timestamps
		// aligned.
		long audioOffsetMillis = System.currentTimeMillis();

		if (this.haveVideo && vSource != null && vEncoder != null) {

			NanostreamVideoSource.VideoFormat videoFormat = vSource.getVideoFormat();
			if (videoFormat == null)
				throw new NanostreamException(nanoResults.N_VIDEO_FORMAT_NULLPOINTER,
						nanoResults.GetDescription(nanoResults.N_VIDEO_FORMAT_NULLPOINTER));
			Logging.log(Logging.LogLevel.DEBUG, "nanoStream",
					"Start VideoEncoder and VideoSource");

			// Encoders are set up and started before they are registered for frames, and the
			// source starts last. This way no frame reaches an encoder that has not started.
			vEncoder.setup(videoFormat);
			vEncoder.start(audioOffsetMillis);
			vSource.addVideoFrameCallback(vEncoder);

			// A true this.backupMp4 implies BACKUP_MP4 was true, so the constructor created
			// vEncoderMp4 whenever video is on.
			if (this.backupMp4 == true) {
				vEncoderMp4.setup(videoFormat);
				vEncoderMp4.start(audioOffsetMillis);
				vSource.addVideoFrameCallback(vEncoderMp4);
			}

			vSource.startVideoSource();

		}

		if (this.haveAudio && aEncoder != null) {

			aEncoder.start(audioOffsetMillis);

		}

		this.state = EncoderState.RUNNING;

	}

	/**
	 * Suspend all configured encoders and connection to the streaming server.
	 */
	public void stop() {
		if (this.haveVideo && vEncoder != null)
			vEncoder.stop();
		if (this.haveVideo && backupMp4 == true && vEncoderMp4 != null)
			vEncoderMp4.stop();
		// Callbacks are removed before the source stops. The mp4 callback is removed even when
		// backup is off.
		if (this.haveVideo && vSource != null) {
			vSource.removeVideoFrameCallback(vEncoder);
			vSource.removeVideoFrameCallback(vEncoderMp4);
			vSource.stopVideoSource();
		}
		if (this.haveAudio && aEncoder != null && aEncoder.is(EncoderState.RUNNING))
			aEncoder.stop();

		// This requires rtmpStream, which exists only for an instance built with audio or video
		// and not yet released.
		rtmpStream.Close();

		this.state = EncoderState.STOPPED;
	}

	/**
	 * Release all configured encoders and free memory.
	 * 
	 */
	public void release() {
		// state is never null here because the constructor sets CREATED. A running instance is
		// stopped first, and that already closes the stream once.
		if (state.equals(EncoderState.RUNNING)) {
			stop();
		}

		if (vEncoder != null)
			vEncoder.release();
		if (vEncoderMp4 != null)
			vEncoderMp4.release();
		if (aEncoder != null)
			aEncoder.release();
		if (vSource != null)
			vSource.release();

		// Clearing the static references lets a new instance pass the single-instance check.
		vEncoderMp4 = null;
		vEncoder = null;
		aEncoder = null;
		vSource = null;

		rtmpStream.Close();
		rtmpStream.Release();
		rtmpStream = null;
	}

	/**
	 * Passes device properties to the video encoder.
	 * 
	 * @param deviceProperties
	 * @throws IllegalStateException
	 *             if the video encoder does not exist
	 */
	public void setDeviceProperties(DeviceProperties deviceProperties)
			throws IllegalStateException {
		if (vEncoder == null)
			throw new IllegalStateException(new NullPointerException(
					"Encoder not initialized"));
		vEncoder.setDeviceProperties(deviceProperties);
	}

	/**
	 * Checks the state of the video encoder.
	 * 
	 * @return true if the encoder is in the given state
	 */
	public boolean hasState(EncoderState e) {

		return e.equals(this.state);
	}

	/**
	 * Switches between the internal back and front camera.
	 * 
	 * @throws NanostreamException
	 *             if no internal camera is used or switching is not allowed
	 */
	public void rotateCamera() throws NanostreamException {
		
		if (haveVideo && vSource != null
				&& vSource instanceof nanoCamera) {
			// This throws 400 when the camera forbids switching, and 401 when there is no video or
			// the source is not a nanoCamera.
			if (((nanoCamera) vSource)
					.isOnTheFlyCameraSwitchingAllowed() == false)
				throw new NanostreamException(nanoResults.N_ON_THE_FLY_CAMERA_SWITCH_NOT_SUPPORTED_RES,
						nanoResults.GetDescription(nanoResults.N_ON_THE_FLY_CAMERA_SWITCH_NOT_SUPPORTED_RES));
			// An EXTERNAL type stays unchanged, but the camera still switches.
			if (videoSource == VideoSourceType.INTERNAL_BACK)
				videoSource = VideoSourceType.INTERNAL_FRONT;
			else if (videoSource == VideoSourceType.INTERNAL_FRONT)
				videoSource = VideoSourceType.INTERNAL_BACK;

			// The orientations below are computed for the new camera, since videoSource has
			// already been flipped.
			Rotation streamOrientation = this.mStreamRotation;
			
			int previewOrientation = this.mPreviewRotation.getDegrees();

			// special case for the "shamu" device
			if (Build.DEVICE.equals("shamu")) {
				
				if(this.mStreamRotation == Rotation.ROTATION_0){
					if(this.videoSource == VideoSourceType.INTERNAL_FRONT){
						streamOrientation = Rotation.ROTATION_180;
						// previewOrientation may exceed 359 here. It is reduced modulo 360 below,
						// so 270 + 180 = 450 becomes 90.
						previewOrientation = previewOrientation + Rotation.ROTATION_180.getDegrees();
					}
					
				}else if(this.mStreamRotation == Rotation.ROTATION_180){
					if(this.videoSource == VideoSourceType.INTERNAL_FRONT){
						streamOrientation = Rotation.ROTATION_0;
					}else{
						streamOrientation = Rotation.ROTATION_180;
					}
				} else if(this.mStreamRotation == Rotation.ROTATION_90){
									
					if(this.videoSource == VideoSourceType.INTERNAL_FRONT)
						previewOrientation = previewOrientation + Rotation.ROTATION_180.getDegrees();
						
					streamOrientation = Rotation.ROTATION_90;
				}else if(this.mStreamRotation == Rotation.ROTATION_270){
					
					if(this.videoSource == VideoSourceType.INTERNAL_FRONT)
						previewOrientation = previewOrientation + Rotation.ROTATION_180.getDegrees();
	
					streamOrientation = Rotation.ROTATION_270; 
				}
				
				((NanostreamCameraVideoSource) vSource).setCameraOrientation(previewOrientation % 360);
				vEncoder.setRotation(streamOrientation);
				if (this.backupMp4) {
					vEncoderMp4.setRotation(streamOrientation);					
				}				
			
			} else {

			// On other devices only 90 and 270 are remapped: the front camera swaps them. 0 and
			// 180 leave the encoder rotation unchanged here.
			if (this.mStreamRotation == Rotation.ROTATION_90) {
				
				if(this.videoSource == VideoSourceType.INTERNAL_FRONT)
					streamOrientation = Rotation.ROTATION_270;
						
				vEncoder.setRotation(streamOrientation);
						
				if (this.backupMp4) {
		
					vEncoderMp4.setRotation(streamOrientation);
						
					}
			} else if (this.mStreamRotation == Rotation.ROTATION_270) {
					
				if(this.videoSource == VideoSourceType.INTERNAL_FRONT)
					streamOrientation = Rotation.ROTATION_90;
			
				vEncoder.setRotation(streamOrientation);
					
				if (this.backupMp4) {	
						vEncoderMp4.setRotation(streamOrientation);					
					}
				}
			}

			((nanoCamera) vSource).rotateCamera();

			vEncoder.setVideoSourceType(videoSource);
			if (this.backupMp4)
				vEncoderMp4.setVideoSourceType(videoSource);
		} else {
			throw new NanostreamException(nanoResults.N_NOT_A_INTERNAL_SDK_CAMERA,
					nanoResults.GetDescription(nanoResults.N_NOT_A_INTERNAL_SDK_CAMERA));
		}
	}

	/**
	 * NanostreamEvent listener to communicate with native layer.
	 * <p>
	 * Bandwidth estimation events drive the {@link AdaptiveBitrateControl} and
	 * are forwarded as a new event; all other events are passed on to the
	 * registered listener unchanged.
	 * 
	 */
	@Override
	@SuppressLint("UseValueOf")
	public void onNanostreamEvent(NanostreamEvent event) {
		// Handle Dynamic Bitrate Control
		if (event.GetType() == 1) {
			// This applies only when ABC exists, that is, when the instance has video and was
			// built with ABC settings.
			if (this.abcSettings != null && this.abcControl != null) {
				int rec_bit = 0, rec_fr = 0;
				switch (this.abcSettings.GetMode()) {
				case QUALITY_DEGRADE:

					rec_bit = this.abcControl.GetRecommendedBitrate(event);
					if (rec_bit != 0) {
					
							Logging.log(Logging.LogLevel.ERROR, this.getClass()
									.getName(), this.abcSettings.GetMode()
									.name() + ": RecBitrate: "
									+ String.valueOf(rec_bit));
							// Only a positive recommendation is applied; a negative one is just
							// logged.
							if (rec_bit > 0) {
								if (rtmpStream != null
										&& this.abcControl.GetFlushBuffer() == true) {
									rtmpStream.FlushBuffer();
								}

								if (this.ENABLE_ABC_AUDIO == true) {
									int rec_audio_bit = this.abcControl
											.GetRecommendedAudioBitrate(event);
									// Settings are applied on a separate thread, so this callback
									// returns without waiting for the encoders to reconfigure.
									new Thread(new ApplySettingsRunnable(
											rec_bit, 0, false, rec_audio_bit)).start();
								} else {
									new Thread(new ApplySettingsRunnable(
											rec_bit, 0, false)).start();

								}
							}
						
					}
					break;
				case FRAME_DROP:
					rec_bit = this.abcControl.GetRecommendedBitrate(event);
					rec_fr = this.abcControl.GetRecommendedFramerate(rec_bit);
					break;
				case QUALITY_DEGRADE_AND_FRAME_DROP:
					rec_bit = this.abcControl.GetRecommendedBitrate(event);
					rec_fr = this.abcControl.GetRecommendedFramerate(rec_bit);
					if (rec_fr != 0 && rec_bit != 0) {
						Logging.log(Logging.LogLevel.ERROR, this.getClass()
								.getName(), this.abcSettings.GetMode().name()
								+ ": RecBitrate: " + String.valueOf(rec_bit));

						Logging.log(Logging.LogLevel.ERROR, this.getClass()
								.getName(), this.abcSettings.GetMode().name()
								+ ": RecFramerate:" + String.valueOf(rec_fr));

						if (rec_bit > 0) {

							if (rtmpStream != null
									&& this.abcControl.GetFlushBuffer() == true) {
								rtmpStream.FlushBuffer();
							}
							// With audio ABC on, the audio bitrate changes as well.
							if (this.ENABLE_ABC_AUDIO == true) {
								int rec_audio_bit = this.abcControl
										.GetRecommendedAudioBitrate(event);
								new Thread(new ApplySettingsRunnable(rec_bit,
										rec_fr, true, rec_audio_bit)).start();
							} else {
								new Thread(new ApplySettingsRunnable(rec_bit,
										rec_fr, true)).start();

							}
						}
					}
					break;
				default:
					break;
				}

			}
		}
		// Every bandwidth event reaches the listener as type 2, whether or not ABC handled it.
		if (event.GetType() == 1) {

			long param3 = event.GetParam3();
			// This is param2 over param1, scaled by 10,000: 300 / 400 gives 7500. The division is
			// done in double, so a param1 of 0 yields Long.MAX_VALUE for a positive param2, and 0
			// when both are 0, instead of throwing.
			long param2 = new Double((double) event.GetParam2()
					/ event.GetParam1() * 100 * 100).longValue();

			long bitrate = 0;
			long framerate = 0;
			if (vEncoder != null) {
				bitrate = vEncoder.BIT_RATE;
				framerate = vEncoder.FRAME_RATE;
			}

			// This reports the video encoder's current bitrate and framerate, or 0 for both when
			// there is none. The listener must be non-null.
			listener.onNanostreamEvent(new NanostreamEvent(
					2, 0, param3,
					param2, bitrate, framerate));

		} else {

			listener.onNanostreamEvent(event);

		}

	}

	/**
	 * Values of 0 are stored as null, so applySettings receives null for anything not recommended.
	 */
	private class ApplySettingsRunnable implements Runnable {

		private Integer m_framerate = null;
		private Integer m_bitrate = null;
		private Integer m_audioBitrate = null;
		private boolean m_forceframerate;

		public ApplySettingsRunnable(int bitrate, int framerate,
				boolean forceframerate) {

			if (framerate != 0) {
				m_framerate = new Integer(framerate);
			}
			if (bitrate != 0) {

				m_bitrate = new Integer(bitrate);
			}

			m_forceframerate = forceframerate;

		}

		public ApplySettingsRunnable(int bitrate, int framerate,
				boolean forceframerate, int audio_bitrate) {

			if (framerate != 0) {
				m_framerate = new Integer(framerate);
			}
			if (bitrate != 0) {

				m_bitrate = new Integer(bitrate);
			}
			if (audio_bitrate != 0) {
				m_audioBitrate = new Integer(audio_bitrate);
			}

			m_forceframerate = forceframerate;

		}

		@Override
		public void run() {
			// The static encoders are read once, since release() on another thread may clear them.
			VideoEncoder videoEncoder = vEncoder;
			AudioEncoder audioEncoder = aEncoder;
			if (videoEncoder != null) {
				videoEncoder.applySettings(m_bitrate, m_framerate,
						m_forceframerate);
			}
			// ENABLE_ABC_AUDIO is read from the outer instance when the runnable runs, not when it
			// is created.
			if (ENABLE_ABC_AUDIO == true && audioEncoder != null) {
				audioEncoder.applySettings(m_audioBitrate);
			}

		}
	};

	/**
	 * Getter for the SDKs capabilites.
	 */
	public Capabilities getCapabilities() {
		return this.nanoStreamCapabilities;
	}

	/**
	 * Toggles the camera flash to on or off if it has been initialized before.
	 * 
	 * @param isEnabled
	 * @see #isTorchEnabled()
	 */
	public void toggleTorch(boolean isEnabled) {
		if (vSource != null && vSource instanceof NanostreamCameraVideoSource) {
			((NanostreamCameraVideoSource) vSource).enableTorch(isEnabled);
		}

	}

	/**
	 * Checks the state of a camera flash
	 * 
	 * @return flash is on or off
	 * @see #toggleTorch(boolean)
	 */
	public boolean isTorchEnabled() {
		if (vSource != null && vSource instanceof NanostreamCameraVideoSource) {
			return ((NanostreamCameraVideoSource) vSource).isTorchEnabled();
		}
		return false;
	}

	// Microphone can be muted
	public void muteAudio() {
		if (haveAudio == true && aEncoder != null) {
			aEncoder.setMute(true);
		}
	}

	public void unmuteAudio() {
		if (haveAudio == true && aEncoder != null) {
			aEncoder.setMute(false);
		}
	}

	/**
	 * Check if the microphone has been muted
	 * 
	 * @return boolean value
	 */
	public boolean isAudioMuted() {

		if (haveAudio == true && aEncoder != null) {
			return aEncoder.isMuted();
		}
		return false;

	}

	/**
	 * Updates parameters for adaptive bitrate control settings at runtime.
	 * 
	 * @param abcSettings
	 *            Adaptive bitrate settings
	 * @param videoBitrate
	 *            Video bitrate
	 * @param audioBitrate
	 *            Audio bitrate
	 * @param desiredFramerate
	 *            Target framerate
	 */
	public void updateAdaptiveBitrateParameter(
			AdaptiveBitrateControlSettings abcSettings, int videoBitrate,
			int audioBitrate, int desiredFramerate) {
		// This requires abcControl, which exists only when the instance has video and was built
		// with ABC settings.
		this.abcControl.Reset(abcSettings, videoBitrate, audioBitrate,
				desiredFramerate);
	}

	/**
	 * Updates parameters for video encoding at runtime. Must be called
	 * before start method
	 * 
	 * @param width
	 *            Video width
	 * @param height
	 *            Video height
	 * @param bitrate
	 *            Video bitrate
	 * @param framerate
	 *            Target framerate
	 */
	public void updateVideoParameter(int width, int height, int bitrate,
			int framerate) {
		if (haveVideo && vEncoder != null) {
			// A running stream is stopped and not restarted. The state is then STOPPED, so the
			// encoder is not re-initialised below. Only the main encoder is updated; the mp4
			// encoder keeps its parameters.
			if (state == EncoderState.RUNNING) {
				stop();
			}

			vEncoder.update(width, height, bitrate, framerate);

			if (state == EncoderState.INITIALIZED) {
				vEncoder.init(rtmpStream);
			}
		}
	}

	/**
	 * Updates parameters for audio encoding at runtime. Must be called
	 * before start method
	 * 
	 * @param bitrate
	 *            Audio bitrate
	 */
	public void updateAudioParameter(int bitrate) {

		if (haveAudio && aEncoder != null) {
			if (state == EncoderState.RUNNING) {
				stop();
			} else if (state == EncoderState.INITIALIZED) {
				// An initialised encoder is released before the update and re-initialised after
				// it. After stop() the state is STOPPED, so there is no re-initialisation.
				aEncoder.release();
			}
			aEncoder.update(bitrate);
			if (state == EncoderState.INITIALIZED) {
				aEncoder.init(rtmpStream);
			}
		}
	}

	/**
	 * Utility method returning the cropped video height for the given
	 * resolution.
	 * 
	 * @param oldWidth
	 * @param oldHeight
	 * @return the cropped height
	 */
	public static int getCroppedHeight(int oldWidth, int oldHeight) {
		Log.d("getCroppedHeight", "old : " + oldWidth + "x" + oldHeight);
		return VideoEncoder.getCroppedHeight(oldWidth, oldHeight);
	}

	/**
	 * Store the capabilities of the device and which camera should be used in a
	 * SharedPreferences storage.
	 * 
	 * @param storage
	 *            to save camera data into, framerate or resolution will be key
	 * @param framerate
	 *            stored under this key
	 * @param resolution
	 *            stored under this key
	 * @throws CameraAlreadyInUseException
	 *             if the camera is occupied.
	 */
	public static void loadCameraCapabilities(SharedPreferences storage,
			String framerate, String resolution)
			throws CameraAlreadyInUseException {
		nanoCamera.loadCameraCapabilities(storage, framerate, resolution);
	}

	/**
	 * Internal use.
	 * @return the log settings of the current instance
	 */
	public static Logging.LogSettings getLogSettings() {
		return logSettings;
	}

	/**
	 * Step up one zoom factor (if supported).
	 */
	public void zoomIn() {
		// Zoom bounds are left to the camera source.
		if (vSource != null && vSource instanceof NanostreamCameraVideoSource) {
			((NanostreamCameraVideoSource) vSource)
					.setZoom(((NanostreamCameraVideoSource) vSource).getZoom() + 1);
		}
	}

	/**
	 * Step down one zoom factor (if supported).
	 */
	public void zoomOut() {
		if (vSource != null && vSource instanceof NanostreamCameraVideoSource) {
			((NanostreamCameraVideoSource) vSource)
					.setZoom(((NanostreamCameraVideoSource) vSource).getZoom() - 1);
		}

	}

	/**
	 * Check if zoom is supported as described by the camera API.
	 */
	public boolean hasZoom() {
		if (vSource != null && vSource instanceof NanostreamCameraVideoSource) {
			return ((NanostreamCameraVideoSource) vSource).isZoomSupported();
		}
		return false;
	}

	/**
	 * Zoom ratios of the device as described by the camera API.
	 */
	public List<Integer> getZoomRatios() {
		if (vSource != null && vSource instanceof NanostreamCameraVideoSource) {
			return ((NanostreamCameraVideoSource) vSource).getZoomRatios();
		}
		// Returns null, not an empty list, when there is no camera source.
		return null;
	}

	/**
	 * Get the maximum zoom factor
	 */
	public int getMaxZoomFactor() {
		if (vSource != null && vSource instanceof NanostreamCameraVideoSource) {
			return ((NanostreamCameraVideoSource) vSource).getMaxZoomFactor();
		}
		return 0;
	}

	/**
	 * Get the current zoom factor or 0 if there is no camera video source.
	 */
	public int getZoom() {
		if (vSource != null && vSource instanceof NanostreamCameraVideoSource) {
			return ((NanostreamCameraVideoSource) vSource).getZoom();
		}
		return 0;
	}

	/**
	 * Set a custom zoom factor when the camera zoom supports it. The camera may calculate an optimal zoom factor and return this
	 * instead of 'zoom'.
	 * 
	 * Returns 0 if there is no camera video source.
	 * 
	 * @param zoom
	 *            factor between 0 and maxZoomFactor(). Maximum value can be
	 *            varying.
	 * 
	 * @see #hasZoom()
	 * @see #getMaxZoomFactor()
	 * @see #getZoomRatios()
	 */
	public int setZoom(int zoom) {
		if (vSource != null && vSource instanceof NanostreamCameraVideoSource) {
			return ((NanostreamCameraVideoSource) vSource).setZoom(zoom);
		}
		return 0;
	}

	/**
	 * Focus support of the SDK due to the camera API caused by hardware support. 
	 * Needs to be enabled in {@linkplain nanoStream} class for ENABLE_FOCUS_LOCK.
	 * 
	 * @return true when native focus is available
	 */
	public boolean isFocusSupported() {
		if (ENABLE_FOCUS_LOCK == true && vSource != null && vSource instanceof NanostreamCameraVideoSource) {
			// Needs ENABLE_FOCUS_LOCK and at least one focus area reported by the camera.
			if (((NanostreamCameraVideoSource) vSource).getMaxNumberOfFocusAreas() > 0)
				return true;
			else
				return false;
		}
		return false;
	}

	/**
	 * Sets focus area on the provided point, as specified by the android
	 * camera API.
	 * 
	 * @param focusWidth
	 *            size of focus area
	 * @param focusHeight
	 *            size of focus area
	 * @param areaMultiple
	 *            see method nanoCamera.setFocusArea
	 * @param x
	 *            position of focus area
	 * @param y
	 *            position of focus area
	 * @param previewWidth
	 *            width of the camera preview, for calculating and validating
	 *            focus area
	 * @param previewHeight
	 *            height of the camera preview, for calculating and validating
	 *            focus area
	 * @param weight
	 *            see method nanoCamera.setFocusArea
	 */
	public void setFocusArea(int focusWidth, int focusHeight,
			float areaMultiple, int x, int y, int previewWidth,
			int previewHeight, int weight) {
		if (vSource != null && vSource instanceof NanostreamCameraVideoSource) {
			((NanostreamCameraVideoSource) vSource).setFocusArea(focusWidth,
					focusHeight, areaMultiple, x, y, previewWidth,
					previewHeight, weight);
		}
	}

	/**
	 * Set the global camera rotation for every stream/preview
	 * Rotation 90 and 270 is only supported, if feature is enabled!
	 * 
	 * @param streamRotation stream Rotation value
	 * @see #setRotation(Rotation, Rotation)
	 */
	public boolean setCameraRotation(Rotation streamRotation) {
		return setRotation(streamRotation, Rotation.ROTATION_0);
	}
	/**
	 * Set the global camera rotation for every stream/preview.
	 * Rotation 90 and 270 is only supported, if feature is enabled!
	 * 
	 * @param streamRotation Stream rotation value
	 * @see #setRotation(Rotation, Rotation)
	 */
	public boolean setRotation(Rotation streamRotation) {
		return setRotation(streamRotation, Rotation.ROTATION_0);
	}
	/**
	 * Set the global camera rotation setting for stream and preview
	 * Rotation 90 and 270 is only supported, if feature is enabled!
	 * Not supported while the stream is running.
	 * 
	 * @param streamRotation Stream rotation value
	 * @param previewRotation Preview rotation value
	 * @return true if the rotation was applied to the video source or an encoder
	 */
	public boolean setRotation(Rotation streamRotation,
			Rotation previewRotation) {
		boolean result = false;
		// Returns false with nothing changed while running, for 90 or 270 when that feature is
		// off, and for any value outside the four rotations, including null.
		if (hasState(EncoderState.RUNNING)) {

		} else {

			if ((this.ENABLE_VIDEO_ROTATE_90_270 == false) && (streamRotation == Rotation.ROTATION_90 || streamRotation == Rotation.ROTATION_270)){

			} else {
				
				if ((Rotation.ROTATION_0 == streamRotation) 
					||   (Rotation.ROTATION_90 == streamRotation)
					||  (Rotation.ROTATION_180 == streamRotation)
					||(Rotation.ROTATION_270 == streamRotation)) 	 {

					// The requested values are stored before device remapping, so rotateCamera
					// later starts from what the caller asked for.
					this.mStreamRotation = streamRotation;
					this.mPreviewRotation = previewRotation;

					int previewOrientation = this.mPreviewRotation.getDegrees();

					// special case for the "shamu" device
					if (Build.DEVICE.equals("shamu")) {
						
						// On this device only local values change here; the encoders receive them
						// in the common steps below.
						if(this.mStreamRotation == Rotation.ROTATION_0){
							if(this.videoSource == VideoSourceType.INTERNAL_FRONT){
								streamRotation = Rotation.ROTATION_180;
								previewOrientation = previewOrientation + Rotation.ROTATION_180.getDegrees();
							}
							
						}else if(this.mStreamRotation == Rotation.ROTATION_180){
							if(this.videoSource == VideoSourceType.INTERNAL_FRONT){
								streamRotation = Rotation.ROTATION_0;
							}else{
								streamRotation = Rotation.ROTATION_180;
								previewOrientation = previewOrientation + Rotation.ROTATION_180.getDegrees();
							}
						} else if(this.mStreamRotation == Rotation.ROTATION_90){
											
							if(this.videoSource == VideoSourceType.INTERNAL_FRONT)
								previewOrientation = previewOrientation + Rotation.ROTATION_180.getDegrees();
								
						}else if(this.mStreamRotation == Rotation.ROTATION_270){
							
							if(this.videoSource == VideoSourceType.INTERNAL_FRONT)
								previewOrientation = previewOrientation + Rotation.ROTATION_180.getDegrees();
							
			
						}
					
					} else {
											
					// Elsewhere, 0 and 180 pass through unchanged, while the front camera swaps 90
					// and 270.
					if (this.mStreamRotation == Rotation.ROTATION_90) {
		
						if(this.videoSource == VideoSourceType.INTERNAL_FRONT)
							streamRotation = Rotation.ROTATION_270;
								
						if (vEncoder != null)
							vEncoder.setRotation(streamRotation);
								
						if (this.backupMp4 && vEncoderMp4 != null) {
		
							vEncoderMp4.setRotation(streamRotation);
								
							}
					} else if (this.mStreamRotation == Rotation.ROTATION_270) {
		
						if(this.videoSource == VideoSourceType.INTERNAL_FRONT)
							streamRotation = Rotation.ROTATION_90;
					
						if (vEncoder != null)
							vEncoder.setRotation(streamRotation);
			
						if (this.backupMp4 && vEncoderMp4 != null) {
	
								vEncoderMp4.setRotation(streamRotation);
							
							}
						}
					}

					// result becomes true if either the camera or an encoder took the rotation.
					// The preview angle is reduced modulo 360 first.
					if (vSource != null
							&& vSource instanceof NanostreamCameraVideoSource) {
						((NanostreamCameraVideoSource) vSource)
							.setCameraOrientation(previewOrientation % 360);
						result = true;
					}
										
					if (vEncoder != null) {
						vEncoder.setRotation(streamRotation);
						result = true;
					}
					
					if (this.backupMp4) {
						if (vEncoderMp4 != null) {
							vEncoderMp4.setRotation(streamRotation);
							result = true;
						}
					}
					
				}
			}
		}
		return result;
	}
	
	
	
	/**
	 * Set the global stream aspect ratio setting for stream.
	 * Must be set before stream initialization!
	 * Not supported while stream is in progess.
	 * 
	 * @param ratio Stream AspectRatio value
	 * @see "Aspect Ratio"
	 */
	public boolean setAspectRatio(AspectRatio ratio) {
		boolean result = false;
		if (hasState(EncoderState.RUNNING)) {

		} else {
			// Only RATIO_4_3 is applied, and only with video; anything else returns false without
			// change.
			if (ratio == AspectRatio.RATIO_4_3 && vEncoder != null) {
					vEncoder.setAspectRatio(ratio);
					result = true;
					if (this.backupMp4)
						vEncoderMp4.setAspectRatio(ratio);
			}

		}
		return result;
	}	
	
	
	/**
	 * Check if the internal camera can be switched on the fly.
	 */
	public boolean isOnTheFlyCameraSwitchingAllowed() {
		// Requires an internal camera type and a nanoCamera source.
		if ((videoSource.equals(VideoSourceType.INTERNAL_BACK) 
				|| videoSource.equals(VideoSourceType.INTERNAL_FRONT)) 
				&& vSource != null && vSource instanceof nanoCamera) {
			return ((nanoCamera) vSource).isOnTheFlyCameraSwitchingAllowed();
		}
		return false;
	}

	public class Capabilities {
		private Capabilities() {

		}

		/**
		 * List all video resolutions the device offers.
		 * 
		 * @return Resolution instances with available width and height
		 *         information.
		 */
		public Resolution[] listAvailableVideoResolutions() {
			// Reads the static source, so results follow whatever source the current instance
			// holds; they are empty when there is none.
			if (nanoStream.vSource != null)
				return nanoStream.vSource.getSupportedResolutions();
			else
				return new Resolution[0];
		}

		/**
		 * List all framerate values the device offers.
		 * 
		 * @return framerates as Integer in fps
		 */
		public List<Integer> listAvailableVideoFramerates() {
			if (nanoStream.vSource != null)
				return nanoStream.vSource.getSupportedFramerates();
			else
				return new ArrayList<Integer>();
		}
	}

}
