package com.selsania.util;

/**
 * Number formatting for the stream settings (preference summaries and tracking values).
 */
public class Utility {

	/**
	 * Bit rate in bit/s as text with a unit prefix, for a summary that appends "bit/s":
	 * "300000" gives "300 K", "1500000" gives "1.5 M", "800" gives "800 ". Null gives "".
	 */
	public static String getBitString(String bitsPerSecond) {
		if (bitsPerSecond == null)
			return "";
		long bits = Long.parseLong(bitsPerSecond.trim());
		if (bits >= 1000000)
			return trim(bits / 1000000.0) + " M";
		if (bits >= 1000)
			return trim(bits / 1000.0) + " K";
		return bits + " ";
	}

	/**
	 * Audio bit rate in bit/s as Kbit (1024 bit): "65536" gives "64". Null gives "".
	 */
	public static String getAudioBitString(String bitsPerSecond) {
		if (bitsPerSecond == null)
			return "";
		return trim(Long.parseLong(bitsPerSecond.trim()) / 1024.0);
	}

	/**
	 * A value divided by 1000: "44100" gives "44.1", "48000" gives "48". Null gives "".
	 */
	public static String toKilo(String value) {
		if (value == null)
			return "";
		return trim(Double.parseDouble(value.trim()) / 1000.0);
	}

	/**
	 * Video bit rate in kbit/s (1000 bit): 500000 gives 500.
	 */
	public static int getKBit(int bitRate) {
		return bitRate / 1000;
	}

	/**
	 * Audio bit rate in Kbit/s (1024 bit): 65536 gives 64.
	 */
	public static int getAudioBitrate(int bitRate) {
		return bitRate / 1024;
	}

	/** Up to two decimals, without trailing zeros. */
	private static String trim(double value) {
		String s = String.format(java.util.Locale.US, "%.2f", value);
		s = s.replaceAll("0+$", "");
		if (s.endsWith("."))
			s = s.substring(0, s.length() - 1);
		return s;
	}
}
