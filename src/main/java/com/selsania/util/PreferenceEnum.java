package com.selsania.util;

/**
 * Keys of the app's SharedPreferences. Each value is the key string, the same as the
 * android:key of the matching entry in R.xml.settings.
 */
public enum PreferenceEnum {
	PREF_BITRATE_KEY("pref_bitrate_key"),
	PREF_RESOLUTION_KEY("pref_resolution_key"),
	PREF_FPS_KEY("pref_fps_key"),
	PREF_AUDIO_BITRATE_KEY("pref_audio_bitrate_key"),
	PREF_AUDIO_SAMPLERATE_KEY("pref_audio_samplerate_key"),
	PREF_VERSION("pref_version"),
	PREF_TOS("pref_tos"),
	PREF_PP("pref_pp"),
	PREF_URI_KEY("pref_uri_key"),
	PREF_CODE_KEY("pref_code_key"),
	PREF_AUTH_USER_KEY("pref_auth_user_key"),
	PREF_AUTH_PASS_KEY("pref_auth_pass_key"),
	PREF_GPS_UPLOAD("pref_gps_upload"),
	PREF_DEBUG_MODE("pref_debug_mode"),
	PREF_MP4_BACKUP("pref_mp4_backup"),
	PREF_ABC_MODE("pref_abc_mode"),
	PREF_API_URL("pref_api_url"),
	PREF_PUSHER_HOST("pref_pusher_host"),
	PREF_PRODUCTION("pref_production"),
	PREF_ANDROID_API("pref_android_api"),
	PREF_APP_VERSION("pref_app_version"),
	PREF_ENC_TEST_VER("pref_enc_test_ver"),
	PREF_ENC_TEST_RESULT("pref_enc_test_result");

	private final String value;

	private PreferenceEnum(String value) {
		this.value = value;
	}

	/**
	 * @return the SharedPreferences key
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return true if key is this preference's key; false for null
	 */
	public boolean equalsValue(String key) {
		return value.equals(key);
	}
}
