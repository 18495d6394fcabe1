/*
 * Robolectric tests of nanoCamera and of nanoStream.loadCameraCapabilities against ShadowCamera.
 * addCamera registers a camera of a given facing and returns its Parameters, giving the back
 * camera torch and zoom. cameraOf reads a source's camera field, so each test can check the
 * preview, frame-rate range, orientation and release on the camera shadow. The cases cover stored
 * capabilities, preview with torch and zoom limits, a front-to-back switch that keeps frames
 * reaching a callback, and the refusal to switch without a matching second camera.
 */
package net.lanvarel.nanoStream.streamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class nanoCameraTest {

	/** Adds a camera; the back one has torch and four zoom steps. Robolectric's cameras offer 320x240 and 640x480. */
	private static Camera.Parameters addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
		// The camera is opened only to read its parameters. Callers edit the returned object
		// afterwards and expect later opens of that id to see the edits.
		Camera camera = Camera.open(id);
		Camera.Parameters p = camera.getParameters();
		camera.release();
		if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
			p.set("flash-mode-values", "off,torch");
			p.set("zoom-supported", "true");
			// With max-zoom 3 and four ratios, valid zoom indices run from 0 to 3.
			p.set("max-zoom", "3");
			p.set("zoom-ratios", "100,150,200,300");
		} else {
			// The front camera offers no flash modes, so its torch can never be on.
			p.remove("flash-mode-values");
		}
		return p;
	}

	private static Camera cameraOf(nanoCamera source) {
		return ReflectionHelpers.getField(source, "camera");
	}

	@Test
	public void capabilitiesOfEveryCameraAreStored() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT).set("preview-size-values", "320x240");
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences("nanoStream.hardware.capabilities", Context.MODE_PRIVATE);

		// Each camera's sets are stored under the given prefix plus its id, e.g. resolutionsCam0
		// and frameratesCam1.
		nanoStream.loadCameraCapabilities(prefs, "frameratesCam", "resolutionsCam");

		assertEquals(new HashSet<String>(Arrays.asList("320x240", "640x480")), prefs.getStringSet("resolutionsCam0", null));
		// addCamera sets no frame rates, so these come from the camera's default parameters.
		assertEquals(new HashSet<String>(Arrays.asList("10", "15", "30")), prefs.getStringSet("frameratesCam0", null));
		assertEquals(new HashSet<String>(Arrays.asList("320x240")), prefs.getStringSet("resolutionsCam1", null));
	}

	@Test
	public void previewTorchAndZoom() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		// A 600x400 request matches no offered size, and the source is expected to settle on
		// 640x480.
		nanoCamera source = new nanoCamera(nanoStream.VideoSourceType.INTERNAL_BACK, 600, 400, 15, null, true, true);
		source.startVideoSource();
		// Starting a second time must leave the single previewing camera checked below.
		source.startVideoSource();

		assertTrue(shadowOf(cameraOf(source)).isPreviewing());
		assertEquals("640x480", source.getVideoFormat().getWidth() + "x" + source.getVideoFormat().getHeight());
		// The preview range is in thousandths of a frame per second: 15 fps gives 15000 to 15000.
		assertArrayEquals(new int[] { 15000, 15000 }, previewFpsRange(cameraOf(source)));
		assertTrue(source.isTorchEnabled());
		source.enableTorch(false);
		assertFalse(source.isTorchEnabled());

		// Zoom is clamped to the camera's range: 4 becomes max-zoom 3, and -1 becomes 0.
		assertEquals(3, source.setZoom(4));
		assertEquals(3, source.getZoom());
		assertEquals(0, source.setZoom(-1));
		assertEquals(Arrays.asList(100, 150, 200, 300), source.getZoomRatios());

		// Kept before release so the released camera's shadow can still be checked.
		Camera camera = cameraOf(source);
		source.release();
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(shadowOf(camera).isPreviewing());
	}

	private static int[] previewFpsRange(Camera camera) {
		int[] range = new int[2];
		camera.getParameters().getPreviewFpsRange(range);
		return range;
	}

	@Test
	public void switchingKeepsTheFramesFlowing() throws Exception {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		nanoCamera source = new nanoCamera(nanoStream.VideoSourceType.INTERNAL_FRONT, 640, 480, 15, null, false, false);
		final List<Integer> frames = new ArrayList<Integer>();
		source.addVideoFrameCallback(new NanostreamVideoSource.VideoFrameCallback() {
			public void onVideoFrame(ByteBuffer buffer, int length, long timestampUs) {
				frames.add(length);
			}
		});
		source.startVideoSource();
		// Set on the front camera; the back camera opened by the switch must show the same 180.
		source.setCameraOrientation(180);
		Camera front = cameraOf(source);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(source.isOnTheFlyCameraSwitchingAllowed());
		// The front camera has no torch or zoom, so torch stays off and setZoom returns 0.
		source.enableTorch(true);
		assertFalse(source.isTorchEnabled());
		assertEquals(0, source.setZoom(2));

		source.rotateCamera();

		Camera back = cameraOf(source);
		assertTrue(shadowOf(front).isReleased());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(back).isPreviewing());
		assertEquals(180, shadowOf(back).getDisplayOrientation());
		// A 640x480 frame at 1.5 bytes per pixel (YUV 4:2:0) is 460800 bytes.
		shadowOf(back).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		// The callback added before the switch receives the new camera's frame with its full
		// length.
		assertEquals(Arrays.asList(640 * 480 * 3 / 2), frames);
		source.release();
	}

	@Test
	public void switchingNeedsASecondCameraWithTheSameSize() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		nanoCamera single = new nanoCamera(nanoStream.VideoSourceType.INTERNAL_BACK, 640, 480, 15, null, false, false);
		try {
			// With only one camera, rotateCamera throws a NanostreamException whose code is
			// N_CAMERA_NOSECOND.
			single.rotateCamera();
			fail("switched without a second camera");
		} catch (NanostreamException e) {
			assertEquals(nanoResults.N_CAMERA_NOSECOND, e.getCode());
		}
		single.release();

		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT).set("preview-size-values", "320x240");
		nanoCamera back = new nanoCamera(nanoStream.VideoSourceType.INTERNAL_BACK, 640, 480, 15, null, false, false);
		// The second camera offers only 320x240, which does not match 640x480, so switching is not
		// allowed.
		assertFalse(back.isOnTheFlyCameraSwitchingAllowed());
		back.release();
	}
}
