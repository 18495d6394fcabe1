package net.lanvarel.nanoStream.streamer;

/**
 * Adaptive bitrate control. Reads the bandwidth events of the native sender (type 1: Param1 send
 * buffer size, Param2 bytes waiting in it, Param3 measured output bitrate in bit/s) and recommends
 * video bitrate, frame rate and audio bitrate. A full buffer lowers the bitrate towards what the
 * link carries, an empty one raises it step by step up to the maximum.
 */
class AdaptiveBitrateControl {

	/** Buffer fill below which the link has room to spare. */
	private static final double FILL_LOW = 0.05;
	/** Buffer fill above which the link is congested. */
	private static final double FILL_HIGH = 0.10;
	/** Buffer fill from which the queued data is dropped to win back latency. */
	private static final double FILL_FLUSH = 0.5;
	/** The video bitrate goes no lower than this share (1/4) of the configured one. */
	private static final int MIN_BITRATE_DIVISOR = 4;
	private static final int MIN_FRAMERATE = 5;
	private static final int MIN_AUDIO_BITRATE = 32 * 1024;

	private AdaptiveBitrateControlSettings settings;
	private int videoBitrate;
	private int audioBitrate;
	private int framerate;

	private int currentBitrate;
	private int currentAudioBitrate;
	private boolean flushBuffer;

	AdaptiveBitrateControl(AdaptiveBitrateControlSettings settings, int videoBitrate,
			int audioBitrate, int framerate) {
		Reset(settings, videoBitrate, audioBitrate, framerate);
	}

	/**
	 * Starts again from the configured bitrates.
	 */
	void Reset(AdaptiveBitrateControlSettings settings) {
		this.settings = settings;
		this.currentBitrate = videoBitrate;
		this.currentAudioBitrate = audioBitrate;
		this.flushBuffer = false;
	}

	void Reset(AdaptiveBitrateControlSettings settings, int videoBitrate, int audioBitrate,
			int desiredFramerate) {
		this.videoBitrate = videoBitrate;
		this.audioBitrate = audioBitrate;
		this.framerate = desiredFramerate;
		Reset(settings);
	}

	/**
	 * @return 0 for no change, the new video bitrate, or the negated current bitrate when the link
	 *         is congested but the bitrate is already at its minimum
	 */
	int GetRecommendedBitrate(NanostreamEvent event) {
		if (settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.DISABLED
				|| event.GetParam1() <= 0)
			return 0;
		double fill = (double) event.GetParam2() / event.GetParam1();
		int maximum = settings.maximumBitrate > 0 ? settings.maximumBitrate : videoBitrate;
		int minimum = videoBitrate / MIN_BITRATE_DIVISOR;

		flushBuffer = false;
		if (fill > FILL_HIGH) {
			if (currentBitrate <= minimum)
				return -currentBitrate;
			int target = currentBitrate * 3 / 4;
			if (event.GetParam3() > 0)
				target = (int) Math.min(target, event.GetParam3() * 9 / 10);
			flushBuffer = fill >= FILL_FLUSH;
			currentBitrate = Math.max(minimum, target);
			return currentBitrate;
		}
		if (fill < FILL_LOW && currentBitrate < maximum) {
			currentBitrate = Math.min(maximum, currentBitrate + videoBitrate / 10);
			return currentBitrate;
		}
		return 0;
	}

	/**
	 * The frame rate that goes with a recommended bitrate: the desired frame rate scaled by the
	 * bitrate's share of the configured one; at the minimum bitrate (negative recommendation) the
	 * lowest frame rate. 0 when there is no recommendation.
	 */
	int GetRecommendedFramerate(int recommendedBitrate) {
		if (recommendedBitrate == 0)
			return 0;
		int fps = MIN_FRAMERATE;
		if (recommendedBitrate > 0)
			fps = (int) Math.round((double) framerate * recommendedBitrate / videoBitrate);
		return Math.min(framerate, Math.max(MIN_FRAMERATE, fps));
	}

	/**
	 * @return 0 for no change, else the new audio bitrate: half the configured one (at least 32
	 *         kbit/s) while the link is congested, the configured one again once it has room
	 */
	int GetRecommendedAudioBitrate(NanostreamEvent event) {
		if (audioBitrate == 0 || event.GetParam1() <= 0)
			return 0;
		double fill = (double) event.GetParam2() / event.GetParam1();
		int target = currentAudioBitrate;
		if (fill > FILL_HIGH)
			target = Math.max(MIN_AUDIO_BITRATE, audioBitrate / 2);
		else if (fill < FILL_LOW)
			target = audioBitrate;
		if (target == currentAudioBitrate)
			return 0;
		currentAudioBitrate = target;
		return target;
	}

	/**
	 * True when the last lowered bitrate came with a buffer so full that the queued data should be
	 * dropped.
	 */
	boolean GetFlushBuffer() {
		return flushBuffer;
	}
}
