package net.lanvarel.nanoStream.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.media.AudioRecord;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import net.stream.rtmp.jni.RTMPStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncodersTest {

	/** An encoder of the host: hands back what it is given, one packet per input. */
	private static final ShadowMediaCodec.CodecConfig COPYING_ENCODER =
			new ShadowMediaCodec.CodecConfig(1 << 17, 1 << 17, (in, out) -> out.put(in));

	private static RTMPStream preparedStream() {
		RTMPStream stream = new RTMPStream();
		stream.Prepare("rtmp://127.0.0.1/live", "stream", true, 320, 180, 15, 300000, true, 44100,
				65536, 2, null, null, true, true, "/tmp/backup.mp4", null);
		return stream;
	}

	/**
	 * A microphone: 16-bit mono at 44100 Hz, delivered in real time, after the given number of
	 * reads that find no data. (Robolectric's minimum buffer size, 22050 bytes, does not fit stereo
	 * frames.)
	 */
	private static void speakAfter(int emptyReads) {
		AtomicInteger reads = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size * 1000L / (44100 * 2));
				} catch (InterruptedException e) {
					return 0;
				}
				if (reads.incrementAndGet() <= emptyReads)
					return 0;
				Arrays.fill(data, offset, offset + size, (byte) 7);
				return size;
			}
		});
	}

	/** An audio encoder on the copying codec, started into the stream; the microphone as in speakAfter. */
	private static AudioEncoder startAudio(RTMPStream stream, int emptyReads) throws Exception {
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", COPYING_ENCODER);
		speakAfter(emptyReads);
		AudioEncoder encoder = new AudioEncoder(1, 65536, 44100);
		encoder.init(stream);
		encoder.start(System.currentTimeMillis());
		return encoder;
	}

	private static List<RTMPStream.Packet> awaitAudio(RTMPStream stream, int count) throws InterruptedException {
		for (int i = 0; i < 300 && stream.getAudioPackets().size() < count; i++)
			Thread.sleep(10);
		return stream.getAudioPackets();
	}

	private static void assertRising(List<RTMPStream.Packet> packets) {
		for (int i = 1; i < packets.size(); i++)
			assertTrue(packets.get(i).timestampMs > packets.get(i - 1).timestampMs);
	}

	@Test
	public void microphonePcmBecomesAudioPackets() throws Exception {
		RTMPStream stream = preparedStream();
		AudioEncoder encoder = startAudio(stream, 0);
		List<RTMPStream.Packet> packets = awaitAudio(stream, 4);
		encoder.stop();

		assertTrue(packets.size() >= 4);
		assertRising(packets);
		assertEquals(2048, packets.get(0).data.length);
		assertEquals(7, packets.get(0).data[0]);
		assertTrue(packets.get(0).toRtmp && packets.get(0).toMp4);
	}

	@Test
	public void microphoneSpeakingAfterEmptyReadsStillBecomesAudioPackets() throws Exception {
		RTMPStream stream = preparedStream();
		AudioEncoder encoder = startAudio(stream, 12); // more empty reads than the codec has input buffers
		for (int i = 0; i < 300 && stream.getAudioPackets().stream().noneMatch(p -> p.data.length > 0); i++)
			Thread.sleep(10);
		assertTrue(stream.getAudioPackets().stream().anyMatch(p -> p.data.length == 2048));
		encoder.stop();
	}

	@Test
	public void newAudioBitrateWhileRunningKeepsTheMicrophoneEncoding() throws Exception {
		RTMPStream stream = preparedStream();
		AudioEncoder encoder = startAudio(stream, 0);
		int before = awaitAudio(stream, 2).size();
		AudioRecord first = encoder.recorder;
		encoder.applySettings(32768);

		assertTrue(encoder.is(nanoStream.EncoderState.RUNNING));
		assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());
		List<RTMPStream.Packet> packets = awaitAudio(stream, before + 4);
		assertEquals(AudioRecord.RECORDSTATE_RECORDING, encoder.recorder.getRecordingState());
		encoder.stop();
		assertTrue(packets.size() >= before + 4);
		assertRising(packets);
	}

	@Test
	public void cameraFramesBecomeVideoPacketsForStreamAndBackup() throws Exception {
		ShadowMediaCodec.addEncoder("video/avc", COPYING_ENCODER);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		nanoCamera camera = new nanoCamera(nanoStream.VideoSourceType.INTERNAL_BACK, 320, 240, 15, null, true, false);
		RTMPStream stream = preparedStream();
		VideoEncoder live = new VideoEncoder(320, 240, 300000, 15, 5, AspectRatio.RATIO_16_9);
		live.enableRtmp(true);
		VideoEncoder backup = new VideoEncoder(320, 240, 172800, 15, 5, AspectRatio.RATIO_16_9);
		backup.enableMp4(true);
		backup.setRotation(Rotation.ROTATION_180);
		long startedAt = System.currentTimeMillis();
		for (VideoEncoder encoder : new VideoEncoder[] { live, backup }) {
			encoder.init(stream);
			encoder.setup(camera.getVideoFormat());
			encoder.start(startedAt);
			camera.addVideoFrameCallback(encoder);
		}
		assertEquals("320x180", live.calculateOutputResolution(320, 240).toString());
		camera.startVideoSource();

		// NV21: the luma of each row is its number, the chroma pairs are V=200, U=100.
		byte[] frame = new byte[320 * 240 * 3 / 2];
		for (int row = 0; row < 240; row++)
			Arrays.fill(frame, row * 320, (row + 1) * 320, (byte) row);
		for (int i = 320 * 240; i < frame.length; i += 2) {
			frame[i] = (byte) 200;
			frame[i + 1] = (byte) 100;
		}
		Camera device = ReflectionHelpers.getField(camera, "camera");
		for (int i = 0; i < 3; i++) {
			Thread.sleep(20);
			shadowOf(device).invokePreviewCallback(frame);
		}
		live.stop();
		backup.stop();
		shadowOf(device).invokePreviewCallback(frame);
		camera.release();

		List<RTMPStream.Packet> packets = stream.getVideoPackets();
		assertEquals(6, packets.size());
		for (int i = 0; i < 6; i++) {
			RTMPStream.Packet packet = packets.get(i);
			assertEquals(i % 2 == 0, packet.toRtmp);
			assertEquals(i % 2 == 1, packet.toMp4);
			// 16:9 cut from the middle: rows 30 to 209; the backup turned by 180 degrees
			assertEquals(320 * 180 * 3 / 2, packet.data.length);
			assertEquals(i % 2 == 0 ? 30 : 209, packet.data[0] & 0xff);
			assertEquals(100, packet.data[320 * 180] & 0xff);
			assertEquals(200, packet.data[320 * 180 + 1] & 0xff);
		}
		assertRising(Arrays.asList(packets.get(0), packets.get(2), packets.get(4)));
	}

	@Test
	public void encoderProbeRecordsTheInputLayoutsTheEncoderTakes() {
		ShadowMediaCodec.addEncoder("video/avc", COPYING_ENCODER);
		DeviceProperties properties = nanoStream.getDeviceProperties();
		assertEquals(DeviceProperties.FLAG_SEMI_PLANAR | DeviceProperties.FLAG_PLANAR, properties.getFlags());
		assertEquals(1, properties.getVersion());

		// an encoder that never gives a frame back
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 17, 1 << 17, (in, out) -> { }));
		try {
			nanoStream.getDeviceProperties();
			fail("probe valid without encoded frames");
		} catch (RuntimeException expected) {
		}
	}
}
