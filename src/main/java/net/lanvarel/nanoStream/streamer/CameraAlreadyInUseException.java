package net.lanvarel.nanoStream.streamer;

/**
 * Thrown when a camera cannot be opened, usually because another application holds it.
 */
public class CameraAlreadyInUseException extends RuntimeException {

	public CameraAlreadyInUseException(String message, Throwable cause) {
		super(message, cause);
	}
}
