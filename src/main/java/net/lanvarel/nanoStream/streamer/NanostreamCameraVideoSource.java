package net.lanvarel.nanoStream.streamer;

import java.util.List;

/**
 * A video source that is a camera: besides the frames it offers torch, zoom, focus areas and the
 * orientation of its preview.
 */
public abstract class NanostreamCameraVideoSource extends NanostreamVideoSource {

    public abstract void enableTorch(boolean enable);

    public abstract boolean isTorchEnabled();

    public abstract boolean isZoomSupported();

    /**
     * Zoom ratios in 1/100 (100 = 1x), one for each zoom step 0..getMaxZoomFactor().
     */
    public abstract List<Integer> getZoomRatios();

    public abstract int getMaxZoomFactor();

    public abstract int getZoom();

    /**
     * Sets the zoom step, limited to 0..getMaxZoomFactor().
     *
     * @return the zoom step applied
     */
    public abstract int setZoom(int zoom);

    public abstract int getMaxNumberOfFocusAreas();

    /**
     * Focuses on the point (x, y) of a preview of previewWidth x previewHeight: the focus area
     * is focusWidth x focusHeight around it, the metering area that size times areaMultiple.
     */
    public abstract void setFocusArea(int focusWidth, int focusHeight, float areaMultiple, int x,
            int y, int previewWidth, int previewHeight, int weight);

    /**
     * Orientation of the preview in degrees (0, 90, 180 or 270).
     */
    public abstract void setCameraOrientation(int degrees);
}
