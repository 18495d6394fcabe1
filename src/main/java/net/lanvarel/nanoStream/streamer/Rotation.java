package net.lanvarel.nanoStream.streamer;

/**
 * Clockwise rotation of the stream or the preview.
 */
public enum Rotation {
	ROTATION_0(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);

	private final int degrees;

	Rotation(int degrees) {
		this.degrees = degrees;
	}

	public int getDegrees() {
		return degrees;
	}
}
