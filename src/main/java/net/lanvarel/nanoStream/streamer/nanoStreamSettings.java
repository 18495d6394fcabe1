/*
 * Holds the sixteen constructor arguments in private fields and hands each back through a getter,
 * with no setters, no checks and no defaults, so a null or an inconsistent combination reaches the
 * streamer exactly as it was passed.
 */
package net.lanvarel.nanoStream.streamer;

import android.view.SurfaceHolder;

/**
 * All parameters of the nanoStream(nanoStreamSettings) constructor in one object.
 */
public class nanoStreamSettings {
	/**
	 * Whether video is used is kept apart from videoSettings, and nothing here ties the two
	 * together; the same holds for haveAudio and audioSettings.
	 */
	private boolean haveVideo;
	private VideoSettings videoSettings;
	private boolean haveAudio;
	private AudioSettings audioSettings;
	private SurfaceHolder previewHolder;
	/**
	 * Stored as given and read back only through getLisense.
	 */
	private String license;
	private String streamUrl;
	private String streamName;
	/**
	 * The user name and password are kept as plain strings and returned unchanged by their
	 * getters.
	 */
	private String authUser;
	private String authPassword;
	private NanostreamEventListener eventListener;
	private AdaptiveBitrateControlSettings abcSettings;
	private Logging.LogSettings logSettings;
	/**
	 * The RTMP and MP4 flags are independent, so both, either or neither may be on, and mp4Path is
	 * kept even when recordMp4 is false.
	 */
	private boolean sendRtmp;
	private boolean recordMp4;
	private String mp4Path;

	/**
	 * The arguments are positional and five Strings follow one another (license, streamUrl,
	 * streamName, authUser, authPassword), so a swapped pair still compiles and is stored without
	 * complaint.
	 */
	public nanoStreamSettings(boolean haveVideo, VideoSettings videoSettings, boolean haveAudio,
			AudioSettings audioSettings, SurfaceHolder previewHolder, String license,
			String streamUrl, String streamName, String authUser, String authPassword,
			NanostreamEventListener eventListener, AdaptiveBitrateControlSettings abcSettings,
			Logging.LogSettings logSettings, boolean sendRtmp, boolean recordMp4, String mp4Path) {
		this.haveVideo = haveVideo;
		this.videoSettings = videoSettings;
		this.haveAudio = haveAudio;
		this.audioSettings = audioSettings;
		this.previewHolder = previewHolder;
		this.license = license;
		this.streamUrl = streamUrl;
		this.streamName = streamName;
		this.authUser = authUser;
		this.authPassword = authPassword;
		this.eventListener = eventListener;
		this.abcSettings = abcSettings;
		this.logSettings = logSettings;
		this.sendRtmp = sendRtmp;
		this.recordMp4 = recordMp4;
		this.mp4Path = mp4Path;
	}

	public boolean isHaveVideo() {
		return haveVideo;
	}

	public VideoSettings getVideoSettings() {
		return videoSettings;
	}

	public boolean isHaveAudio() {
		return haveAudio;
	}

	public AudioSettings getAudioSettings() {
		return audioSettings;
	}

	public SurfaceHolder getPreviewHolder() {
		return previewHolder;
	}

	public String getLisense() {
		return license;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	public String getStreamName() {
		return streamName;
	}

	public String getAuthUser() {
		return authUser;
	}

	public String getAuthPassword() {
		return authPassword;
	}

	public NanostreamEventListener getEventListener() {
		return eventListener;
	}

	public AdaptiveBitrateControlSettings getAbcSettings() {
		return abcSettings;
	}

	public Logging.LogSettings getLogSettings() {
		return logSettings;
	}

	public boolean isSendRtmp() {
		return sendRtmp;
	}

	public boolean isRecordMp4() {
		return recordMp4;
	}

	public String getMp4Path() {
		return mp4Path;
	}
}
