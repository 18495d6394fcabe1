package net.lanvarel.nanoStream.streamer;

/**
 * nanoResults has all defined Results that can be retrieved from nanoStream.
 *
 */
public class nanoResults {
    /**
     * nanoStream is initialized and started succesfully
     */
    public static final int N_OK 					= 0;
    /**
     * nanoStream is not initialized
     */
    public static final int N_NOT_INITIALIZED 		= 1;
    /**
     * Memory allocation failed.
     */
    public static final int N_ALLOCATEDATA_FAILED 	= 2;
    /**
     * The RTMP Part of nanoStream could not be initialized due to a memory allocation issue.
     */
    public static final int N_ALLOCATEDATA_FAILED_RTMP	= 3;
    /**
     * The MP4 Part could not be initialized due to a memory allocation issue.
     */
    public static final int N_ALLOCATEDATA_FAILED_MP4	= 4;
    /**
     * Nanostream could not send data. Please run the android adb via console to see more details of this error.
     */
    public static final int N_SENDING_DATA_FAILED			= 5;
    /**
     * A function was called with an wrong or not given parameter. Please check the given parameters of a function.
     */
    public static final int N_INVALID_ARGUMENT			= 6;
    /**
     * Nanostream demands a second camera. But this device doesn't offer a second camera.
     */
    public static final int N_CAMERA_NOSECOND			= 7;

    /**
     * Video format is not supported from the library. Either adapt YUV frames programmatically to be in YV12 or NV21 format or check that you have implemented the <a href="../../../net/lanvarel/nanoStream/streamer/NanostreamVideoSource.html">NanostreamVideoSource</a> correctly and you are in this format you specified.
     */
    public static final int N_WRONG_VIDEO_FORMAT		= 8;
    /**
     * Video format is null. Please check that you have declared and initialized it correctly. Check <a href="../../../net/lanvarel/nanoStream/streamer/NanostreamVideoSource.html">NanostreamVideoSource</a>
     */
    public static final int N_VIDEO_FORMAT_NULLPOINTER	= 9;

    /**
     * The license is invalid.
     */
    public static final int N_LICENSE_INVALID 		= 100;
    /**
     * The license is invalid for RTMP streaming.
     */
    public static final int N_LICENSE_INVALID_RTMP 	= 101;
    /**
     * The license is invalid for MP4.
     */
    public static final int N_LICENSE_INVALID_MP4 	= 102;
    /**
     * The license is expired.
     */
    public static final int N_LICENSE_EXPIRED		 	= 103;
    /**
     * TCP connection could not be established.
     */
    public static final int N_TCP_CONNECT_FAILED = 201;
    /**
     * RTMP handshake was not successfull.
     */
    public static final int N_RTMP_HANDSHAKE_FAILED = 202;
    /**
     * RTMP plain connect was not successfull.
     */
    public static final int N_RTMP_CONNECT_FAILED = 203;
    /**
     * RTMP authentification failed. User and password could be wrong
     */
    public static final int N_RTMP_AUTH_FAILED = 204;
    /**
     * The Application part of your streamUrl is invalid. Please check that you've given the correct app part of your URL. rtmp://HOST:PORT/APP/STREAM...what is the APP part.
     */
    public static final int N_RTMP_APP_INVALID = 205;

    /**
     * Initializing the mp4 Backup failed.
     */
    public static final int N_MP4_INIT_ERROR = 300;

    /**
     * On the fly Camera switching is not supported for the current resolution.
     */
    public static final int N_ON_THE_FLY_CAMERA_SWITCH_NOT_SUPPORTED_RES = 400;

    /**
     * Camera switching is only supported for the internal Camera.
     */
    public static final int N_NOT_A_INTERNAL_SDK_CAMERA = 401;
    /**
     * Returns the message String depending on the returning value. Simply pass the integer value of <a href="../../../net/lanvarel/nanoStream/streamer/nanoResults.html">nanoResults</a> of one of the error codes.
     * It returns a short message String which should describe the error Code
     */
    public static String GetDescription(int errorCode) {
        // Maps a result code to a short text; codes not listed here return "Unknown error". The
        // text is never null.
        String description;
        switch (errorCode) {
            case N_OK:
                description = "Operation completed successfully";
                break;
            case N_NOT_INITIALIZED:
                description = "Library not initialized";
                break;
            case N_ALLOCATEDATA_FAILED:
                description = "Memory allocation failed";
                break;
            case N_ALLOCATEDATA_FAILED_RTMP:
                description = "Memory allocation for RTMP failed";
                break;
            case N_ALLOCATEDATA_FAILED_MP4:
                description = "Memory allocation for MP4 failed";
                break;
            case N_SENDING_DATA_FAILED:
                description = "Sending data failed";
                break;
            case N_INVALID_ARGUMENT:
                description = "Invalid argument in function";
                break;
            case N_LICENSE_INVALID:
                description = "License check failed - License invalid";
                break;
            case N_LICENSE_EXPIRED:
                description = "License check failed - License expired";
                break;
            case N_LICENSE_INVALID_RTMP:
                description = "License check failed - License invalid for RTMP";
                break;
            case N_LICENSE_INVALID_MP4:
                description = "License check failed - License invalid for MP4";
                break;
            case N_RTMP_CONNECT_FAILED:
                description = "RTMP connect failed";
                break;
            // A failed handshake reports the same text as N_RTMP_CONNECT_FAILED, so only the code
            // tells the two apart.
            case N_RTMP_HANDSHAKE_FAILED:
                description = "RTMP connect failed";
                break;
            case N_RTMP_AUTH_FAILED:
                description = "RTMP authentication failed";
                break;
            case N_TCP_CONNECT_FAILED:
                description = "TCP connect failed";
                break;
            case N_CAMERA_NOSECOND:
                description = "Device doesn't support a second camera.";
                break;
            case N_ON_THE_FLY_CAMERA_SWITCH_NOT_SUPPORTED_RES:
                description = "On the fly Camera switching is not supported for the current resolution.";
                break;
            case N_NOT_A_INTERNAL_SDK_CAMERA:
                description = "On the fly Camera switching is only supported for internal Camera at the moment.";
                break;
            case N_RTMP_APP_INVALID:
                description = "Invalid application part of streaming url";
                break;

            case N_VIDEO_FORMAT_NULLPOINTER:
                description = "Faild to set VideoSource, VideoFormat is null";
                break;

            case N_WRONG_VIDEO_FORMAT:
                description = "Failed to set VideoSource, Video Format not supported.";
                break;

            case N_MP4_INIT_ERROR:
                description = "Faild to init Mp4 Sink";
                break;
            // Every constant in this class has a case above; a new constant needs one too, or it
            // will print as "Unknown error".
            default:
                description = "Unknown error";
                break;
        }
        return description;
    }
}
