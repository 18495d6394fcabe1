package net.lanvarel.nanoStream.streamer;

import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's internal camera (android.hardware.Camera) as video source. It shows the preview in
 * the given holder and hands every NV21 preview frame to the registered callbacks; the frames
 * carry no timestamp, so the encoders stamp them on arrival.
 */
class nanoCamera extends NanostreamCameraVideoSource implements Camera.PreviewCallback {
    private static final String TAG = "nanoCamera";
    private static final int CALLBACK_BUFFERS = 3;

    private Camera camera;
    private int cameraId;
    private int width;
    private int height;
    private int fps;
    private SurfaceHolder previewHolder;
    private boolean autofocus;
    private boolean previewing = false;
    private int displayOrientation = 0;
    /** Preview sizes ("WxH") of the other camera; null when there is no other camera. */
    private Set<String> otherCameraSizes = null;
    private final List<VideoFrameCallback> callbacks = new CopyOnWriteArrayList<VideoFrameCallback>();

    /**
     * Opens the back or front camera with the supported preview size nearest to width x height.
     *
     * @throws CameraAlreadyInUseException if the camera cannot be opened
     */
    nanoCamera(nanoStream.VideoSourceType type, int width, int height, int fps,
            SurfaceHolder preview, boolean autofocus, boolean torch) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.previewHolder = preview;
        this.autofocus = autofocus;

