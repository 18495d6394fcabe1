package net.lanvarel.nanoStream.streamer;

/**
 * Error of the SDK. The code is one of the nanoResults codes, the message its description.
 */
public class NanostreamException extends Exception {

	private final int code;

	public NanostreamException(int code, String description) {
		super(description);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
