package net.lanvarel.nanoStream.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import net.lanvarel.nanoStream.streamer.AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdaptiveBitrateControlTest {

	/** A bandwidth event of the native sender: buffer fill in percent, measured output bit/s. */
	private static NanostreamEvent bandwidth(int fillPercent, long outputBitrate) {
		return new NanostreamEvent(1, 0, 10000, fillPercent * 100, outputBitrate, 0);
	}

	@Test
	public void qualityDegradeFollowsTheSendBuffer() {
		AdaptiveBitrateControlSettings settings = new AdaptiveBitrateControlSettings(AdaptiveBitrateControlMode.QUALITY_DEGRADE);
		AdaptiveBitrateControl abc = new AdaptiveBitrateControl(settings, 1000000, 65536, 30);

		assertEquals(0, abc.GetRecommendedBitrate(bandwidth(1, 900000)));    // full rate already
		assertEquals(0, abc.GetRecommendedBitrate(bandwidth(7, 900000)));    // fair: no change
		assertEquals(540000, abc.GetRecommendedBitrate(bandwidth(20, 600000))); // to 90 % of the link
		assertFalse(abc.GetFlushBuffer());
		assertEquals(405000, abc.GetRecommendedBitrate(bandwidth(60, 0)));   // a quarter down
		assertTrue(abc.GetFlushBuffer());
		assertEquals(303750, abc.GetRecommendedBitrate(bandwidth(20, 0)));
		assertEquals(250000, abc.GetRecommendedBitrate(bandwidth(20, 0)));   // floor: 1/4
		assertEquals(-250000, abc.GetRecommendedBitrate(bandwidth(20, 0)));  // cannot go lower
		assertEquals(350000, abc.GetRecommendedBitrate(bandwidth(1, 0)));    // room: step up

		settings.SetMaximumBitrate(1200000);
		abc.Reset(settings);
		assertEquals(1100000, abc.GetRecommendedBitrate(bandwidth(1, 0)));
		assertEquals(1200000, abc.GetRecommendedBitrate(bandwidth(1, 0)));
		assertEquals(0, abc.GetRecommendedBitrate(bandwidth(1, 0)));

		assertEquals(0, new AdaptiveBitrateControl(new AdaptiveBitrateControlSettings(AdaptiveBitrateControlMode.DISABLED),
				1000000, 0, 30).GetRecommendedBitrate(bandwidth(60, 0)));
	}

	@Test
	public void frameRateAndAudioBitrateFollowTheRecommendation() {
		AdaptiveBitrateControl abc = new AdaptiveBitrateControl(new AdaptiveBitrateControlSettings(
				AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP), 1000000, 65536, 30);
		assertEquals(0, abc.GetRecommendedFramerate(0));
		assertEquals(15, abc.GetRecommendedFramerate(500000));
		assertEquals(30, abc.GetRecommendedFramerate(1200000));
		assertEquals(5, abc.GetRecommendedFramerate(-250000));

		assertEquals(32768, abc.GetRecommendedAudioBitrate(bandwidth(20, 0)));
		assertEquals(0, abc.GetRecommendedAudioBitrate(bandwidth(20, 0)));
		assertEquals(65536, abc.GetRecommendedAudioBitrate(bandwidth(1, 0)));
	}

	@Test
	public void combinedModeAppliesNoBitrateBelowTheFloor() throws Exception {
		final List<NanostreamEvent> events = new ArrayList<NanostreamEvent>();
		AdaptiveBitrateControlSettings settings = new AdaptiveBitrateControlSettings(
				AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP);
		// Without audio and video no stream (and no licence) is needed; the video parts are put in
		// by hand.
		nanoStream stream = new nanoStream(false, nanoStream.VideoSourceType.EXTERNAL, 640, 480,
				1000000, 30, 5, false, false, AspectRatio.RATIO_16_9, null, false, 2, 65536, 44100,
				"licence", "rtmp://127.0.0.1/live", "stream", null, null, new NanostreamEventListener() {
					public void onNanostreamEvent(NanostreamEvent event) {
						events.add(event);
					}
				}, settings);
		AdaptiveBitrateControl abc = new AdaptiveBitrateControl(settings, 1000000, 0, 30);
		VideoEncoder encoder = new VideoEncoder(640, 480, 1000000, 30, 5, AspectRatio.RATIO_16_9);
		ReflectionHelpers.setField(stream, "abcControl", abc);
		ReflectionHelpers.setStaticField(nanoStream.class, "vEncoder", encoder);
		try {
			while (abc.GetRecommendedBitrate(bandwidth(20, 0)) > 0) {
			}
			stream.onNanostreamEvent(bandwidth(20, 0));
			Thread.sleep(300);
			assertEquals(1000000, encoder.BIT_RATE);
			assertEquals(30, encoder.FRAME_RATE);

			stream.onNanostreamEvent(bandwidth(1, 0));
			for (int i = 0; i < 100 && encoder.BIT_RATE == 1000000; i++)
				Thread.sleep(10);
			assertEquals(350000, encoder.BIT_RATE);
			assertEquals(11, encoder.FRAME_RATE);
			// every bandwidth event reaches the app as statistics (type 2): fill in 1/100 %
			assertEquals(2, events.get(1).GetType());
			assertEquals(100, events.get(1).GetParam2());
		} finally {
			ReflectionHelpers.setStaticField(nanoStream.class, "vEncoder", null);
		}
	}
}
