package net.lanvarel.nanoStream.streamer;

/**
 * An event of the SDK. Type 0 is a notification whose code tells what happened, type 1 the
 * bandwidth statistics of the native sender, type 2 the statistics passed on to the app.
 */
public class NanostreamEvent {

	private final int type;
	private final int code;
	private final long param1;
	private final long param2;
	private final long param3;
	private final long param4;

	public NanostreamEvent(int type, int code, long param1, long param2, long param3, long param4) {
		this.type = type;
		this.code = code;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
		this.param4 = param4;
	}

	public int GetType() {
		return type;
	}

	public int GetCode() {
		return code;
	}

	public long GetParam1() {
		return param1;
	}

	public long GetParam2() {
		return param2;
	}

	public long GetParam3() {
		return param3;
	}

	public long GetParam4() {
		return param4;
	}

	/**
	 * The text of the event's code, as nanoResults describes it.
	 */
	public String GetDescription() {
		return nanoResults.GetDescription(code);
	}
}
