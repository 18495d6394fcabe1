package net.lanvarel.nanoStream.streamer;

/**
 * What the encoder probe (EncoderTest) found out about the device's H.264 encoder, kept as bit
 * flags so the result can be stored as an int and rebuilt from it.
 */
public class DeviceProperties {

	/** Version of the probe that produced the flags. */
	static final int VERSION = 1;

	/** The encoder takes YUV 4:2:0 semi-planar input (Y plane, then interleaved U and V). */
	static final int FLAG_SEMI_PLANAR = 1;
	/** The encoder takes YUV 4:2:0 planar input (Y, U and V planes). */
	static final int FLAG_PLANAR = 2;

	private final int flags;

	public DeviceProperties(int flags) {
		this.flags = flags;
	}

	public int getFlags() {
		return flags;
	}

	public int getVersion() {
		return VERSION;
	}

	@Override
	public String toString() {
		return "DeviceProperties v" + VERSION + ": semi-planar "
				+ ((flags & FLAG_SEMI_PLANAR) != 0) + ", planar "
				+ ((flags & FLAG_PLANAR) != 0);
	}
}
