package net.lanvarel.nanoStream.streamer;

/**
 * Settings of the adaptive bitrate control (ABC).
 */
public class AdaptiveBitrateControlSettings {

	public enum AdaptiveBitrateControlMode {
		DISABLED, QUALITY_DEGRADE, FRAME_DROP, QUALITY_DEGRADE_AND_FRAME_DROP
	}

	private AdaptiveBitrateControlMode mode;

	/**
	 * Upper limit of the video bitrate in bit/s; 0 means the configured video bitrate.
	 */
	int maximumBitrate = 0;

	public AdaptiveBitrateControlSettings(AdaptiveBitrateControlMode mode) {
		this.mode = mode;
	}

	public AdaptiveBitrateControlMode GetMode() {
		return mode;
	}

	public void SetMaximumBitrate(int maximumBitrate) {
		this.maximumBitrate = maximumBitrate;
	}

	/**
	 * The audio encoder is never adapted.
	 */
	public boolean isAudioABCEnabled() {
		return false;
	}
}
