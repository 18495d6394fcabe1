package net.lanvarel.nanoStream.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenceTest {

	@Test
	public void everyLicenceIsRefusedAndNothingIsLeftBehind() {
		nanoStreamSettings settings = new nanoStreamSettings(true, new VideoSettings(), true,
				new AudioSettings(2, 65536, 44100), null, "any licence", "rtmp://127.0.0.1/live",
				"stream", null, null, null,
				new AdaptiveBitrateControlSettings(
						AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP),
				new Logging.LogSettings(), true, true, "/tmp/backup.mp4");
		// A second attempt would fail the single-instance check if an encoder, stream or camera
		// had been kept.
		for (int attempt = 0; attempt < 2; attempt++) {
			try {
				new nanoStream(settings);
				fail("licence accepted");
			} catch (NanostreamException e) {
				assertEquals(nanoResults.N_LICENSE_INVALID, e.getCode());
				assertEquals("License check failed - License invalid", e.getMessage());
			}
		}
		assertNull(nanoStream.rtmpStream);
	}
}
