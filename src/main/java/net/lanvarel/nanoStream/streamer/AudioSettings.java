package net.lanvarel.nanoStream.streamer;

/**
 * Class containing the settings that describe the audio being streamed.
 */
public class AudioSettings {
    private int channels;
    private int bitrate;
    private int samplerate;

    /**
     * @param channels number of channels (1 or 2)
     * @param bitrate target bitrate of the resulting AAC in bits
     * @param samplerate sample rate in Hz (44100 or 48000)
     */
    public AudioSettings(int channels, int bitrate, int samplerate) {
        this.channels = channels;
        this.bitrate = bitrate;
        this.samplerate = samplerate;
    }

    public int getChannels() {
        return channels;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getSamplerate() {
        return samplerate;
    }
}
