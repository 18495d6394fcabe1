package net.lanvarel.nanoStream.streamer;

/**
 * Receives the events of the SDK (notifications and stream statistics).
 */
public interface NanostreamEventListener {
	void onNanostreamEvent(NanostreamEvent event);
}