        // VideoSourceType INTERNAL_BACK/INTERNAL_FRONT (0/1) equal CameraInfo.CAMERA_FACING_BACK/FRONT.
        int id = 0;
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            if (facing(i) == type.getVideoSource())
                id = i;
        }
        // The other camera is probed before this one is opened: many devices open only one camera at a time.
        int other = otherCamera(id);
        if (other >= 0) {
            try {
                otherCameraSizes = supportedSizes(openCamera(other), true);
            } catch (CameraAlreadyInUseException e) {
                otherCameraSizes = new HashSet<String>();
            }
        }
        open(id, torch);
    }

    private static int facing(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        return info.facing;
    }

    /**
     * @return the first camera facing the other way than camera id, or -1 if there is none
     */
    private static int otherCamera(int id) {
        int count = Camera.getNumberOfCameras();
        if (id >= count)
            return -1;
        for (int i = 0; i < count; i++) {
            if (facing(i) != facing(id))
                return i;
        }
        return -1;
    }

    private static Camera openCamera(int id) {
        try {
            return Camera.open(id);
        } catch (RuntimeException e) {
            throw new CameraAlreadyInUseException("Camera " + id + " could not be opened", e);
        }
    }

    private static Set<String> supportedSizes(Camera c, boolean release) {
        Set<String> sizes = new HashSet<String>();
        for (Camera.Size s : c.getParameters().getSupportedPreviewSizes())
            sizes.add(s.width + "x" + s.height);
        if (release)
            c.release();
        return sizes;
    }

    private void open(int id, boolean torch) {
        camera = openCamera(id);
        cameraId = id;
        Camera.Parameters p = camera.getParameters();

        Camera.Size nearest = null;
        for (Camera.Size s : p.getSupportedPreviewSizes()) {
            if (nearest == null || Math.abs(s.width - width) + Math.abs(s.height - height)
                    < Math.abs(nearest.width - width) + Math.abs(nearest.height - height))
                nearest = s;
        }
        width = nearest.width;
        height = nearest.height;
        p.setPreviewSize(width, height);
        p.setPreviewFormat(ImageFormat.NV21);

        // The narrowest supported frame rate range that holds the wanted rate.
        int[] range = null;
        for (int[] r : p.getSupportedPreviewFpsRange()) {
            if (r[0] <= fps * 1000 && fps * 1000 <= r[1]
                    && (range == null || r[1] - r[0] < range[1] - range[0]))
                range = r;
        }
        if (range != null)
            p.setPreviewFpsRange(range[0], range[1]);

        List<String> focusModes = p.getSupportedFocusModes();
        if (autofocus && focusModes != null
                && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        if (torch && supportsTorch(p))
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(p);

        camera.setDisplayOrientation(displayOrientation);
        try {
            camera.setPreviewDisplay(previewHolder);
        } catch (IOException e) {
            Logging.log(Logging.LogLevel.ERROR, TAG, "Preview display failed", e);
        }
        int frameSize = width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
        for (int i = 0; i < CALLBACK_BUFFERS; i++)
            camera.addCallbackBuffer(new byte[frameSize]);
        camera.setPreviewCallbackWithBuffer(this);
    }

    private void close() {
        stopVideoSource();
        camera.setPreviewCallbackWithBuffer(null);
        camera.release();
        camera = null;
    }

    private static boolean supportsTorch(Camera.Parameters p) {
        List<String> modes = p.getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        for (VideoFrameCallback callback : callbacks)
            callback.onVideoFrame(ByteBuffer.wrap(data), data.length, NO_TIME);
        cam.addCallbackBuffer(data);
    }

    @Override
    public void addVideoFrameCallback(VideoFrameCallback videoFrameCallback) {
        if (videoFrameCallback != null && !callbacks.contains(videoFrameCallback))
            callbacks.add(videoFrameCallback);
    }

    @Override
    public void removeVideoFrameCallback(VideoFrameCallback videoFrameCallback) {
        callbacks.remove(videoFrameCallback);
    }

    @Override
    public VideoFormat getVideoFormat() {
        return new VideoFormat(VideoEncoding.VIDEO_ENCODING_RAW_NV21, width, height, fps);
    }

    @Override
    public void startVideoSource() {
        if (!previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    @Override
    public void stopVideoSource() {
        if (previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    @Override
    public Resolution[] getSupportedResolutions() {
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        Resolution[] resolutions = new Resolution[sizes.size()];
        for (int i = 0; i < resolutions.length; i++)
            resolutions[i] = new Resolution(sizes.get(i).width, sizes.get(i).height);
        return resolutions;
    }

    @Override
    public List<Integer> getSupportedFramerates() {
        return camera.getParameters().getSupportedPreviewFrameRates();
    }

    @Override
    public void release() {
        if (camera != null)
            close();
    }

    @Override
    public void enableTorch(boolean enable) {
        Camera.Parameters p = camera.getParameters();
        // A camera without torch (front cameras) is left alone either way.
        if (enable ? !supportsTorch(p) : !isTorchEnabled())
            return;
        p.setFlashMode(enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(p);
    }

    @Override
    public boolean isTorchEnabled() {
        return Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    @Override
    public boolean isZoomSupported() {
        return camera.getParameters().isZoomSupported();
    }

    @Override
    public List<Integer> getZoomRatios() {
        return camera.getParameters().getZoomRatios();
    }

    @Override
    public int getMaxZoomFactor() {
        return camera.getParameters().getMaxZoom();
    }

    @Override
    public int getZoom() {
        return camera.getParameters().getZoom();
    }

    @Override
    public int setZoom(int zoom) {
        Camera.Parameters p = camera.getParameters();
        if (!p.isZoomSupported())
            return p.getZoom();
        int applied = Math.max(0, Math.min(zoom, p.getMaxZoom()));
        p.setZoom(applied);
        camera.setParameters(p);
        return applied;
    }

    @Override
    public int getMaxNumberOfFocusAreas() {
        return camera.getParameters().getMaxNumFocusAreas();
    }

    @Override
    public void setFocusArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y,
            int previewWidth, int previewHeight, int weight) {
        Camera.Parameters p = camera.getParameters();
        if (p.getMaxNumFocusAreas() > 0)
            p.setFocusAreas(Collections.singletonList(new Camera.Area(
                    area(focusWidth, focusHeight, 1f, x, y, previewWidth, previewHeight), weight)));
        if (p.getMaxNumMeteringAreas() > 0)
            p.setMeteringAreas(Collections.singletonList(new Camera.Area(
                    area(focusWidth, focusHeight, areaMultiple, x, y, previewWidth, previewHeight), weight)));
        boolean autoFocus = p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO);
        if (autoFocus)
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(p);
        if (autoFocus) {
            camera.cancelAutoFocus();
            camera.autoFocus(null);
        }
    }

    /**
     * The rectangle of size w x h (times multiple) around (x, y) of the preview, in the camera's
     * area coordinates, which run from -1000 to 1000 across the preview.
     */
    private static Rect area(int w, int h, float multiple, int x, int y, int previewWidth,
            int previewHeight) {
        int halfWidth = (int) (w * multiple * 1000 / previewWidth);
        int halfHeight = (int) (h * multiple * 1000 / previewHeight);
        int centerX = x * 2000 / previewWidth - 1000;
        int centerY = y * 2000 / previewHeight - 1000;
        return new Rect(Math.max(-1000, centerX - halfWidth), Math.max(-1000, centerY - halfHeight),
                Math.min(1000, centerX + halfWidth), Math.min(1000, centerY + halfHeight));
    }

    @Override
    public void setCameraOrientation(int degrees) {
        displayOrientation = degrees;
        camera.setDisplayOrientation(degrees);
    }

    /**
     * True unless the other camera lacks the current preview size (an encoder that is running
     * keeps its size across the switch). Without another camera the switch itself reports that.
     */
    boolean isOnTheFlyCameraSwitchingAllowed() {
        return otherCameraSizes == null || otherCameraSizes.contains(width + "x" + height);
    }

    /**
     * Switches to the camera facing the other way, keeping preview size, holder, orientation and
     * the registered callbacks; a running preview goes on with the new camera.
     *
     * @throws NanostreamException code 7 if there is no other camera
     */
    void rotateCamera() throws NanostreamException {
        int other = otherCamera(cameraId);
        if (other < 0)
            throw new NanostreamException(nanoResults.N_CAMERA_NOSECOND,
                    nanoResults.GetDescription(nanoResults.N_CAMERA_NOSECOND));
        boolean wasPreviewing = previewing;
        Set<String> sizes = supportedSizes(camera, false);
        close();
        otherCameraSizes = sizes;
        open(other, false);
        if (wasPreviewing)
            startVideoSource();
    }

    /**
     * Stores for every camera i the preview sizes ("WxH") under resolutionKey + i and the preview
     * frame rates under framerateKey + i, both as string sets.
     *
     * @throws CameraAlreadyInUseException if a camera cannot be opened
     */
    static void loadCameraCapabilities(SharedPreferences storage, String framerateKey,
            String resolutionKey) throws CameraAlreadyInUseException {
        SharedPreferences.Editor editor = storage.edit();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera c = openCamera(i);
            Set<String> framerates = new HashSet<String>();
            for (Integer rate : c.getParameters().getSupportedPreviewFrameRates())
                framerates.add(rate.toString());
            editor.putStringSet(framerateKey + i, framerates);
            editor.putStringSet(resolutionKey + i, supportedSizes(c, true));
        }
        editor.apply();
    }
}
