/*
 * Stand-in for net.stream.rtmp.jni.RTMPStream, the Java face (JNI) of the streaming SDK's native
 * RTMP / mp4 library. That native library is not available here, so this class has no native code
 * and sends nothing. The stream licence is checked here: no licence can be accepted, so Create and
 * Init refuse every licence with nanoResults.N_LICENSE_INVALID. The other members keep what they
 * are handed (stream description, audio and video packets), so that tests can read back what the
 * encoders put into the stream.
 */
package net.stream.rtmp.jni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lanvarel.nanoStream.streamer.NanostreamEventListener;
import net.lanvarel.nanoStream.streamer.nanoResults;

public class RTMPStream {

	/** An audio or video packet as handed to PutAudio / PutVideo. */
	public static class Packet {
		public final byte[] data;
		public final long timestampMs;
		public final int flags;
		public final boolean toRtmp;
		public final boolean toMp4;

		Packet(byte[] data, int length, long timestampMs, int flags, int toRtmp, int toMp4) {
			this.data = Arrays.copyOf(data, length);
			this.timestampMs = timestampMs;
			this.flags = flags;
			this.toRtmp = toRtmp != 0;
			this.toMp4 = toMp4 != 0;
		}
	}

	private String url;
	private String streamName;
	private int width;
	private int height;
	private int framerate;
	private int videoBitrate;
	private int sampleRate;
	private int audioBitrate;
	private int channels;
	private boolean sendRtmp;
	private boolean backupMp4;
	private String mp4Path;
	private NanostreamEventListener listener;
	private boolean closed = false;
	private final List<Packet> audioPackets = new ArrayList<Packet>();
	private final List<Packet> videoPackets = new ArrayList<Packet>();

	public RTMPStream() {
	}

	/**
	 * Checks the licence and opens the native log. No licence is accepted.
	 *
	 * @return nanoResults.N_LICENSE_INVALID
	 */
	public int Create(String license, String logFile, int nativeLogLevel, int logEnabled,
			int sendRtmp, int backupMp4) {
		return nanoResults.N_LICENSE_INVALID;
	}

	public void Prepare(String url, String streamName, boolean haveVideo, int width, int height,
			int framerate, int videoBitrate, boolean haveAudio, int sampleRate, int audioBitrate,
			int channels, String authUser, String authPassword, boolean sendRtmp,
			boolean backupMp4, String mp4Path, NanostreamEventListener listener) {
		this.url = url;
		this.streamName = streamName;
		this.width = width;
		this.height = height;
		this.framerate = framerate;
		this.videoBitrate = haveVideo ? videoBitrate : 0;
		this.sampleRate = sampleRate;
		this.audioBitrate = haveAudio ? audioBitrate : 0;
		this.channels = channels;
		this.sendRtmp = sendRtmp;
		this.backupMp4 = backupMp4;
		this.mp4Path = mp4Path;
		this.listener = listener;
	}

	public void PrepareMp4(String path, int width, int height, int framerate, int bitrate) {
		this.mp4Path = path;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Would connect to the server; refused as no licence was accepted.
	 *
	 * @return nanoResults.N_LICENSE_INVALID
	 */
	public int Init() {
		return nanoResults.N_LICENSE_INVALID;
	}

	public synchronized void PutAudio(byte[] data, int length, long timestampMs, int toRtmp, int toMp4) {
		if (!closed)
			audioPackets.add(new Packet(data, length, timestampMs, 0, toRtmp, toMp4));
	}

	/**
	 * @param flags MediaCodec buffer flags of the packet (key frame, codec config)
	 */
	public synchronized void PutVideo(byte[] data, int length, long timestampMs, int flags, int toRtmp, int toMp4) {
		if (!closed)
			videoPackets.add(new Packet(data, length, timestampMs, flags, toRtmp, toMp4));
	}

	/** Drops the packets not sent yet. */
	public synchronized void FlushBuffer() {
		audioPackets.clear();
		videoPackets.clear();
	}

	public boolean isSendRtmp() {
		return sendRtmp;
	}

	public boolean isBackupMp4() {
		return backupMp4;
	}

	/** Ends the session; later packets are not taken. Closing again does nothing more. */
	public synchronized void Close() {
		closed = true;
	}

	public synchronized void Release() {
		Close();
		FlushBuffer();
		listener = null;
	}

	public synchronized List<Packet> getAudioPackets() {
		return new ArrayList<Packet>(audioPackets);
	}

	public synchronized List<Packet> getVideoPackets() {
		return new ArrayList<Packet>(videoPackets);
	}
}
